/*
 * Sets the shared static paths on every onCreate, which the other activities then read. It builds
 * the error, about and help dialogs by id. It lets the user browse the output folder in a file
 * chooser and then opens the first chosen file in a viewer app, using a MIME type derived from the
 * file's type. The inner purchase class sets up in-app billing and stores the pro flag in Prefs
 * from inventory and purchase callbacks. The two ad methods only check that flag and log.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The activities' common base: folders, dialogs, output folder browsing, the pro purchase and the ads.
 */
public class Base extends AppCompatActivity {

	/**
	 * Compared with the SKU of each finished purchase, and looked up in the queried inventory.
	 */
	public static final String SKU_PRO = "video_compress_plus_pro";

	/**
	 * These static paths are shared by all activities and rewritten by each subclass's onCreate,
	 * so they stay null until the first activity has been created.
	 */
	public static String workFolder;
	public static String vkLogPath;
	public static String demoVideoFolder;
	public static String defaultOutFolder;
	public static String sdcardRootPath;
	public static String inputFolder;
	public static boolean isQrotAfterTranscoding = false;
	/**
	 * Created once by setupIAB and reused by every activity afterwards; the tests reset it to null
	 * between runs.
	 */
	public static IabHelper mHelper;
	protected static Menu _menu;
	/**
	 * Static, so a message set from one activity is what dialog 100 shows when it is built.
	 */
	private static String fileErrorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workFolder = getApplicationContext().getFilesDir().getAbsolutePath();
		vkLogPath = workFolder + "/vk.log";
		// Has a trailing slash so that folder names can be appended directly, as the next two
		// lines do.
		sdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		demoVideoFolder = sdcardRootPath + Prefs.DEMO_VIDEO_FOLDER_NAME + "/";
		defaultOutFolder = sdcardRootPath + Prefs.OUT_FOLDER_NAME + "/";
	}

	public void setFileErrorMessage(String message) {
		fileErrorMessage = message;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// One builder serves every branch; the OK button has no listener, so it only dismisses the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null);
		if (id == 100) {
			return builder.setTitle(R.string.error_title).setMessage(fileErrorMessage).create();
		}
		if (id == 0) {
			return builder.setTitle(R.string.menu_about)
					.setMessage(getString(R.string.app_name) + " " + Prefs.getVersionName(this)).create();
		}
		// help dialogs: one help_<id> string each
		int helpId = getResources().getIdentifier("help_" + id, "string", getPackageName());
		// getIdentifier returns 0 when no help_<id> string exists, e.g. id 31 looks up help_31;
		// unknown ids fall through to the platform default.
		if (helpId == 0) {
			return super.onCreateDialog(id);
		}
		return builder.setTitle(R.string.menu_help).setMessage(helpId).create();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_open_output_folder) {
			// A fresh Prefs needs its context before getOutFolder can read the stored folder.
			Prefs prefs = new Prefs();
			prefs.setContext(getApplicationContext());
			openOutputFolderForBrowse(prefs.getOutFolder());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void openOutputFolderForBrowse(String pathStr) {
		Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
		// The cast picks the Parcelable overload of putExtra for the chooser's root path.
		intent.putExtra("rootpath", (Parcelable) new LocalFile(pathStr));
		startActivityForResult(intent, 135);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful answer to the chooser request 135 carries the file list.
		if (requestCode != 135 || resultCode != RESULT_OK || data == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<File> files = (List<File>) data.getSerializableExtra("results");
		if (files == null || files.isEmpty()) {
			return;
		}
		String path = files.get(0).getAbsolutePath();
		String[] types = {"video/*", "audio/*", "image/*", "*/*"};
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path), types[FileUtils.getFileTypeFromFile(path)]);
		Log.d("ffmpeg4android", "Opening output file: " + path);
		startActivity(intent);
	}

	/**
	 * super here is the AppCompatActivity handler, so results the billing helper does not consume
	 * skip this class's chooser handling.
	 */
	protected void onActivityResultIAB(int requestCode, int resultCode, Intent data) {
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Inner, not static, so the callbacks can reach the enclosing activity's context and menu.
	 */
	public class InAppPurchase {

		public void setupIAB(final boolean queryInventory) {
			if (mHelper == null) {
				mHelper = new IabHelper(getApplicationContext(), "");
			}
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isFailure()) {
						Log.w("ffmpeg4android", "IAB setup failed: " + result.getMessage());
						return;
					}
					// Setup finishes asynchronously; the inventory is queried only after it
					// succeeds, and only when the caller asked for it.
					if (queryInventory) {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		}

		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.w("ffmpeg4android", "Query inventory failed: " + result.getMessage());
					return;
				}
				// Writes true or false on every successful query, so the stored flag follows the
				// inventory.
				Prefs.setPro(inventory.hasPurchase(SKU_PRO), getApplicationContext());
			}
		};

		public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Log.i("ffmpeg4android", "Purchase not done: " + result.getMessage());
					return;
				}
				// Purchases of other SKUs are ignored; the menu is rebuilt so that pro-dependent
				// items refresh.
				if (SKU_PRO.equals(purchase.getSku())) {
					Prefs.setPro(true, getApplicationContext());
					supportInvalidateOptionsMenu();
				}
			}
		};
	}

	/**
	 * Neither branch shows an ad; pro users only get a different log line.
	 */
	protected void showInterAdIfNeeded() {
		if (Prefs.isPro(getApplicationContext())) {
			Log.i("ffmpeg4android", "Pro, not showing inter Ads");
			return;
		}
		Log.i("ffmpeg4android", "No ad network, not showing inter Ads");
	}

	protected void requestInterAds() {
		if (Prefs.isPro(getApplicationContext())) {
			Log.i("ffmpeg4android", "Pro, not requesting inter Ads");
			return;
		}
		Log.i("ffmpeg4android", "No ad network, not requesting inter Ads");
	}

	/** Copies the curve (.acv) files from the assets into the demo folder. */
	protected void handleCopyOfCurvesFiles() {
		try {
			// Lists the asset root and matches the extension case-insensitively; one failed copy
			// ends the loop and leaves the remaining files uncopied.
			for (String name : getAssets().list("")) {
				if (name.toLowerCase().endsWith(".acv")) {
					FileUtils.copyAssetToFile(this, name, demoVideoFolder + name);
				}
			}
		} catch (IOException e) {
			Log.e("ffmpeg4android", "Copy of the curves files failed", e);
		}
	}
}
