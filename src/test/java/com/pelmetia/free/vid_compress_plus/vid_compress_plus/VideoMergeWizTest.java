/*
 * Merges test clips through the merge wizard and checks each size, audio and bitrate choice with
 * ffprobe. The merge helper picks several files in one chooser result, sets the three spinners by
 * position and runs on a freshly deleted merged.mp4, so later checks can reread the same output
 * path.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;

import java.io.File;

public class VideoMergeWizTest extends AppTest {

	/** Opens the wizard, picks the files together in the chooser, sets the choices and runs it on a fresh output. */
	private VideoMergeWiz merge(int size, int audio, int bitrate, File... files) {
		VideoMergeWiz wizard = openWizard(R.id.startVideoMergeWiz, VideoMergeWiz.class);
		wizard.selectButton.performClick();
		// The chooser must be asked for multiple selection, because the files come back together.
		assertTrue(shadowOf(wizard).peekNextStartedActivityForResult().intent.getBooleanExtra("multi_selection", false));
		chooserReturns(wizard, files);
		((Spinner) wizard.findViewById(R.id.res_spinner_comp)).setSelection(size);
		((Spinner) wizard.findViewById(R.id.audio_encoding_spinner)).setSelection(audio);
		((Spinner) wizard.findViewById(R.id.bitrate_spinner_comp)).setSelection(bitrate);
		// Lets the spinner listeners run before the wizard reads the choices.
		idle();
		new File(wizard._prefs.getOutFolder(), "merged.mp4").delete();
		runWizard(wizard);
		return wizard;
	}

	private static double seconds(File file) throws Exception {
		return Double.parseDouble(probe(file, "format=duration"));
	}

	private static long videoBitrate(File file) throws Exception {
		return Long.parseLong(probe(file, "stream=bit_rate", "-select_streams", "v"));
	}

	@Test
	public void mergesThePickedVideosWithEachSizeAudioAndBitrateChoice() throws Exception {
		startMain();
		File dir = new File(Base.sdcardRootPath, "merge");
		// Noise makes the frames costly to compress, so the chosen bitrate shows up in the
		// output's rate.
		String noisy = "testsrc2=s=160x120:r=10,noise=alls=60:allf=t";
		File a = ffmpeg(new File(dir, "a.mp4"), "-f", "lavfi", "-i", noisy, "-f", "lavfi", "-i", "sine", "-t", "1");
		File b = ffmpeg(new File(dir, "b.mp4"), "-f", "lavfi", "-i", noisy, "-f", "lavfi", "-i", "sine", "-t", "2");
		// c differs in size from a and b, for the merge that must fail.
		File c = ffmpeg(new File(dir, "c.mp4"), "-f", "lavfi", "-i", "testsrc=s=176x144:r=10", "-f", "lavfi", "-i", "sine", "-t", "1");

		VideoMergeWiz wizard = merge(0, 0, 0, a, b); // Original, Re-encode, DEFAULT
		File out = outputOf(wizard);
		assertTrue(wizard.playButton.isEnabled());
		// a and b last 1 s and 2 s, so the merge lasts 3 s.
		assertEquals(3.0, seconds(out), 0.2);
		assertEquals("160", probe(out, "stream=width", "-select_streams", "v"));
		assertEquals("22050", probe(out, "stream=sample_rate", "-select_streams", "a"));
		long defaultRate = videoBitrate(out);

		merge(15, 1, 1, a, b); // 320x240, No Audio, LOW
		// Only the first run's file handle is kept: each merge rewrites the same merged.mp4, so
		// out always holds the latest result.
		assertEquals(3.0, seconds(out), 0.2);
		assertEquals("320", probe(out, "stream=width", "-select_streams", "v"));
		assertEquals("", probe(out, "stream=index", "-select_streams", "a"));
		assertTrue(videoBitrate(out) < defaultRate);

		merge(0, 2, 2, a, b); // Original, No Audio Partial, HIGH: the first video's sound only
		assertEquals(3.0, seconds(out), 0.2);
		// The audio stream ends after 1 s, the length of a, even though the video runs for 3 s.
		assertEquals(1.0, Double.parseDouble(probe(out, "stream=duration", "-select_streams", "a")), 0.2);

		wizard = merge(0, 0, 0, a, c); // sizes differ: concat fails
		assertFalse(wizard.playButton.isEnabled());
		assertEquals("Make sure all merged videos are in the same resolution", lastToast());

		setText(wizard, R.id.bitrate_manual_edit, "3");
		((Spinner) wizard.findViewById(R.id.bitrate_spinner_comp)).setSelection(3);
		idle();
		// With position 3 selected, the typed 3 is checked and refused before any run starts.
		wizard.convertButton.performClick();
		assertEquals(wizard.getString(R.string.bitrate_invalid_message, "3"), errorDialogMessage());

		EffectsWizTest.checkMenu(wizard, 26, R.string.help_54);
	}
}
