/*
 * Runs the speed wizard on the 3 s demo video for every speed, with and without a range from 1 s
 * to 2 s, and checks the video length with ffprobe. The open helper puts a fresh wizard into a
 * known state before each run. Further tests cover a second run on the same wizard, the preview
 * and a refused manual speed.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;

import java.io.File;

public class VideoSpeedWizTest extends AppTest {

	private VideoSpeedWiz open(int speed, boolean timeRange) {
		VideoSpeedWiz wizard = openWizard(R.id.startVideoSpeedWiz, VideoSpeedWiz.class);
		CheckBox range = wizard.findViewById(R.id.curv_time_sel_checkbox);
		// performClick toggles the box, so it is clicked only when its state differs from the one
		// wanted.
		if (range.isChecked() != timeRange) {
			range.performClick();
		}
		((Spinner) wizard.findViewById(R.id.video_speed_spinner_comp)).setSelection(speed);
		idle();
		new File(wizard._prefs.getOutFolder(), "speed.mp4").delete(); // no output left from the previous run
		return wizard;
	}

	@Test
	public void eachSpeedWithAndWithoutTheTimeRange() throws Exception {
		// the demo video is 3 s; speeds 0.5, 0.25, 2.0, 4.0, MANUAL (1.5 typed); range 1 s to 2 s
		double[][] videoSeconds = {{6, 12, 1.5, 0.75, 2}, {4, 5, 2.5, 2.25, 2.67}};
		for (int range = 0; range < 2; range++) {
			for (int speed = 0; speed < 5; speed++) {
				VideoSpeedWiz wizard = open(speed, range == 1);
				setText(wizard, R.id.video_speed_manual_edit, "1.5");
				setText(wizard, R.id.curves_start_time_edit, "00:00:01.000");
				setText(wizard, R.id.curves_end_time_edit, "00:00:02.000");
				runWizard(wizard);
				String which = "speed " + speed + " range " + range;
				assertEquals(which, videoSeconds[range][speed],
						Double.parseDouble(probe(outputOf(wizard), "stream=duration", "-select_streams", "v")), 0.3);
				// The sound stays aac in every case.
				assertEquals(which, "aac", probe(outputOf(wizard), "stream=codec_name", "-select_streams", "a"));
			}
		}
	}

	@Test
	public void aSecondRunTakesTheNewlyTypedSpeedAlsoWithoutSound() throws Exception {
		VideoSpeedWiz wizard = open(4, true);
		setText(wizard, R.id.curves_start_time_edit, "00:00:01.000");
		setText(wizard, R.id.curves_end_time_edit, "00:00:02.000");
		String[] typed = {"1.5", "0.5"};
		// 2 + 1 / 1.5 = 2.67 s and 2 + 1 / 0.5 = 4 s; the second run also drops the sound.
		double[] videoSeconds = {2.67, 4};
		for (int run = 0; run < 2; run++) {
			setText(wizard, R.id.video_speed_manual_edit, typed[run]);
			if (run == 1) {
				WizardFlowTest.choose(wizard, R.id.audio_encoding_spinner, "No Audio");
			}
			runWizard(wizard);
			assertEquals(typed[run], videoSeconds[run],
					Double.parseDouble(probe(outputOf(wizard), "stream=duration", "-select_streams", "v")), 0.3);
		}
	}

	@Test
	public void previewOpensTheResultInAViewer() throws Exception {
		VideoSpeedWiz wizard = open(2, false);
		// Cleared so that the wait below sees only the viewer started by the preview.
		shadowOf(wizard).clearNextStartedActivities();
		wizard.findViewById(R.id.preview_button_reen).performClick();
		waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null, 60);
		Intent view = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Speed index 2 without a range halves the 3 s, giving 1.5 s.
		assertEquals(1.5, Double.parseDouble(probe(new File(view.getData().getPath()), "format=duration")), 0.3);
	}

	@Test
	public void aManualSpeedOutsideZeroToFiveIsRefused() {
		VideoSpeedWiz wizard = open(4, false);
		setText(wizard, R.id.video_speed_manual_edit, "7");
		wizard.convertButton.performClick();
		assertEquals(String.format(wizard.getString(R.string.video_speed_invalid_message), "7"), errorDialogMessage());
		// A null progressBar shows that no run was started.
		assertNull(wizard.progressBar);
	}
}
