/*
 * Tests the picture-extraction wizard on a clip whose brightness grows with time, so the
 * brightness of a picture tells which second it came from. extract sets the rate and span, deletes
 * earlier pic files, runs the wizard, and checks the first picture's red channel against the clip
 * at the expected second within 10. It then returns every pic file. refusal fills the four fields,
 * clicks convert and returns the error dialog text.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import java.io.File;

public class ExtractPicWizardTest extends AppTest {

	private File clip;

	/** Runs the wizard and returns its pictures, the first one's brightness checked against the clip's at the given second. */
	private File[] extract(ExtractPicWizard wizard, String fps, String span, double second) throws Exception {
		setText(wizard, R.id.fps_edit, fps);
		setText(wizard, R.id.time_span_edit, span);
		File folder = new File(wizard._prefs.getOutFolder());
		// Old pictures are deleted first so that the returned count covers only this run.
		for (File old : folder.listFiles((dir, name) -> name.startsWith("pic"))) {
			old.delete();
		}
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		File first = outputOf(wizard);
		assertEquals("pic001.jpg", first.getName());
		// The frames are grey, with cb and cr at 128, so comparing the red channel alone is
		// enough.
		assertEquals(EffectsWizTest.colour(clip, second)[0], EffectsWizTest.colour(first, 0)[0], 10);
		return folder.listFiles((dir, name) -> name.startsWith("pic"));
	}

	@Test
	public void picturesAtTheRateAndSpanFromThePickedOrTypedTimeAndFast() throws Exception {
		ExtractPicWizard wizard = openWizard(R.id.startPicExWiz, ExtractPicWizard.class);
		// brightness grows with time
		clip = ffmpeg(new File(Base.demoVideoFolder, "ramp.mp4"), "-f", "lavfi", "-i",
				"color=c=black:s=32x32:r=10,format=yuv420p,geq=lum='T*60':cb=128:cr=128", "-t", "4");
		setText(wizard, R.id.input_file_name_edit_pic, "ramp.mp4");
		wizard.findViewById(R.id.prev_button1).performClick();
		VideoplayerActivitySnaps player = startNext(wizard, VideoplayerActivitySnaps.class);
		setText(player, R.id.startEdit, "00:00:02.000");
		player.findViewById(R.id.doneButton).performClick();
		wizard = startNext(player, ExtractPicWizard.class);
		assertEquals("00:00:02.000", ((EditText) wizard.findViewById(R.id.pic_time_select_edit)).getText().toString());
		assertEquals("ramp.mp4", ((EditText) wizard.findViewById(R.id.input_file_name_edit_pic)).getText().toString());
		wizard.findViewById(R.id.toggleAdvacedButton1).performClick();
		assertTrue(wizard.findViewById(R.id.fps_edit).isShown());
		// A rate of 5 per second over a span of 1 s gives 5 pictures, the first taken at 2 s.
		assertEquals(5, extract(wizard, "5", "1", 2).length);

		wizard = openWizard(R.id.startPicExWiz, ExtractPicWizard.class);
		setText(wizard, R.id.input_file_name_edit_pic, "ramp.mp4");
		setText(wizard, R.id.pic_time_select_edit, "00:00:01");
		wizard.findViewById(R.id.fast_checkbox).performClick();
		// A rate of 2 per second over a span of 2 s gives 4 pictures, the first taken at 1 s.
		assertEquals(4, extract(wizard, "2 ", "2", 1).length); // a typed space after the rate

		EffectsWizTest.checkMenu(wizard, 20, R.string.help_19);
	}

	private static String refusal(ExtractPicWizard wizard, String fps, String span, String time, String output) {
		setText(wizard, R.id.fps_edit, fps);
		setText(wizard, R.id.time_span_edit, span);
		setText(wizard, R.id.pic_time_select_edit, time);
		setText(wizard, R.id.output_file_name_edit_pic, output);
		wizard.convertButton.performClick();
		// The button stays enabled after a refusal, so the next attempt can be made on the same
		// wizard.
		assertTrue(wizard.convertButton.isEnabled());
		return errorDialogMessage();
	}

	@Test
	public void refusesRatesSpansTimesAndNamesOutOfItsRules() {
		ExtractPicWizard wizard = openWizard(R.id.startPicExWiz, ExtractPicWizard.class);
		assertEquals("FPS value should be between 1 and 30", refusal(wizard, "31", "1", "00:00:00", "pic.jpg"));
		assertEquals("Time span value should be between 1 and 30", refusal(wizard, "30", "0", "00:00:00", "pic.jpg"));
		// An empty field gets the same range message as a value out of range.
		assertEquals("FPS value should be between 1 and 30", refusal(wizard, "", "1", "00:00:00", "pic.jpg"));
		assertEquals("Time span value should be between 1 and 30", refusal(wizard, "1", "", "00:00:00", "pic.jpg"));
		assertEquals("Time stamp value should not contain spaces", refusal(wizard, "1", "30", "00:00 :01", "pic.jpg"));
		// The name pic.mp4 is refused because of its extension, and the message shows the full
		// output path.
		assertEquals(wizard.getString(R.string.file_pic_ext_error_message, wizard._prefs.getOutFolder() + "pic.mp4"),
				refusal(wizard, "1", "1", "00:00:01", "pic.mp4"));
	}
}
