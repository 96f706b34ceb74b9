// Stand-in for the ffmpeg4android library's GeneralUtils: file, command and permission helpers; the licence check always refuses.
package com.netcompss.ffmpeg4android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.netcompss.loader.LoadJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralUtils {

	public static String[] utilConvertToComplex(String str) {
		return str.trim().split("\\s+");
	}

	/** Returns the exit code LoadJNI wrote at the end of the log, -1 if there is none. */
	public static int getReturnCodeFromLog(String logPath) {
		int rc = -1;
		try {
			BufferedReader r = new BufferedReader(new FileReader(logPath));
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith(LoadJNI.RC_LINE_PREFIX)) {
					rc = Integer.parseInt(line.substring(LoadJNI.RC_LINE_PREFIX.length()).trim());
				}
			}
			r.close();
		}
		catch (IOException e) {
			Log.w("ffmpeg4android", "Can't read log: " + logPath);
		}
		return rc;
	}

	public static void copyLicenseFromAssetsToSDIfNeeded(Context ctx, String workFolder) {
		File dest = new File(workFolder, "ffmpeglicense.lic");
		if (dest.exists()) {
			return;
		}
		try {
			InputStream in = ctx.getAssets().open("ffmpeglicense.lic");
			new File(workFolder).mkdirs();
			copy(in, new FileOutputStream(dest));
			Log.d("ffmpeg4android", "License copied to " + dest);
		}
		catch (IOException e) {
			Log.d("ffmpeg4android", "No license file in assets");
		}
	}

	/**
	 * Neither argument is read here, so a licence copied into the work folder changes nothing,
	 * whereas the library's check judges that licence.
	 */
	public static int isLicenseValid(Context ctx, String workFolder) {
		Log.i("ffmpeg4android", "No licence check here: not valid");
		return -1;
	}

	public static void checkForPermissionsMAndAbove(Activity act, boolean b) {
		String[] perms = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(act, perm) != PackageManager.PERMISSION_GRANTED) {
				Log.i("ffmpeg4android", "Asking for storage permissions");
				ActivityCompat.requestPermissions(act, perms, 1);
				return;
			}
		}
	}

	public static boolean checkIfFolderExists(String folderPath) {
		return new File(folderPath).isDirectory();
	}

	public static void createFolder(String folderPath) {
		new File(folderPath).mkdirs();
	}

	public static void copyFileToFolder(String filePath, String folderPath) {
		File src = new File(filePath);
		try {
			copy(new FileInputStream(src), new FileOutputStream(new File(folderPath, src.getName())));
		}
		catch (IOException e) {
			Log.w("ffmpeg4android", "Copy of " + filePath + " to " + folderPath + " failed: " + e.getMessage());
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}
}
