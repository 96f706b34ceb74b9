// Stand-in for the ffmpeg4android library's CopyFileBackground: copies a file in the background behind a progress dialog.
package com.netcompss.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopyFileBackground extends AsyncTask<String, Integer, Integer> {

	private Activity _act;
	private ProgressDialog progressDialog;

	public CopyFileBackground(Activity act) {
		_act = act;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(_act);
		progressDialog.setMessage("Copying file...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/** params: source path, destination path, "fileCopy". */
	@Override
	protected Integer doInBackground(String... params) {
		Log.d("ffmpeg4android", "Copying " + params[0] + " to " + params[1]);
		try {
			GeneralUtils.copy(new FileInputStream(params[0]), new FileOutputStream(params[1]));
			return 0;
		}
		catch (IOException e) {
			Log.e("ffmpeg4android", "File copy failed: " + e.getMessage());
			return -1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();
		Log.d("ffmpeg4android", "File copy finished: " + result);
	}
}
