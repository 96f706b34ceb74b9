package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

/** Shared helpers: start the app, open a wizard from MainAct, hand it files, run it with the real ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetStatics() {
		Prefs.transcodingIsRunning = false;
		Prefs.interfaceSimple = true;
		Prefs.isFolderSelection = false;
		Prefs.seconderySelectorFlag = false;
		Base.mHelper = null;
		Prefs.setIsInSoundReplace(null, false);
		Base.inputFolder = null;
	}

	protected MainAct startMain() {
		return Robolectric.buildActivity(MainAct.class).setup().get();
	}

	/** Clicks the wizard's button on MainAct and starts the activity that it asks for. */
	protected <T extends Activity> T openWizard(int buttonId, Class<T> wizard) {
		MainAct main = startMain();
		main.findViewById(buttonId).performClick();
		return startNext(main, wizard);
	}

	protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background threads run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in " + seconds + " s");
	}

	/** Answers the wizard's chooser request with the given files, as the built-in chooser does. */
	protected static void chooserReturns(Activity activity, File... files) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ArrayList<File> results = new ArrayList<>();
		for (File file : files) {
			results.add(new LocalFile(file.getAbsolutePath()));
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("results", results));
		idle();
	}

	protected static void useBuiltInChooser(Activity activity) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("IsAndroidSelector", false).commit();
	}

	/** Clicks the run button; a run that starts is waited for to its end: the button enabled again and the final notification posted. */
	protected static void runWizard(BaseWizard wizard) {
		NotificationManager manager = wizard.getSystemService(NotificationManager.class);
		manager.cancelAll();
		wizard.convertButton.performClick();
		boolean started = !wizard.convertButton.isEnabled();
		waitFor(() -> wizard.convertButton.isEnabled() && (!started || (shadowOf(manager).getNotification(0) != null
				&& shadowOf(manager).getNotification(0).actions != null && wizard.commandStringArr == null)), 120);
	}

	protected static File outputOf(BaseWizard wizard) {
		return new File(wizard._prefs.getOutFolder() + wizard.getOutputFile());
	}

	protected static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String errorDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Makes a media file with Debian's ffmpeg (lavfi sources), e.g. make(dir, "a.mp4", 3, "-f lavfi -i testsrc=s=160x120:r=10 ...") */
	protected static File ffmpeg(File out, String... args) throws Exception {
		ArrayList<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
		command.addAll(Arrays.asList(args));
		command.add(out.getAbsolutePath());
		out.getParentFile().mkdirs();
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertEquals(0, process.waitFor());
		assertTrue(out.length() > 0);
		return out;
	}

	/** ffprobe's answer for one entry, e.g. probe(file, "format=duration") */
	protected static String probe(File file, String entries, String... streams) throws Exception {
		ArrayList<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
		command.addAll(Arrays.asList(streams));
		command.addAll(Arrays.asList("-show_entries", entries, "-of", "default=nw=1:nk=1", file.getAbsolutePath()));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String answer = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return answer;
	}
}
