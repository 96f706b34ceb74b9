/*
 * Covers the flow the wizards share on Compress, Resolution and Crop: picking a file in the
 * built-in chooser, choosing the output folder, running ffmpeg with a progress dialog and a
 * notification, and playing and sharing the result. It also covers input checks, cancelling and
 * the menus. The static helpers clip, text and choose are called by other test classes as well.
 * clickInChooser drives the real chooser activity by the positions of its views, so it depends on
 * that layout.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.netcompss.ffmpeg4android.GeneralUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** The common wizard flow (BaseWizard, Base, the chooser stand-in), shown on Compress, Resolution and Crop. */
public class WizardFlowTest extends AppTest {

	/** A 2 s 160x120 clip with sound, at the path on the sdcard. */
	static File clip(String path) throws Exception {
		// Relative paths are taken under external storage; an absolute path is used as given.
		return ffmpeg(path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path),
				"-f", "lavfi", "-i", "testsrc=s=160x120:r=10", "-f", "lavfi", "-i", "sine", "-t", "2");
	}

	static String text(Activity activity, int id) {
		// Returns the text untrimmed, so callers that compare padded fields trim it themselves.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks the spinner's item with the given text, as a user does. */
	static void choose(Activity activity, int id, String item) {
		Spinner spinner = activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				// idle lets the spinner's selection listener run before the caller reads the
				// wizard.
				idle();
				return;
			}
		}
		// Reached only when no item matches, so a misspelt label fails the test at once.
		throw new AssertionError("no item " + item);
	}

	static boolean menu(Activity activity, int id) {
		// Calls the activity's handler with a bare menu item, so no menu needs inflating; the
		// result says whether the item was handled.
		return activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	static String started(Activity activity) {
		// Takes the started intent off the queue, so each call sees the next one.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Clicks the chooser's Up button, then its list rows by their text. */
	private static void clickInChooser(FileChooserActivity chooser, String... rows) {
		// Within the chooser's layout, child 1 is taken as the Up button and the last child as the
		// file list.
		ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(1).performClick();
		ListView list = (ListView) layout.getChildAt(layout.getChildCount() - 1);
		for (String row : rows) {
			int position = 0;
			// Rows are matched by their adapter item, e.g. picked/ for a folder and clip.mp4 for a
			// file.
			while (!list.getAdapter().getItem(position).equals(row)) {
				position++;
			}
			list.performItemClick(null, position, position);
		}
	}

	@Test
	public void builtInChooserOutputFolderRunPlayShareAndNotification() throws Exception {
		CompressWiz wizard = openWizard(R.id.startCompressWiz, CompressWiz.class);
		useBuiltInChooser(wizard);
		File input = clip("picked/clip.mp4");

		// the chooser, with the video filter: up from the demo folder, then its rows lead to the file
		wizard.findViewById(R.id.select_button_compress).performClick();
		ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
		String filter = request.intent.getStringExtra("regex_filename_filter");
		// The filter regex must accept a video name and reject an audio one.
		assertTrue("clip.mp4".matches(filter) && !"in.mp3".matches(filter));
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
		clickInChooser(chooser, "picked/", "clip.mp4");
		// The chooser's result code and intent are handed back to the wizard as the reply to the
		// request.
		shadowOf(wizard).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
		assertEquals(input.getParent() + "/", text(wizard, R.id.working_folder_view_reen));
		assertEquals("clip.mp4", text(wizard, R.id.input_file_name_edit_reen));
		assertEquals("clip.mp4", text(wizard, R.id.output_file_name_edit_reen));
		// The picked folder is stored, and the next chooser request starts there as its rootpath.
		assertEquals(input.getParent() + "/", Prefs.getLastPickPath(wizard));
		wizard.findViewById(R.id.select_button_compress).performClick();
		assertEquals(input.getParentFile(), shadowOf(wizard).getNextStartedActivityForResult().intent.getParcelableExtra("rootpath"));

		// the output folder: the chooser in folder mode; shown and saved
		File out = new File(Environment.getExternalStorageDirectory(), "made");
		out.mkdirs();
		wizard.findViewById(R.id.select_button_output_folder).performClick();
		// Folder mode is requested through the chooser's filter mode extra.
		assertEquals(IFileProvider.FilterMode.DirectoriesOnly, shadowOf(wizard).peekNextStartedActivityForResult()
				.intent.getSerializableExtra(FileChooserActivity._FilterMode));
		chooserReturns(wizard, out);
		assertEquals(out + "/", text(wizard, R.id.output_folder_view_comps));
		assertEquals(out + "/", wizard._prefs.getOutFolder());

		// the run: progress dialog and notification, then Play and Share
		wizard.convertButton.performClick();
		assertTrue(wizard.progressBar.isShowing());
		// The convert button is enabled again once the run ends, which makes it the signal for the
		// wait.
		waitFor(() -> wizard.convertButton.isEnabled(), 60);
		assertFalse(wizard.progressBar.isShowing());
		assertEquals(2.0, Double.parseDouble(probe(new File(out, "clip.mp4"), "format=duration")), 0.3);
		NotificationManager notifications = wizard.getSystemService(NotificationManager.class);
		// The notification gains its actions after the run, so the wait needs both the
		// notification and its actions to be present.
		waitFor(() -> shadowOf(notifications).getNotification(0) != null
				&& shadowOf(notifications).getNotification(0).actions != null, 10);
		Notification.Action[] actions = shadowOf(notifications).getNotification(0).actions;
		assertEquals("Play", actions[0].title);
		assertEquals("Share", actions[1].title);
		assertTrue(wizard.playButton.isEnabled() && wizard.shareButton.isEnabled());
		wizard.playButton.performClick();
		Intent play = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file://" + out + "/clip.mp4", play.getDataString());
		wizard.shareButton.performClick();
		Intent share = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Share wraps an ACTION_SEND intent in a system chooser.
		assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
	}

	@Test
	public void badInputShowsErrorDialog100AndAFailedRunAToast() throws Exception {
		ResolutionWiz wizard = openWizard(R.id.startResWiz, ResolutionWiz.class);
		useBuiltInChooser(wizard);
		File demo = new File(Base.demoVideoFolder);
		Files.write(new File(demo, "tiny.mp4").toPath(), new byte[10]);
		Files.copy(new File(demo, "in.mp4").toPath(), new File(demo, "a b.mp4").toPath());
		Files.write(new File(demo, "junk.mp4").toPath(), new byte[500]);
		// Each bad name gives its own error dialog, formatted with the full path. A missing file
		// and a 10-byte one give the same not-found text, an mp3 gives the extension error, and a
		// space in the name gives its own message.
		Object[][] cases = {{"none.mp4", R.string.input_file_not_found_message}, {"tiny.mp4", R.string.input_file_not_found_message},
				{"in.mp3", R.string.file_video_ext_error_message}, {"a b.mp4", R.string.input_file_contains_spaces_message}};
		for (Object[] c : cases) {
			setText(wizard, R.id.input_file_name_edit, (String) c[0]);
			wizard.convertButton.performClick();
			assertEquals(wizard.getString((Integer) c[1], demo + "/" + c[0]), errorDialogMessage());
		}
		setText(wizard, R.id.input_file_name_edit, "in.mp4");
		choose(wizard, R.id.bitrate_spinner_res, "MANUAL");
		setText(wizard, R.id.bitrate_manual_edit_res, "3");
		wizard.convertButton.performClick();
		// A manual bitrate of 3 is refused before any run starts.
		assertEquals(wizard.getString(R.string.bitrate_invalid_message, "3"), errorDialogMessage());
		choose(wizard, R.id.bitrate_spinner_res, "LOW (150 kbit/s)");

		// the output folder chosen is the input's folder, and the output is named as the input
		wizard.findViewById(R.id.select_button_output_folder).performClick();
		chooserReturns(wizard, demo);
		setText(wizard, R.id.output_file_name_edit, "in.mp4");
		wizard.convertButton.performClick();
		// Output and input would be the same file, so the run is refused and convert stays
		// enabled.
		assertEquals(wizard.getString(R.string.output_file_input_file_are_the_same), errorDialogMessage());
		assertTrue(wizard.convertButton.isEnabled());

		// no video in the file: ffmpeg fails
		setText(wizard, R.id.input_file_name_edit, "junk.mp4");
		setText(wizard, R.id.output_file_name_edit, "junk_out.mp4");
		// 500 bytes with no video pass the name checks, but ffmpeg fails on them, which gives the
		// failure toast and leaves play and share disabled.
		runWizard(wizard);
		assertEquals(wizard.getString(R.string.notif_message_fail), lastToast());
		assertFalse(wizard.playButton.isEnabled() || wizard.shareButton.isEnabled());
	}

	@Test
	public void cancelStopsFfmpeg() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "picked");
		// A 2 s 1280x720 part looped 99 more times gives a 200 s input, so the run is still busy
		// when cancel is pressed.
		File part = ffmpeg(new File(dir, "part.mp4"), "-f", "lavfi", "-i", "color=c=blue:s=1280x720:r=25", "-t", "2", "-c:v", "mpeg4");
		File input = ffmpeg(new File(dir, "long.mp4"), "-stream_loop", "99", "-i", part.getPath(), "-c", "copy");
		CompressWiz wizard = openWizard(R.id.startCompressWiz, CompressWiz.class);
		useBuiltInChooser(wizard);
		wizard.findViewById(R.id.select_button_compress).performClick();
		chooserReturns(wizard, input);
		wizard.convertButton.performClick();
		// Cancelling only after progress appears means ffmpeg has really started.
		waitFor(() -> wizard.progressBar.getProgress() > 0, 30);
		wizard.progressBar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(wizard.getString(R.string.notif_message_stopped), lastToast());
		assertFalse(wizard.progressBar.isShowing());
		// -1 is what this check treats as no return code logged yet; the stopped run must then log
		// a nonzero code.
		waitFor(() -> GeneralUtils.getReturnCodeFromLog(Base.vkLogPath) != -1, 10);
		assertNotEquals(0, GeneralUtils.getReturnCodeFromLog(Base.vkLogPath));
		assertFalse(wizard.playButton.isEnabled());
	}

	@Test
	public void actionBarAndOptionsMenus() {
		// Columns: main button, wizard, help menu item, help string number, a file name in the
		// output folder, and the MIME type it must open with.
		Object[][] wizards = {
				{R.id.startCompressWiz, CompressWiz.class, 26, 25, "a.mp4", "video/*"},
				{R.id.startResWiz, ResolutionWiz.class, 16, 15, "b.mp3", "audio/*"},
				{R.id.startCropWiz, CropWiz.class, 12, 11, "c.jpg", "image/*"}};
		for (Object[] row : wizards) {
			BaseWizard wizard = openWizard((Integer) row[0], (Class<? extends BaseWizard>) row[1]);
			assertTrue(menu(wizard, (Integer) row[2]));
			assertEquals(wizard.getString(wizard.getResources().getIdentifier("help_" + row[3], "string",
					wizard.getPackageName())), errorDialogMessage());
			// The test expects item 36 to start Prefs, and both item 5 and the action-bar main
			// item to start MainAct.
			assertTrue(menu(wizard, 36));
			assertEquals(Prefs.class.getName(), started(wizard));
			assertTrue(menu(wizard, 5));
			assertEquals(MainAct.class.getName(), started(wizard));
			assertTrue(menu(wizard, R.id.menu_actionbar_main));
			assertEquals(MainAct.class.getName(), started(wizard));

			// the output folder in the chooser; the chosen file opens in a viewer by its type
			assertTrue(menu(wizard, R.id.menu_open_output_folder));
			ShadowActivity.IntentForResult browse = shadowOf(wizard).peekNextStartedActivityForResult();
			// Opening the output folder starts the chooser with request code 135, rooted at the
			// output folder.
			assertEquals(135, browse.requestCode);
			assertEquals(new File(wizard._prefs.getOutFolder()), browse.intent.getParcelableExtra("rootpath"));
			File chosen = new File(wizard._prefs.getOutFolder(), (String) row[4]);
			chooserReturns(wizard, chosen);
			Intent view = shadowOf(wizard).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("file://" + chosen, view.getDataString());
			assertEquals(row[5], view.getType());
		}
	}
}
