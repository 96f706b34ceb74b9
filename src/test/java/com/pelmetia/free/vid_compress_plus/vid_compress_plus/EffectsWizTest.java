/*
 * Tests the Effects and Effects 2 wizards by colour. A 3 s clip of one colour is made with ffmpeg,
 * each curve or seek-bar setting is run on it, and the mean frame colour of the output is
 * compared, within 5 per channel, with ffmpeg's own curves filter applied to the clip. Helpers
 * open a wizard on that clip with or without the time window, bring start and end times back from
 * the video player, and run a preview. The clip field is set by open and read by the colour
 * checks, so open must run before them; the other wizard tests use checkMenu and colour too.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

public class EffectsWizTest extends AppTest {

	/** The mean colour (r, g, b) of the video's frame at the second, through the filter. */
	static int[] colour(File video, double second, String filter) throws Exception {
		// Scaling to one pixel makes ffmpeg average the frame, and the pixel is written as raw
		// rgb24, three bytes; -ss placed before -i seeks in the input.
		File pixel = ffmpeg(new File(video.getParentFile(), "pixel.raw"), "-ss", "" + second, "-i", video.getPath(),
				"-vf", filter + ",scale=1:1", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24");
		byte[] rgb = Files.readAllBytes(pixel.toPath());
		// Masking with 0xff turns Java's signed bytes into 0 to 255, so a byte of -56 becomes 200.
		return new int[] {rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff};
	}

	static int[] colour(File video, double second) throws Exception {
		// The null filter passes frames through unchanged, giving the clip's colour as it is.
		return colour(video, second, "null");
	}

	static void assertNear(String message, int[] expected, int[] actual) {
		for (int i = 0; i < 3; i++) {
			// Each of the three channels may differ by at most 5 from the expected value.
			assertEquals(message, expected[i], actual[i], 5);
		}
	}

	/** The options menu: Help shows the wizard's help dialog; Preferences and Main menu open theirs. */
	static void checkMenu(Activity wizard, int helpItem, int help) {
		// Items are selected straight through onOptionsItemSelected with a RoboMenuItem, so no
		// menu has to be inflated, and each started activity is taken off the shadow's queue.
		wizard.onOptionsItemSelected(new RoboMenuItem(helpItem));
		assertEquals(wizard.getString(help), errorDialogMessage());
		wizard.onOptionsItemSelected(new RoboMenuItem(36));
		assertEquals(Prefs.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		wizard.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(MainAct.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}

	private File clip;

	/** Opens the wizard on a 3 s clip of one colour in the demo folder, time window as asked. */
	private <T extends BaseWizard> T open(int button, Class<T> type, boolean timeWindow) throws Exception {
		T wizard = openWizard(button, type);
		// The clip is written into the demo folder after the wizard opens, and the input field
		// names it relative to that folder.
		clip = ffmpeg(new File(Base.demoVideoFolder, "colour.mp4"), "-f", "lavfi", "-i", "color=c=0x406080:s=160x120:r=10",
				"-f", "lavfi", "-i", "sine", "-t", "3");
		setText(wizard, R.id.input_file_name_edit_reen, "colour.mp4");
		new File(wizard._prefs.getOutFolder(), "in.mp4").delete();
		CheckBox box = wizard.findViewById(R.id.curv_time_sel_checkbox);
		// A click toggles the box, so the test clicks only when the current state differs from the
		// one asked for.
		if (box.isChecked() != timeWindow) {
			box.performClick();
		}
		return wizard;
	}

	/** Picks the times 1 s to 2 s in the player and comes back with them to a new wizard. */
	private <T extends BaseWizard> T timesFromThePlayer(T wizard, String callerAct) {
		wizard.findViewById(R.id.curves_select_button_start_time).performClick();
		// The intent to the player carries callerAct, and its value differs between the two
		// wizards.
		assertEquals(callerAct, shadowOf(wizard).peekNextStartedActivity().getStringExtra("callerAct"));
		VideoplayerActivity player = startNext(wizard, VideoplayerActivity.class);
		setText(player, R.id.startEdit, "00:00:01.000");
		setText(player, R.id.endEdit, "00:00:02.000");
		player.findViewById(R.id.doneButton).performClick();
		Base.inputFolder = null; // as when the app's statics are gone: the player hands the folder back
		// The unchecked cast holds because getClass on a T returns T's runtime class.
		return startNext(player, (Class<T>) wizard.getClass());
	}

	/** Previews: a 2 s clip from the start time, opened in a viewer. */
	private static File preview(BaseWizard wizard) throws Exception {
		wizard.findViewById(R.id.preview_button_reen).performClick();
		// The wait allows up to 60 for the view intent, because the preview is ready only some
		// time after the click returns.
		waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(wizard).peekNextStartedActivity().getAction()), 60);
		assertEquals("file://" + outputOf(wizard), shadowOf(wizard).getNextStartedActivity().getDataString());
		assertEquals(2.0, Double.parseDouble(probe(outputOf(wizard), "format=duration")), 0.2);
		return outputOf(wizard);
	}

	/** The effect only within the window from 1 s to 2 s. */
	private void assertWindow(File out, int[] effect) throws Exception {
		// The frames at 0.5 s and 2.5 s lie outside the window and 1.5 s inside it; because the
		// clip has one colour, its colour at 1 s serves as the reference.
		assertNear("before", colour(clip, 1), colour(out, 0.5));
		assertNear("within", effect, colour(out, 1.5));
		assertNear("after", colour(clip, 1), colour(out, 2.5));
	}

	private File curveRun(int curve) throws Exception {
		EffectsWiz wizard = open(R.id.startEffectsWiz, EffectsWiz.class, false);
		((Spinner) wizard.findViewById(R.id.curves_spinner_comp)).setSelection(curve);
		idle();
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		return outputOf(wizard);
	}

	@Test
	public void eachPresetAndCurveFileGivesItsColours() throws Exception {
		startMain();
		// Once the main screen has opened, the curve files still need copying; after one Effects
		// run they no longer do.
		assertTrue(FileUtils.checkIfCurveFilesCopyNeeded(Base.demoVideoFolder));
		File out = curveRun(0);
		assertFalse(FileUtils.checkIfCurveFilesCopyNeeded(Base.demoVideoFolder));
		assertNear("none", colour(clip, 1), colour(out, 1));
		// Spinner positions 1 to 10 map in order onto these nine presets and warm.acv; position 0
		// means no curve and 21 means matte.acv.
		String[] curves = {"color_negative", "cross_process", "darker", "increase_contrast", "lighter", "medium_contrast",
				"negative", "strong_contrast", "vintage", "psfile=" + Base.demoVideoFolder + "warm.acv"};
		for (int curve = 1; curve <= 10; curve++) {
			curveRun(curve);
			// out still names the path from the first run, so this check relies on every run
			// writing to that same path.
			assertNear(curves[curve - 1], colour(clip, 1, "curves=" + curves[curve - 1]), colour(out, 1));
		}
		curveRun(21);
		assertNear("matte", colour(clip, 1, "curves=psfile=" + Base.demoVideoFolder + "matte.acv"), colour(out, 1));

		EffectsWiz wizard = openWizard(R.id.startEffectsWiz, EffectsWiz.class);
		checkMenu(wizard, 26, R.string.help_50);
		// Item 38 leaves the simple interface, and the new wizard shows the resolution spinner.
		wizard.onOptionsItemSelected(new RoboMenuItem(38));
		assertFalse(Prefs.interfaceSimple);
		assertTrue(startNext(wizard, EffectsWiz.class).findViewById(R.id.res_spinner_comp).isShown());
	}

	@Test
	public void timeWindowFromThePlayerPreviewAndAPickedCurveFile() throws Exception {
		EffectsWiz wizard = timesFromThePlayer(open(R.id.startEffectsWiz, EffectsWiz.class, true), "effects");
		((Spinner) wizard.findViewById(R.id.curves_spinner_comp)).setSelection(7); // Negative
		idle();
		// The expected colour is what ffmpeg's negative curves preset gives for the clip.
		int[] negative = colour(clip, 1, "curves=negative");
		File out = preview(wizard);
		// Time 0.5 s of the preview is 1.5 s of the source, which is inside the window, so the
		// effect already shows.
		assertNear("the preview starts at the start time", negative, colour(out, 0.5));
		runWizard(wizard);
		assertWindow(out, negative);

		wizard = open(R.id.startEffectsWiz, EffectsWiz.class, true);
		wizard.findViewById(R.id.manual_file_sel_curv).performClick();
		// With the manual curve file chosen and acvFilePath cleared, convert must be refused.
		BaseWizard.acvFilePath = null;
		wizard.convertButton.performClick();
		assertEquals(wizard.getString(R.string.manual_curves_invalid_message), errorDialogMessage());
		wizard.findViewById(R.id.select_button_curv).performClick();
		File sepia = new File(Base.demoVideoFolder, "sepia.acv");
		chooserReturns(wizard, sepia);
		// A typed window from 0 s to 1 s means 0.5 s is changed and 2.5 s is not.
		setText(wizard, R.id.curves_start_time_edit, "00:00:00");
		setText(wizard, R.id.curves_end_time_edit, "00:00:01");
		runWizard(wizard);
		out = outputOf(wizard);
		assertNear("typed window", colour(clip, 1, "curves=psfile=" + sepia), colour(out, 0.5));
		assertNear("after", colour(clip, 1), colour(out, 2.5));
	}

	@Test
	public void aPreviewRefusedThenConvertMakesTheWholeVideo() throws Exception {
		EffectsWiz wizard = open(R.id.startEffectsWiz, EffectsWiz.class, false);
		setText(wizard, R.id.input_file_name_edit_reen, "missing.mp4");
		wizard.findViewById(R.id.preview_button_reen).performClick();
		// The expected path is the demo folder followed by the typed name.
		assertEquals(wizard.getString(R.string.input_file_not_found_message, Base.demoVideoFolder + "missing.mp4"), errorDialogMessage());
		setText(wizard, R.id.input_file_name_edit_reen, "colour.mp4");
		runWizard(wizard);
		// With the time window off, the whole 3 s video is converted.
		assertEquals(3.0, Double.parseDouble(probe(outputOf(wizard), "format=duration")), 0.2);
	}

	@Test
	public void thePlayersTimesAreAppliedOnceAndTypedTimesOutliveAPause() throws Exception {
		EffectsWiz wizard = open(R.id.startEffectsWiz, EffectsWiz.class, true);
		wizard.findViewById(R.id.curves_select_button_start_time).performClick();
		VideoplayerActivity player = startNext(wizard, VideoplayerActivity.class);
		setText(player, R.id.startEdit, "00:00:01.000");
		setText(player, R.id.endEdit, "00:00:02.000");
		player.findViewById(R.id.doneButton).performClick();
		// The wizard is built from the player's intent with a controller so it can be paused and
		// resumed.
		ActivityController<EffectsWiz> back = Robolectric.buildActivity(EffectsWiz.class, shadowOf(player).getNextStartedActivity()).setup();
		assertEquals("00:00:01.000", WizardFlowTest.text(back.get(), R.id.curves_start_time_edit));
		setText(back.get(), R.id.curves_start_time_edit, "00:00:00.500");
		// A pause and resume must not put the player's 1 s start back over the typed 0.5 s.
		back.pause().resume();
		assertEquals("00:00:00.500", WizardFlowTest.text(back.get(), R.id.curves_start_time_edit));
	}

	private static void slide(Activity wizard, int seekBar, int progress) {
		SeekBar bar = wizard.findViewById(seekBar);
		bar.setProgress(progress);
		// setProgress alone does not fire onStopTrackingTouch, so the registered listener is
		// called directly.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void effects2ColoursFromTheSeekBarsInTheTimeWindowAndPreview() throws Exception {
		EffectsWiz2 wizard = open(R.id.startEffectsWiz2, EffectsWiz2.class, true);
		// The clip is copied outside the demo folder so that the picked file's own folder becomes
		// the working folder checked below.
		File picked = new File(Base.sdcardRootPath + "fx2", clip.getName());
		picked.getParentFile().mkdirs();
		Files.copy(clip.toPath(), picked.toPath());
		useBuiltInChooser(wizard);
		wizard.selectButton.performClick();
		chooserReturns(wizard, picked);
		wizard = timesFromThePlayer(wizard, "effects2");
		assertEquals(picked.getParent() + "/", ((TextView) wizard.findViewById(R.id.working_folder_view_reen)).getText().toString());
		slide(wizard, R.id.seekBar_red, 100);
		slide(wizard, R.id.seekBar_green, 50);
		slide(wizard, R.id.seekBar_blue, 0);
		// Bars at 100, 50 and 0 each map input 0.5 to progress divided by 100: 1.0 for red, 0.5
		// for green and 0.0 for blue.
		int[] curved = colour(clip, 1, "curves=red='0.5/1.0':green='0.5/0.5':blue='0.5/0.0'");
		File out = preview(wizard);
		assertNear("the preview starts at the start time", curved, colour(out, 0.5));
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		assertWindow(out, curved);

		checkMenu(wizard, 57, R.string.help_56);
		wizard.onOptionsItemSelected(new RoboMenuItem(38));
		// In Effects 2, item 38 starts another EffectsWiz2.
		assertEquals(EffectsWiz2.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}
}
