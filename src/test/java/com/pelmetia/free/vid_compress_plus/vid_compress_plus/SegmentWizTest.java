/*
 * Runs the trim wizard on the demo video and checks its output with ffprobe. It covers the default
 * cut, typed times with fast seek and both re-encodes, the notification's share link for each run,
 * and how times handed over from the player interact with typed ones across a pause.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class SegmentWizTest extends AppTest {

	@Test
	public void trimsTheDemoVideo() throws Exception {
		SegmentWiz wizard = openWizard(R.id.startSegmentWiz, SegmentWiz.class);
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		// The default run keeps 2 s of the demo.
		assertEquals(2.0, Double.parseDouble(probe(outputOf(wizard), "format=duration")), 0.3);
		// video copied (the demo has a key frame each second, as a phone records)
		assertEquals(2.0, Double.parseDouble(probe(outputOf(wizard), "stream=duration", "-select_streams", "v")), 0.3);
	}

	@Test
	public void trimsTypedTimesWithFastSeekAndBothReEncodes() throws Exception {
		SegmentWiz wizard = openWizard(R.id.startSegmentWiz, SegmentWiz.class);
		setText(wizard, R.id.start_time_edit, "00:00:00.500");
		setText(wizard, R.id.end_time_edit, "00:00:02.000");
		for (int box : new int[] {R.id.fast_checkbox, R.id.re_encode_audio_checkbox, R.id.reencode_video_checkbox}) {
			((CheckBox) wizard.findViewById(box)).setChecked(true);
		}
		runWizard(wizard);
		File out = outputOf(wizard);
		// Typed times from 0.5 to 2.0 s leave 1.5 s; re-encoding turns the video into mpeg4 and
		// the audio into 22050 Hz.
		assertEquals(1.5, Double.parseDouble(probe(out, "stream=duration", "-select_streams", "v")), 0.3);
		assertEquals("mpeg4", probe(out, "stream=codec_name", "-select_streams", "v"));
		assertEquals("22050", probe(out, "stream=sample_rate", "-select_streams", "a"));
	}

	@Test
	public void eachRunsNotificationSharesItsOwnOutput() throws Exception {
		SegmentWiz wizard = openWizard(R.id.startSegmentWiz, SegmentWiz.class);
		// Two runs with different names check that the second notification does not still point at
		// the first output.
		for (String name : new String[] {"first.mp4", "second.mp4"}) {
			setText(wizard, R.id.output_file_name_edit_seg, name);
			runWizard(wizard);
			Notification done = shadowOf(wizard.getSystemService(NotificationManager.class)).getNotification(0);
			assertEquals("Share", done.actions[1].title);
			Uri stream = shadowOf(done.actions[1].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals(Uri.fromFile(outputOf(wizard)), stream); // the media store here takes no file paths
		}
	}

	@Test
	public void thePlayersTimesAreAppliedOnceAndTypedTimesOutliveAPause() {
		// Builds the intent in the form the player's Done hands back: both times, the folder and
		// the input path.
		Intent fromPlayer = new Intent(startMain(), SegmentWiz.class).putExtra("startTimeStr", "00:00:01.000")
				.putExtra("endTimeStr", "00:00:02.000").putExtra("inputFolder", Base.demoVideoFolder)
				.putExtra("inputFilePath", Base.demoVideoFolder + "in.mp4");
		ActivityController<SegmentWiz> visit = Robolectric.buildActivity(SegmentWiz.class, fromPlayer).setup();
		assertEquals("00:00:01.000", WizardFlowTest.text(visit.get(), R.id.start_time_edit).trim());
		setText(visit.get(), R.id.start_time_edit, "00:00:00.500");
		// After a pause and resume the typed 0.5 s must still be shown, so the player's time from
		// the intent is applied only once.
		visit.pause().resume();
		assertEquals("00:00:00.500", WizardFlowTest.text(visit.get(), R.id.start_time_edit));
	}
}
