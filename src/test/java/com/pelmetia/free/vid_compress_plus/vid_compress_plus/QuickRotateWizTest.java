/*
 * Drives the quick-rotate wizard from start to finish. A 1 s test clip is made with ffmpeg and
 * picked through the built-in chooser, and each of the four rotation choices is then applied to
 * its copy. After every run the test reads the track header matrix with mp4parser and the rotation
 * that ffprobe reports, so both views of the file must match the chosen angle.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class QuickRotateWizTest extends AppTest {

	/** The track header's matrix, its 32-bit fixed point values read back as signed. */
	private static long[] matrixOf(File file) throws Exception {
		FileChannel channel = new RandomAccessFile(file, "r").getChannel();
		long[] matrix = ((TrackHeaderBox) Path.getPath(new IsoFile(channel), "/moov[0]/trak[0]/tkhd[0]")).getMatrix();
		channel.close();
		// getMatrix gives each 32-bit entry as an unsigned long, so the int cast restores the
		// sign: -1.0 in 16.16 fixed point comes back as 4294901760 and becomes -65536.
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = (int) matrix[i];
		}
		return matrix;
	}

	@Test
	public void copiesThePickedVideoAndRewritesItsRotation() throws Exception {
		// A static flag on Base, set to false before the wizard opens so that an earlier test
		// cannot leave it in the other state.
		Base.isQrotAfterTranscoding = false;
		QuickRotateWiz wizard = openWizard(R.id.startQrotWiz, QuickRotateWiz.class);
		File clip = ffmpeg(new File(Base.sdcardRootPath + "qrot", "clip.mp4"), "-f", "lavfi", "-i", "testsrc=s=160x120:r=10", "-t", "1");
		File rotated = new File(clip.getParent(), "clip_rotated.mp4");
		assertFalse(wizard.findViewById(R.id.play_button_reen).isEnabled());
		useBuiltInChooser(wizard);
		wizard.findViewById(R.id.select_button).performClick();
		chooserReturns(wizard, clip);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30);
		// Picking the clip already writes clip_rotated.mp4 beside it, with the same byte length as
		// the source.
		assertEquals(clip.length(), rotated.length());

		// Track header matrices use 16.16 fixed point for the rotation terms and 2.30 for the last
		// term, so 1 << 16 and 1 << 30 both stand for 1.0.
		long one = 1 << 16, w = 1 << 30;
		long[][] matrices = {{one, 0, 0, 0, one, 0, 0, 0, w}, {0, one, 0, -one, 0, 0, 0, 0, w},
				{-one, 0, 0, 0, -one, 0, 0, 0, w}, {0, -one, 0, one, 0, 0, 0, 0, w}};
		String[] rotations = {"", "-90", "-180", "90"}; // ffprobe: counter-clockwise degrees
		for (int angle = 3; angle >= 0; angle--) { // 270, 180, 90, 0
			((Spinner) wizard.findViewById(R.id.rot_spinner)).setSelection(angle);
			idle();
			wizard.findViewById(R.id.convert_button_reen).performClick();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30);
			assertArrayEquals(matrices[angle], matrixOf(rotated));
			assertEquals(rotations[angle], probe(rotated, "stream_side_data=rotation", "-select_streams", "v"));
			assertEquals(1.0, Double.parseDouble(probe(rotated, "format=duration")), 0.2);
		}
		assertTrue(wizard.findViewById(R.id.play_button_reen).isEnabled());
		assertTrue(wizard.findViewById(R.id.share_button_comp).isEnabled());

		EffectsWizTest.checkMenu(wizard, 28, R.string.help_27);
	}
}
