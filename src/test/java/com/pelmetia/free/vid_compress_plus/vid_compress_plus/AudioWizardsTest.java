package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.EffectsWizTest.checkMenu;
import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.File;

/** Extract sound, Transcode audio and Re-encode audio: every type and quality, run on the demo media. */
public class AudioWizardsTest extends AppTest {

	private static final String[] TYPES = {"MP3", "OGG", "WMA", "WAV"};
	private static final String[] KINDS = {"mp3 mp3", "ogg vorbis", "asf wmav2", "wav pcm_s16le"};
	private static final String[] QUALITIES = {"Medium", "High", "Low"};

	/** Runs the wizard and returns its output's format, audio codec and channels; the output is then deleted. */
	private static String runAndProbe(BaseWizard wizard) throws Exception {
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		File out = outputOf(wizard);
		String kind = probe(out, "format=format_name") + " " + probe(out, "stream=codec_name,channels", "-select_streams", "a");
		assertTrue(out.delete());
		return kind.replace('\n', ' ');
	}

	@Test
	public void extractsSoundOfEachTypeAtEachQuality() throws Exception {
		ExtractSoundWiz wizard = openWizard(R.id.startSoundExWiz, ExtractSoundWiz.class);
		checkMenu(wizard, 18, R.string.help_17);
		for (int type = 0; type < TYPES.length; type++) {
			choose(wizard, R.id.audio_type_spinner, TYPES[type]);
			for (String quality : QUALITIES) { // the demo video's mono sound: Medium and High make it stereo
				choose(wizard, R.id.audio_quality_spinner, quality);
				assertEquals(quality, KINDS[type] + (quality.equals("Low") ? " 1" : " 2"), runAndProbe(wizard));
			}
		}
	}

	@Test
	public void sharesTheExtractedSoundsFile() {
		ExtractSoundWiz wizard = openWizard(R.id.startSoundExWiz, ExtractSoundWiz.class);
		runWizard(wizard);
		wizard.shareButton.performClick();
		Intent send = shadowOf(wizard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// the media store here takes no file paths: the file's own uri
		assertEquals(Uri.fromFile(outputOf(wizard)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void transcodesTheDemoSoundToEachTypeAtEachQuality() throws Exception {
		TransAudioWiz wizard = openWizard(R.id.startAudioTransWiz, TransAudioWiz.class);
		checkMenu(wizard, 22, R.string.help_21);
		for (int type = 0; type < TYPES.length; type++) {
			choose(wizard, R.id.audio_type_spinner_tra, TYPES[type]);
			for (String quality : QUALITIES) { // WMA takes no quality options: it keeps the mono sound
				choose(wizard, R.id.audio_quality_spinner, quality);
				boolean mono = quality.equals("Low") || TYPES[type].equals("WMA");
				assertEquals(quality, KINDS[type] + (mono ? " 1" : " 2"), runAndProbe(wizard));
			}
		}
	}

	@Test
	public void reEncodesTheDemoVideosSoundToEachType() throws Exception {
		ReEncodeAudioWiz wizard = openWizard(R.id.startReencodeAudionWiz, ReEncodeAudioWiz.class);
		checkMenu(wizard, 24, R.string.help_23);
		String mp4 = "mov,mp4,m4a,3gp,3g2,mj2";
		choose(wizard, R.id.audio_type_spinner_reen, "AAC");
		assertEquals(mp4 + " aac 2", runAndProbe(wizard));
		choose(wizard, R.id.audio_type_spinner_reen, "MP3");
		assertEquals(mp4 + " mp3 2", runAndProbe(wizard));
		choose(wizard, R.id.audio_type_spinner_reen, "WMA");
		assertEquals("asf wmav1 2", runAndProbe(wizard));
	}
}
