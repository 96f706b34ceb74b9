package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

public class EffectsWizTest extends AppTest {

	/** A 3 s clip of one colour in the demo folder, the wizards' default input folder. */
	static File colourClip() throws Exception {
		return ffmpeg(new File(Base.demoVideoFolder, "colour.mp4"), "-f", "lavfi", "-i", "color=c=0x406080:s=160x120:r=10",
				"-f", "lavfi", "-i", "sine", "-t", "3");
	}

	/** The mean colour (r, g, b) of the video's frame at the given second, through the given filter. */
	static int[] colour(File video, double second, String filter) throws Exception {
		File pixel = ffmpeg(new File(video.getParentFile(), "pixel.raw"), "-ss", "" + second, "-i", video.getPath(),
				"-vf", filter + ",scale=1:1", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24");
		byte[] rgb = Files.readAllBytes(pixel.toPath());
		return new int[] {rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff};
	}

	static int[] colour(File video, double second) throws Exception {
		return colour(video, second, "null");
	}

	static void assertNear(String message, int[] expected, int[] actual) {
		for (int i = 0; i < 3; i++) {
			assertEquals(message, expected[i], actual[i], 5);
		}
	}

	static <T extends BaseWizard> T onColourClip(T wizard) {
		setText(wizard, R.id.input_file_name_edit_reen, "colour.mp4");
		new File(wizard._prefs.getOutFolder(), "in.mp4").delete();
		return wizard;
	}

	static void setChecked(Activity activity, int id, boolean checked) {
		CheckBox box = activity.findViewById(id);
		if (box.isChecked() != checked) {
			box.performClick();
		}
	}

	/** Waits for the preview's end: the clip opened in a viewer. */
	static Intent waitForViewer(Activity wizard) {
		waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(wizard).peekNextStartedActivity().getAction()), 60);
		return shadowOf(wizard).getNextStartedActivity();
	}

	private EffectsWiz curveRun(int curve) {
		EffectsWiz wizard = onColourClip(openWizard(R.id.startEffectsWiz, EffectsWiz.class));
		setChecked(wizard, R.id.curv_time_sel_checkbox, false);
		((Spinner) wizard.findViewById(R.id.curves_spinner_comp)).setSelection(curve);
		idle();
		runWizard(wizard);
		return wizard;
	}

	@Test
	public void eachPresetAndCurveFileGivesItsColours() throws Exception {
		startMain();
		assertTrue(FileUtils.checkIfCurveFilesCopyNeeded(Base.demoVideoFolder));
		File clip = colourClip();
		File out = outputOf(curveRun(0));
		assertFalse(FileUtils.checkIfCurveFilesCopyNeeded(Base.demoVideoFolder));
		assertNear("none", colour(clip, 1), colour(out, 1));

		String[] curves = {"", "color_negative", "cross_process", "darker", "increase_contrast", "lighter",
				"medium_contrast", "negative", "strong_contrast", "vintage", "psfile=" + Base.demoVideoFolder + "warm.acv"};
		for (int curve = 1; curve <= 10; curve++) {
			EffectsWiz wizard = curveRun(curve);
			assertTrue(wizard.playButton.isEnabled());
			assertNear(curves[curve], colour(clip, 1, "curves=" + curves[curve]), colour(out, 1));
		}
		curveRun(21);
		assertNear("matte", colour(clip, 1, "curves=psfile=" + Base.demoVideoFolder + "matte.acv"), colour(out, 1));

		EffectsWiz wizard = openWizard(R.id.startEffectsWiz, EffectsWiz.class);
		wizard.onOptionsItemSelected(new RoboMenuItem(26));
		assertEquals(wizard.getString(R.string.help_50), errorDialogMessage());
		wizard.onOptionsItemSelected(new RoboMenuItem(36));
		assertEquals(Prefs.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		wizard.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(MainAct.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		wizard.onOptionsItemSelected(new RoboMenuItem(38));
		assertFalse(Prefs.interfaceSimple);
		wizard = onColourClip(startNext(wizard, EffectsWiz.class));
		((Spinner) wizard.findViewById(R.id.res_spinner_comp)).setSelection(15);
		idle();
		runWizard(wizard);
		assertEquals("320", probe(out, "stream=width", "-select_streams", "v"));
	}

	@Test
	public void timeWindowFromThePlayerPreviewAndAPickedCurveFile() throws Exception {
		EffectsWiz wizard = onColourClip(openWizard(R.id.startEffectsWiz, EffectsWiz.class));
		File clip = colourClip();
		int[] original = colour(clip, 1);
		int[] negative = colour(clip, 1, "curves=negative");
		setChecked(wizard, R.id.curv_time_sel_checkbox, true);
		wizard.findViewById(R.id.curves_select_button_start_time).performClick();
		assertEquals("effects", shadowOf(wizard).peekNextStartedActivity().getStringExtra("callerAct"));
		VideoplayerActivity player = startNext(wizard, VideoplayerActivity.class);
		setText(player, R.id.startEdit, "00:00:01.000");
		setText(player, R.id.endEdit, "00:00:02.000");
		player.findViewById(R.id.doneButton).performClick();
		wizard = startNext(player, EffectsWiz.class);
		assertEquals("colour.mp4", ((EditText) wizard.findViewById(R.id.input_file_name_edit_reen)).getText().toString());
		((Spinner) wizard.findViewById(R.id.curves_spinner_comp)).setSelection(7); // Negative
		idle();
		wizard.findViewById(R.id.preview_button_reen).performClick();
		Intent viewer = waitForViewer(wizard);
		File out = outputOf(wizard);
		assertEquals("file://" + out.getPath(), viewer.getDataString());
		assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
		assertNear("the preview starts at the start time", negative, colour(out, 0.5));

		runWizard(wizard);
		assertNear("before", original, colour(out, 0.5));
		assertNear("within", negative, colour(out, 1.5));
		assertNear("after", original, colour(out, 2.5));

		wizard = onColourClip(openWizard(R.id.startEffectsWiz, EffectsWiz.class));
		setChecked(wizard, R.id.manual_file_sel_curv, true);
		BaseWizard.acvFilePath = null;
		wizard.convertButton.performClick();
		assertEquals(wizard.getString(R.string.manual_curves_invalid_message), errorDialogMessage());
		wizard.findViewById(R.id.select_button_curv).performClick();
		File sepia = new File(Base.demoVideoFolder, "sepia.acv");
		chooserReturns(wizard, sepia);
		setText(wizard, R.id.curves_start_time_edit, "00:00:00");
		setText(wizard, R.id.curves_end_time_edit, "00:00:01");
		runWizard(wizard);
		out = outputOf(wizard);
		assertNear("typed window", colour(clip, 1, "curves=psfile=" + sepia), colour(out, 0.5));
		assertNear("after", original, colour(out, 2.5));
	}

	private static void slide(Activity wizard, int seekBar, int progress) {
		SeekBar bar = wizard.findViewById(seekBar);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void effects2ColoursFromTheSeekBarsInTheTimeWindowAndPreview() throws Exception {
		EffectsWiz2 wizard = openWizard(R.id.startEffectsWiz2, EffectsWiz2.class);
		File clip = colourClip();
		File picked = new File(Base.sdcardRootPath + "fx2", clip.getName());
		picked.getParentFile().mkdirs();
		Files.copy(clip.toPath(), picked.toPath());
		useBuiltInChooser(wizard);
		wizard.selectButton.performClick();
		chooserReturns(wizard, picked);
		setChecked(wizard, R.id.curv_time_sel_checkbox, true);
		wizard.findViewById(R.id.curves_select_button_start_time).performClick();
		assertEquals("effects2", shadowOf(wizard).peekNextStartedActivity().getStringExtra("callerAct"));
		VideoplayerActivity player = startNext(wizard, VideoplayerActivity.class);
		setText(player, R.id.startEdit, "00:00:01.000");
		setText(player, R.id.endEdit, "00:00:02.000");
		player.findViewById(R.id.doneButton).performClick();
		Base.inputFolder = null; // as when the app's statics are gone: the player hands the folder back
		wizard = startNext(player, EffectsWiz2.class);
		assertEquals(picked.getParent() + "/", ((TextView) wizard.findViewById(R.id.working_folder_view_reen)).getText().toString());
		slide(wizard, R.id.seekBar_red, 100);
		slide(wizard, R.id.seekBar_green, 50);
		slide(wizard, R.id.seekBar_blue, 0);
		assertEquals("-50", ((TextView) wizard.findViewById(R.id.seekBar_blue_val)).getText().toString());
		int[] curved = colour(clip, 1, "curves=red='0.5/1.0':green='0.5/0.5':blue='0.5/0.0'");

		wizard.findViewById(R.id.preview_button_reen).performClick();
		File out = new File(waitForViewer(wizard).getData().getPath());
		assertEquals(outputOf(wizard), out);
		assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
		assertNear("the preview starts at the start time", curved, colour(out, 0.5));

		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		assertNear("before", colour(clip, 1), colour(out, 0.5));
		assertNear("within", curved, colour(out, 1.5));
		assertNear("after", colour(clip, 1), colour(out, 2.5));

		wizard.onOptionsItemSelected(new RoboMenuItem(57));
		assertEquals(wizard.getString(R.string.help_56), errorDialogMessage());
		wizard.onOptionsItemSelected(new RoboMenuItem(38));
		assertFalse(Prefs.interfaceSimple);
		assertEquals(EffectsWiz2.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}
}
