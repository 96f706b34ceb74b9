/*
 * Tests the main screen: copying the demo media on first start, each wizard button and its help
 * button, the options menu entries, and the buy-pro flow. Each row of WIZARDS holds a start
 * button, a help button, a wizard class and the number of its help string, which is looked up by
 * name as help_<n>. Billing is tried twice: with the helper the app sets up, where pro stays
 * unset, and with an IabHelper whose launchPurchaseFlow reports a finished purchase at once.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MainActTest extends AppTest {

	/**
	 * The rows are read below by index, so the column order matters.
	 */
	private static final Object[][] WIZARDS = {
			{R.id.startCompressWiz, R.id.startCompressWizHelp, CompressWiz.class, 25},
			{R.id.startResWiz, R.id.startResWizHelp, ResolutionWiz.class, 15},
			{R.id.startCropWiz, R.id.startCropWizHelp, CropWiz.class, 11},
			{R.id.startRotateSectionWiz, R.id.startRotateSectionWizHelp, RotateSectionWiz.class, 60},
			{R.id.startQrotWiz, R.id.startQrotWizHelp, QuickRotateWiz.class, 27},
			{R.id.startSegmentWiz, R.id.startSegmentHelp, SegmentWiz.class, 13},
			{R.id.startAudioSegmentWiz, R.id.startAudioSegmentHelp, AudioSegmentWiz.class, 31},
			{R.id.startSoundExWiz, R.id.startSoundExWizHelp, ExtractSoundWiz.class, 17},
			{R.id.startPicExWiz, R.id.startPicExWizHelp, ExtractPicWizard.class, 19},
			{R.id.startAudioTransWiz, R.id.startAudioTransWizHelp, TransAudioWiz.class, 21},
			{R.id.startReencodeAudionWiz, R.id.startReencodeAudionWizHelp, ReEncodeAudioWiz.class, 23},
			{R.id.startSoundReplaceWiz, R.id.startSoundReplaceHelp, SoundReplaceWiz.class, 29},
			{R.id.startEffectsWiz, R.id.startEffectsWizHelp, EffectsWiz.class, 50},
			{R.id.startEffectsWiz2, R.id.startEffectsWizHelp2, EffectsWiz2.class, 56},
			{R.id.startVideoSpeedWiz, R.id.startVideoSpeedWizHelp, VideoSpeedWiz.class, 52},
			{R.id.startVideoMergeWiz, R.id.startVideoMergeWizHelp, VideoMergeWiz.class, 54},
			{R.id.startCutOutWiz, R.id.startCutOutWizHelp, CutOutWiz.class, 58},
	};

	@Test
	public void firstStartCopiesTheDemoMediaAndMakesTheOutputFolder() {
		startMain();
		// A size over 1000 bytes shows that the copy wrote real content.
		assertTrue(new File(Base.demoVideoFolder, "in.mp4").length() > 1000);
		assertTrue(new File(Base.demoVideoFolder, "in.mp3").length() > 1000);
		assertTrue(new File(Base.defaultOutFolder).isDirectory());
	}

	@Test
	public void eachWizardButtonOpensItsWizardAndEachHelpButtonShowsItsHelp() {
		for (Object[] row : WIZARDS) {
			// A fresh main screen for each row keeps started activities and dialogs from mixing
			// between rows.
			MainAct main = startMain();
			main.findViewById((Integer) row[0]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) row[2]).getName(), next.getComponent().getClassName());
			// Setting up the wizard from the intent checks that it can be created.
			Robolectric.buildActivity((Class<? extends Activity>) row[2], next).setup();

			main.findViewById((Integer) row[1]).performClick();
			// The help string is found by name at run time; the Crop row, for example, gives
			// help_11.
			String help = main.getString(main.getResources().getIdentifier("help_" + row[3], "string", main.getPackageName()));
			assertEquals(help, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	private static boolean select(Activity activity, int id) {
		return activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void optionsMenuAboutPreferencesTipsAndTutorial() {
		MainAct main = startMain();
		select(main, 4);
		// The dialog for item 4 contains the app name.
		assertTrue(errorDialogMessage().contains(main.getString(R.string.app_name)));

		select(main, 36);
		assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		select(main, 39);
		Intent tips = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tips.getAction());
		assertTrue(tips.getData().toString().startsWith("http"));

		// With the flag cleared, item 40 sets it again, and the next CompressWiz clears it once
		// the showcase has shown.
		Prefs.setShowCase(main, false);
		select(main, 40);
		assertTrue(Prefs.isShowCase(main));
		startNext(main, CompressWiz.class);
		assertFalse("the showcase is shown once", Prefs.isShowCase(main));
	}

	private static AlertDialog buyPro(MainAct main) {
		Menu menu = shadowOf(main).getOptionsMenu();
		MenuItem pro = menu.findItem(35345);
		// findItem returns null when the item is absent, which is how the pro item's absence is
		// checked later.
		assertNotNull("the pro item shows while not pro", pro);
		main.onOptionsItemSelected(pro);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void buyProEndsUnpaidWithTheBillingStandIn() {
		MainAct main = startMain();
		// The negative button closes the first offer, and the positive button of a second offer
		// starts the purchase.
		buyPro(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		buyPro(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs queued work so that the purchase outcome is applied before the checks.
		idle();
		assertFalse(Prefs.isPro(main));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(35345));
	}

	@Test
	public void aPaidPurchaseMakesTheAppProAndDropsTheProItem() {
		// The helper is set before the activity is built, so it is in place when buy pro is
		// chosen.
		Base.mHelper = new IabHelper(null, "") {
			@Override
			public void launchPurchaseFlow(Activity act, String sku, int requestCode,
					OnIabPurchaseFinishedListener listener, String extraData) {
				// Response 0 is the billing OK code, so this result counts as a success.
				listener.onIabPurchaseFinished(new IabResult(0, "paid in the test"), new Purchase(sku));
			}
		};
		ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
		MainAct main = controller.get();
		buyPro(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(Prefs.isPro(main));
		// The menu is checked after a pause and resume, by which time the pro item no longer
		// appears.
		controller.pause().resume();
		assertNull(shadowOf(main).getOptionsMenu().findItem(35345));
	}
}
