/*
 * Exercises the resolution wizard: picking a video through the system picker backed by a media
 * store row, two conversions checked with ffprobe, and two refused inputs. The first test reuses
 * one wizard for both runs, so the second run's choices are set on top of the first's.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.choose;
import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class ResolutionWizTest extends AppTest {

	@Test
	public void androidPickerThenSizeRotationRateSoundAudioAndBitrate() throws Exception {
		// a video file as the media store knows it
		ResolutionWiz wizard = openWizard(R.id.startResWiz, ResolutionWiz.class);
		// The media store row supplies the file path in its DATA column, and the clip is written
		// there so that the picked URI resolves to a real file.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
		Uri picked = wizard.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		Cursor row = wizard.getContentResolver().query(picked, null, null, null, null);
		row.moveToFirst();
		File input = WizardFlowTest.clip(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
		wizard.findViewById(R.id.select_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("video/*", pick.intent.getType());
		shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		idle();
		// The input and output names both default to the picked file's name, and the folder is
		// shown with a trailing slash.
		assertEquals(input.getParent() + "/", text(wizard, R.id.working_folder_view));
		assertEquals(input.getName(), text(wizard, R.id.input_file_name_edit));
		assertEquals(input.getName(), text(wizard, R.id.output_file_name_edit));

		// 90 CW at the original size, 15 fps, no sound, a manual bitrate
		choose(wizard, R.id.rot_spinner, "90 CW");
		choose(wizard, R.id.rate_spinner, "15");
		choose(wizard, R.id.remove_sound_spinner, "Yes");
		choose(wizard, R.id.bitrate_spinner_res, "MANUAL");
		setText(wizard, R.id.bitrate_manual_edit_res, "100");
		runWizard(wizard);
		File out = outputOf(wizard);
		// ffprobe prints one value per line; a 90 degree turn swaps the 160x120 source to 120 wide
		// by 160 high.
		assertEquals("120\n160\n15/1", probe(out, "stream=width,height,r_frame_rate", "-select_streams", "v"));
		// An empty answer means the output has no audio stream at all.
		assertEquals("", probe(out, "stream=codec_type", "-select_streams", "a"));

		// a manual size, a flip, the sound re-encoded to mp3
		choose(wizard, R.id.size_spinner, "Manual");
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.res_manual_row).getVisibility());
		setText(wizard, R.id.res_x_manual_edit, "80");
		setText(wizard, R.id.res_y_manual_edit, "60");
		choose(wizard, R.id.rot_spinner, "180 Horizontal Flip");
		choose(wizard, R.id.remove_sound_spinner, "No");
		choose(wizard, R.id.audio_encoding_spinner, "Re-encode mp3");
		choose(wizard, R.id.bitrate_spinner_res, "LOW (150 kbit/s)");
		setText(wizard, R.id.output_file_name_edit, "clip2.mp4");
		runWizard(wizard);
		out = outputOf(wizard);
		// The manual 80x60 size is applied as typed, and the re-encoded sound comes out as mp3.
		assertEquals("80\n60", probe(out, "stream=width,height", "-select_streams", "v"));
		assertEquals("mp3", probe(out, "stream=codec_name", "-select_streams", "a"));
		assertTrue(wizard.playButton.isEnabled());
	}

	@Test
	public void aManualSizeWithoutAHeightIsRefused() {
		ResolutionWiz wizard = openWizard(R.id.startResWiz, ResolutionWiz.class);
		choose(wizard, R.id.size_spinner, "Manual");
		setText(wizard, R.id.res_x_manual_edit, "80");
		setText(wizard, R.id.res_y_manual_edit, "");
		wizard.convertButton.performClick();
		// The message joins width and height with an x, so an empty height shows as 80x; a null
		// progressBar shows that no run was started.
		assertEquals(wizard.getString(R.string.resolution_invalid_message, "80x"), errorDialogMessage());
		assertNull(wizard.progressBar);
	}

	@Test
	public void aPickedDocumentWithNoFilePathIsReported() {
		ResolutionWiz wizard = openWizard(R.id.startResWiz, ResolutionWiz.class);
		wizard.findViewById(R.id.select_button).performClick();
		// A content URI with no file path behind it, so the wizard cannot resolve the file and
		// reports this with a toast.
		shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.documents/document/7")));
		idle();
		assertEquals("Failed to locate file, make sure The file exists locally", lastToast());
	}
}
