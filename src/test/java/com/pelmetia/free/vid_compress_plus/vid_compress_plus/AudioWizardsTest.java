package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** Extract sound, Transcode audio and Re-encode audio: every type and quality, run on the demo media. */
public class AudioWizardsTest extends AppTest {

	/** The wizard's menu: Help shows its help dialog, Preferences and Main menu start their activities. */
	static void checkMenu(Activity wizard, int helpItem, int helpDialog) {
		assertTrue(wizard.onOptionsItemSelected(new RoboMenuItem(helpItem)));
		int help = wizard.getResources().getIdentifier("help_" + helpDialog, "string", wizard.getPackageName());
		assertEquals(wizard.getString(help), errorDialogMessage());
		wizard.onOptionsItemSelected(new RoboMenuItem(36));
		assertEquals(Prefs.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		wizard.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(MainAct.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}

	static void select(Activity wizard, int spinner, int position) {
		((Spinner) wizard.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** Runs the wizard and returns its output's format, audio codec and channels; the output is then deleted. */
	static String runAndProbe(BaseWizard wizard) throws Exception {
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		// the run's progress thread ends up to 300 ms later and then clears commandStringArr: let it end before the next run
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end, 5);
		File out = outputOf(wizard);
		String kind = probe(out, "format=format_name") + " " + probe(out, "stream=codec_name,channels", "-select_streams", "a");
		assertTrue(out.delete());
		return kind.replace('\n', ' ');
	}

	@Test
	public void extractsSoundOfEachTypeAtEachQuality() throws Exception {
		ExtractSoundWiz wizard = openWizard(R.id.startSoundExWiz, ExtractSoundWiz.class);
		checkMenu(wizard, 18, 17);
		String[] kinds = {"mp3 mp3", "ogg vorbis", "asf wmav2", "wav pcm_s16le"};
		for (int type = 0; type < kinds.length; type++) {
			select(wizard, R.id.audio_type_spinner, type);
			for (int quality = 0; quality < 3; quality++) { // Medium, High: stereo; Low: mono
				select(wizard, R.id.audio_quality_spinner, quality);
				assertEquals(kinds[type] + (quality < 2 ? " 2" : " 1"), runAndProbe(wizard));
			}
		}
	}

	@Test
	public void transcodesTheDemoSoundToEachTypeAtEachQuality() throws Exception {
		TransAudioWiz wizard = openWizard(R.id.startAudioTransWiz, TransAudioWiz.class);
		checkMenu(wizard, 22, 21);
		String[] kinds = {"mp3 mp3", "ogg vorbis", "asf wmav2", "wav pcm_s16le"};
		for (int type = 0; type < kinds.length; type++) {
			select(wizard, R.id.audio_type_spinner_tra, type);
			for (int quality = 0; quality < 3; quality++) { // WMA keeps the input's one channel
				select(wizard, R.id.audio_quality_spinner, quality);
				assertEquals(kinds[type] + (quality < 2 && type != 2 ? " 2" : " 1"), runAndProbe(wizard));
			}
		}
	}

	@Test
	public void reEncodesTheDemoVideosSoundToEachType() throws Exception {
		ReEncodeAudioWiz wizard = openWizard(R.id.startReencodeAudionWiz, ReEncodeAudioWiz.class);
		checkMenu(wizard, 24, 23);
		String[] kinds = {"mov,mp4,m4a,3gp,3g2,mj2 aac 2", "mov,mp4,m4a,3gp,3g2,mj2 mp3 2", "asf wmav1 2"};
		for (int type = 0; type < kinds.length; type++) {
			select(wizard, R.id.audio_type_spinner_reen, type);
			assertEquals(kinds[type], runAndProbe(wizard));
		}
	}
}
