/*
 * Cuts the section from 1 s to 2 s out of the demo video twice, once with audio choice 0 and once
 * with choice 2. Each time it checks the video stream's duration and whether the output has an aac
 * audio stream.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;

import java.io.File;

public class CutOutWizTest extends AppTest {

	@Test
	public void cutsOutTheTypedSectionWithAndWithoutAudio() throws Exception {
		// the demo video is 3 s; the audio choices: Copy, Re-encode, No Audio
		for (int audio : new int[] {0, 2}) {
			CutOutWiz wizard = openWizard(R.id.startCutOutWiz, CutOutWiz.class);
			setText(wizard, R.id.curves_start_time_edit, "00:00:01.000");
			setText(wizard, R.id.curves_end_time_edit, "00:00:02.000");
			((Spinner) wizard.findViewById(R.id.audio_encoding_spinner)).setSelection(audio);
			idle();
			new File(wizard._prefs.getOutFolder(), "cut_out.mp4").delete(); // no output left from the previous run
			runWizard(wizard);
			File out = outputOf(wizard);
			// Removing the section from 1 s to 2 s of the 3 s video leaves 2 s; the 0.2 s
			// tolerance allows for rounding at the cut points.
			assertEquals(2.0, Double.parseDouble(probe(out, "stream=duration", "-select_streams", "v")), 0.2);
			// Copy keeps the demo's aac stream, while No Audio leaves probe with nothing to print.
			assertEquals(audio == 0 ? "aac" : "", probe(out, "stream=codec_name", "-select_streams", "a"));
		}
	}
}
