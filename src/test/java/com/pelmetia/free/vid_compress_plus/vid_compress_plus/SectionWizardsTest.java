/*
 * Tests the wizards that take a time range from VideoplayerActivity. Each one opens the player
 * with the chosen file, gets the start and end times back from its Done button, and then runs,
 * plays and shares the result. Segment sets the times with the player's seek bars, while the
 * others type them. Another test covers the player stopping at its end time after a pause, and a
 * table-driven test walks each wizard's options menu.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** Trim, Rotate a section, Cut out and Speed: the times picked in the video player, and the menus. */
public class SectionWizardsTest extends AppTest {

	/**
	 * Trims the text, unlike WizardFlowTest.text, so padded fields compare equal.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	private static void seekTo(SeekBar bar, int percent) {
		// setProgress called from code does not fire onStopTrackingTouch, so the helper calls the
		// listener itself, as lifting a finger off the bar would.
		bar.setProgress(percent);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thePlayersDoneHandsTheTimesAndTheFileToEachCallingWizard() throws Exception {
		// main button, wizard, player button, callerAct, start and end fields, folder and file fields, output seconds (times 1 s to 3 s)
		Object[][] callers = {
				{R.id.startSegmentWiz, SegmentWiz.class, R.id.prev_button1, null, R.id.start_time_edit, R.id.end_time_edit,
						R.id.working_folder_view_seg, R.id.input_file_name_edit_seg, 2.0},
				{R.id.startRotateSectionWiz, RotateSectionWiz.class, R.id.curves_select_button_start_time, "rotate_section",
						R.id.curves_start_time_edit, R.id.curves_end_time_edit, R.id.working_folder_view_reen, R.id.input_file_name_edit_reen, 4.0},
				{R.id.startCutOutWiz, CutOutWiz.class, R.id.curves_select_button_duration_time, "cut_out",
						R.id.curves_start_time_edit, R.id.curves_end_time_edit, R.id.working_folder_view_reen, R.id.input_file_name_edit_reen, 2.0},
				{R.id.startVideoSpeedWiz, VideoSpeedWiz.class, R.id.curves_select_button_start_time, "vid_speed",
						R.id.curves_start_time_edit, R.id.curves_end_time_edit, R.id.working_folder_view_reen, R.id.input_file_name_edit_reen, 6.0},
		};
		// A 4 s clip with a key frame every 10 frames (one per second at 10 fps) and no B-frames,
		// so the 1 s and 3 s cut points fall on key frames.
		File clip = ffmpeg(new File(Environment.getExternalStorageDirectory(), "picked/clip.mp4"), "-f", "lavfi", "-i",
				"testsrc=s=160x120:r=10:d=4", "-f", "lavfi", "-i", "sine=d=4", "-g", "10", "-bf", "0", "-pix_fmt", "yuv420p");
		for (Object[] c : callers) {
			Class<BaseWizard> type = (Class<BaseWizard>) c[1];
			BaseWizard wizard = openWizard((Integer) c[0], type);
			useBuiltInChooser(wizard);
			wizard.selectButton.performClick();
			chooserReturns(wizard, clip);
			if (wizard instanceof VideoSpeedWiz && !((CheckBox) wizard.findViewById(R.id.curv_time_sel_checkbox)).isChecked()) {
				wizard.findViewById(R.id.curv_time_sel_checkbox).performClick(); // speed 0.5 on the section only
			}
			wizard.findViewById((Integer) c[2]).performClick();
			Intent open = shadowOf(wizard).peekNextStartedActivity();
			assertEquals(clip.getPath(), open.getStringExtra("inputFilePath"));
			// The Segment row holds null because the player is opened without a callerAct extra
			// for it.
			assertEquals(c[3], open.getStringExtra("callerAct"));
			VideoplayerActivity player = startNext(wizard, VideoplayerActivity.class);
			if (wizard instanceof SegmentWiz) {
				VideoView video = player.findViewById(R.id.videoView);
				// A duration of 4000 ms makes 25 and 75 percent of the bars equal to 1000 and 3000
				// ms, the times checked below.
				shadowOf(video).setDuration(4000);
				shadowOf(video).getOnPreparedListener().onPrepared(null);
				seekTo(player.findViewById(R.id.seekBarStart), 25);
				seekTo(player.findViewById(R.id.seekBarEnd), 75);
			} else {
				setText(player, R.id.startEdit, "00:00:01.000");
				setText(player, R.id.endEdit, "00:00:03.000");
			}
			player.findViewById(R.id.doneButton).performClick();
			// Done starts the calling wizard again, carrying the times, folder and file name that
			// are checked next.
			BaseWizard back = startNext(player, type);
			assertEquals(type.getName(), "00:00:01.000", text(back, (Integer) c[4]));
			assertEquals(type.getName(), "00:00:03.000", text(back, (Integer) c[5]));
			assertEquals(clip.getParent() + "/", text(back, (Integer) c[6]));
			assertEquals("clip.mp4", text(back, (Integer) c[7]));
			runWizard(back);
			back.playButton.performClick();
			assertEquals(Intent.ACTION_VIEW, shadowOf(back).getNextStartedActivity().getAction());
			back.shareButton.performClick();
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(back).getNextStartedActivity().getAction());
			// Expected video lengths for 1 s to 3 s of the 4 s clip: Segment keeps 2 s, Rotate
			// section keeps all 4 s, and Cut out drops 2 s. Speed plays the 2 s section at 0.5, so
			// its 4 s plus the other 2 s gives 6 s.
			assertEquals(type.getName(), (Double) c[8],
					Double.parseDouble(probe(outputOf(back), "stream=duration", "-select_streams", "v")), 0.3);
		}
	}

	@Test
	public void afterAPausePlayStillStopsAtTheEndTime() throws Exception {
		SegmentWiz wizard = openWizard(R.id.startSegmentWiz, SegmentWiz.class);
		wizard.findViewById(R.id.prev_button1).performClick();
		ActivityController<VideoplayerActivity> visit =
				Robolectric.buildActivity(VideoplayerActivity.class, shadowOf(wizard).getNextStartedActivity()).setup();
		VideoView video = visit.get().findViewById(R.id.videoView);
		shadowOf(video).setDuration(4000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		// Half of 4000 ms puts the end time at 2000 ms, so the seek to 2100 below lands past it.
		seekTo(visit.get().findViewById(R.id.seekBarEnd), 50);
		// Pausing and resuming before playing means the end time must survive the activity's
		// lifecycle.
		visit.pause().resume();
		visit.get().findViewById(R.id.playButton).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		Thread.sleep(500); // the play task has looked a few times
		video.seekTo(2100); // playback passes the end time
		waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.PAUSE, 5);
	}

	@Test
	public void eachWizardsMenuShowsItsHelpAndOpensPreferencesAndTheMainMenu() {
		// main button, wizard, help item, help dialog
		Object[][] wizards = {
				{R.id.startSegmentWiz, SegmentWiz.class, 14, 13},
				{R.id.startRotateSectionWiz, RotateSectionWiz.class, 61, 60},
				{R.id.startCutOutWiz, CutOutWiz.class, 26, 58},
				{R.id.startVideoSpeedWiz, VideoSpeedWiz.class, 26, 52},
		};
		for (Object[] w : wizards) {
			@SuppressWarnings("unchecked")
			Activity wizard = openWizard((Integer) w[0], (Class<Activity>) w[1]);
			Menu menu = new RoboMenu(wizard);
			wizard.onCreateOptionsMenu(menu);
			wizard.onOptionsItemSelected(menu.findItem((Integer) w[2]));
			// The help text is looked up by name, help_ plus the table's number, because the
			// numbers differ for each wizard.
			int help = wizard.getResources().getIdentifier("help_" + w[3], "string", wizard.getPackageName());
			assertEquals(wizard.getString(help), errorDialogMessage());
			// The test expects item 36, item 5 and the action-bar main item to start Prefs,
			// MainAct and MainAct, in that order.
			int[] items = {36, 5, R.id.menu_actionbar_main};
			Class<?>[] opens = {Prefs.class, MainAct.class, MainAct.class};
			for (int i = 0; i < items.length; i++) {
				wizard.onOptionsItemSelected(menu.findItem(items[i]));
				assertEquals(opens[i].getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}
}
