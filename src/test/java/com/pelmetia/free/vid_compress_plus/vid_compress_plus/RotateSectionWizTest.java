/*
 * Checks the rotate-section wizard with every spinner choice on a 3 s clip whose left half is
 * white and right half black, rotating only the part from 1 s to 2 s. ffmpeg measures the mean
 * luma of the left half before, inside and after that section, so each choice's effect shows up as
 * a brightness figure.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;

import java.io.File;

public class RotateSectionWizTest extends AppTest {

	/** Mean luma of the left half of the frame at the given time. */
	private static double leftLuma(File video, String at) throws Exception {
		Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", at, "-i", video.getAbsolutePath(), "-frames:v", "1",
				"-vf", "crop=iw/2:ih:0:0,signalstats,metadata=print:key=lavfi.signalstats.YAVG:file=-", "-f", "null", "-")
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		// signalstats prints YAVG through the metadata filter to stdout; the regex keeps only its
		// number, and parseDouble throws if none was printed.
		return Double.parseDouble(out.replaceAll("(?s).*YAVG=([0-9.]+).*", "$1"));
	}

	@Test
	public void eachChoiceRotatesOnlyTheTypedSection() throws Exception {
		// left half white, right half black; times 1 to 2 s
		double[] leftInSection = {125, 125, 125, 125, 235, 16};
		String[] choices = null;
		for (int i = 0; i < leftInSection.length; i++) {
			RotateSectionWiz wizard = openWizard(R.id.startRotateSectionWiz, RotateSectionWiz.class);
			choices = wizard.getResources().getStringArray(R.array.rot_array_section);
			ffmpeg(new File(Base.demoVideoFolder, "halves.mp4"), "-f", "lavfi", "-i", "color=white:s=160x120:r=10:d=3",
					"-f", "lavfi", "-i", "sine=d=3", "-vf", "drawbox=x=80:w=80:h=120:color=black:t=fill", "-pix_fmt", "yuv420p");
			setText(wizard, R.id.input_file_name_edit_reen, "halves.mp4");
			setText(wizard, R.id.curves_start_time_edit, "00:00:01.000");
			setText(wizard, R.id.curves_end_time_edit, "00:00:02.000");
			((Spinner) wizard.findViewById(R.id.video_rotation_spinner_comp)).setSelection(i);
			idle();
			new File(wizard._prefs.getOutFolder(), "rotated_section.mp4").delete(); // no output left from the previous run
			runWizard(wizard);
			File out = outputOf(wizard);
			assertEquals(choices[i], 3.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
			assertEquals(choices[i], "1", probe(out, "stream=index", "-select_streams", "a"));
			// Frames outside the section must keep a white left half.
			assertEquals(choices[i], 235, leftLuma(out, "0.5"), 20);
			// In limited-range luma, white is 235 and black is 16; 125 is about their mean, (235 +
			// 16) / 2 = 125.5, which means the left half then holds both colours.
			assertEquals(choices[i], leftInSection[i], leftLuma(out, "1.5"), 20);
			assertEquals(choices[i], 235, leftLuma(out, "2.5"), 20);
		}
		assertEquals(choices.length, leftInSection.length);
	}
}
