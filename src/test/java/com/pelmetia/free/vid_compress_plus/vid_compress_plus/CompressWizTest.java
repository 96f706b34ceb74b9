/*
 * Drives the Compress wizard under Robolectric in three ways: simple mode with its bitrate presets
 * and a typed manual rate, advanced mode reached through options item 38, and the two-step
 * first-run showcase. Each run goes through AppTest's helpers (openWizard, runWizard, outputOf,
 * probe). compress waits after each run until the wizard's commandStringArr is null before it
 * reads the output size, so runs made one after another don't overlap.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.choose;
import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

public class CompressWizTest extends AppTest {

	/** The showcase shown last over the activity. */
	private static ShowcaseView showcase(CompressWiz wizard) {
		// Takes the last child of the content view, so it relies on the showcase having been added
		// on top after the layout; the cast fails if any other view was added later.
		ViewGroup content = wizard.findViewById(android.R.id.content);
		return (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * Chooses the bitrate, runs the wizard and returns the output file's size in bytes, with a
	 * limit of 10 given to waitFor for the run's end.
	 */
	private static long compress(CompressWiz wizard, String bitrate) {
		choose(wizard, R.id.bitrate_spinner_comp, bitrate);
		runWizard(wizard);
		waitFor(() -> wizard.commandStringArr == null, 10); // the run's progress watcher has ended too
		return outputOf(wizard).length();
	}

	@Test
	public void simpleModeBitrateChoicesAndTheCompressedToast() throws Exception {
		// A 2 s clip with noise that changes every frame is hard to compress, so the three bitrate
		// choices give file sizes that differ clearly.
		File input = ffmpeg(new File(Environment.getExternalStorageDirectory(), "picked/noisy.mp4"),
				"-f", "lavfi", "-i", "testsrc=s=160x120:r=10,noise=alls=80:allf=t", "-f", "lavfi", "-i", "sine", "-t", "2");
		CompressWiz wizard = openWizard(R.id.startCompressWiz, CompressWiz.class);
		assertEquals(View.GONE, wizard.findViewById(R.id.res_spinner_comp).getVisibility());
		useBuiltInChooser(wizard);
		wizard.findViewById(R.id.select_button_compress).performClick();
		chooserReturns(wizard, input);

		long high = compress(wizard, "HIGH compression (smaller file)");
		// The toast gives sizes in megabytes as floats: an output of 1234567 bytes shows as
		// 1.234567M.
		assertEquals("Compressed from: " + input.length() / 1e6f + "M to : " + high / 1e6f + "M", lastToast());
		long low = compress(wizard, "LOW compression (bigger file)");
		choose(wizard, R.id.bitrate_spinner_comp, "MANUAL");
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.bitrate_manual_edit).getVisibility());
		setText(wizard, R.id.bitrate_manual_edit, "30");
		long manual = compress(wizard, "MANUAL");
		// The order check: a manual rate of 30 gives the smallest file, high compression is
		// smaller than low, and low stays under twice the input.
		assertTrue(manual < high && high < low && low < input.length() * 2);
	}

	@Test
	public void advancedModeFromTheMenu() throws Exception {
		CompressWiz simple = openWizard(R.id.startCompressWiz, CompressWiz.class);
		// Item 38 returns true and starts a fresh CompressWiz in advanced mode, where the
		// resolution spinner is visible.
		assertTrue(menu(simple, 38));
		CompressWiz wizard = startNext(simple, CompressWiz.class);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.res_spinner_comp).getVisibility());
		choose(wizard, R.id.res_spinner_comp, "640x360");
		choose(wizard, R.id.fps_spinner_comp, "10");
		choose(wizard, R.id.audio_encoding_spinner, "No Audio");
		runWizard(wizard);
		File out = outputOf(wizard);
		// probe prints each field on its own line: width, then height, then the frame rate as a
		// fraction.
		assertEquals("640\n360\n10/1", probe(out, "stream=width,height,r_frame_rate", "-select_streams", "v"));
		// An empty result means the output has no audio stream, as No Audio asks.
		assertEquals("", probe(out, "stream=codec_type", "-select_streams", "a"));

		// Selecting item 38 again switches back, and the next wizard hides the resolution spinner.
		assertTrue(menu(wizard, 38));
		assertEquals(View.GONE, startNext(wizard, CompressWiz.class).findViewById(R.id.res_spinner_comp).getVisibility());
	}

	@Test
	public void firstTimeShowcaseInTwoSteps() {
		CompressWiz wizard = openWizard(R.id.startCompressWiz, CompressWiz.class);
		// Opening the wizard once is enough to clear the showcase flag.
		assertFalse("shown once", Prefs.isShowCase(wizard));
		ShowcaseView first = showcase(wizard);
		first.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
		// The main looper is advanced 2 s so that the second showcase can be added before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShowcaseView second = showcase(wizard);
		assertNotSame(first, second);
		assertTrue(second.isShowing() && !first.isShowing());
		assertTrue("it points at the output folder action", second.getShowcaseX() > 0);
	}
}
