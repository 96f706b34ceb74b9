package com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.Prefs;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/** Appends a line of text to the file, creating it if needed */
	public static void appendToFile(String filePath, String text) {
		try {
			FileWriter writer = new FileWriter(filePath, true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			Log.w("ffmpeg4android", "appendToFile failed: " + filePath + " " + e.getMessage());
		}
	}

	/** @return true if the demo folder holds fewer .acv curve files than the app ships */
	public static boolean checkIfCurveFilesCopyNeeded(String demoVideoFolder) {
		File[] files = new File(demoVideoFolder).listFiles();
		int count = 0;
		if (files != null) {
			for (File file : files) {
				if (file.getName().matches(Prefs.SELECTOR_CURVES_STR))
					count++;
			}
		}
		Log.d("ffmpeg4android", "curve files found: " + count + " in: " + demoVideoFolder);
		return count < Prefs.NUMBER_OF_CURVE_FILES;
	}

	public static boolean checkIfFileExistAndNotEmpty(String filePath) {
		File file = new File(filePath);
		return file.exists() && file.length() > 0;
	}

	/** @return the file size in bytes, 0 if the file does not exist */
	public static long checkIfFileExistAndNotEmptyReturnSize(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			Log.w("ffmpeg4android", "file not found: " + filePath);
			return 0;
		}
		return file.length();
	}

	/** Copies an asset file to the given path */
	public static void copyAssetToFile(Context context, String assetName, String destPath) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		OutputStream out = new FileOutputStream(destPath);
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		Log.d("ffmpeg4android", "asset copied: " + assetName + " to: " + destPath);
	}

	/** Copies the demo video and audio from the assets into the demo folder when they are not there yet */
	public static void copyDemosFromAssetsToSDIfNeeded(Context context, String demoVideoFolder) {
		File folder = new File(demoVideoFolder);
		if (!folder.exists()) {
			folder.mkdirs();
			Log.d("ffmpeg4android", "demo folder created: " + demoVideoFolder);
		}
		String[] names = { context.getString(R.string.input_file_name_edit),
				context.getString(R.string.input_file_name_audio_edit) };
		for (String name : names) {
			File dest = new File(folder, name);
			if (dest.exists()) 
				continue;
			try {
				copyAssetToFile(context, name, dest.getAbsolutePath());
			} catch (IOException e) {
				Log.e("ffmpeg4android", "demo file copy failed: " + name + " " + e.getMessage());
			}
		}
	}

	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			boolean deleted = file.delete();
			Log.d("ffmpeg4android", "deleteFile: " + filePath + " deleted: " + deleted);
		}
	}

	/** @param type 1: the extension without the dot, otherwise with the dot */
	public static String getExtentionFromFilePath(String filePath, int type) {
		int dot = filePath.lastIndexOf(".");
		if (dot < 0) 
			return "";
		return (type == 1) ? filePath.substring(dot + 1) : filePath.substring(dot);
	}

	public static String getFileNameFromFilePath(String filePath) {
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}

	/** @return 0 - video, 1 - audio, 2 - pic, 3 - unknown */
	public static int getFileTypeFromFile(String filePath) {
		return Prefs.getFileTypeFromFilePath(filePath);
	}

	/** @return the folder of the file, with its trailing / */
	public static String getInputFolderFromFilePath(String filePath) {
		return filePath.substring(0, filePath.lastIndexOf("/") + 1);
	}

	/** e.g. (/sdcard/a.mp4, _rotated) gives /sdcard/a_rotated.mp4 */
	public static String getNewPathNameAddedBeforeLastDot(String filePath, String addition) {
		int dot = filePath.lastIndexOf(".");
		if (dot <= filePath.lastIndexOf("/")) 
			return filePath + addition;
		return filePath.substring(0, dot) + addition + filePath.substring(dot);
	}

	/** @return the new MediaStore content uri, null when the media store refuses the file path (Android 10 and above) */
	public static Uri insertToMediaStore(ContentResolver resolver, Uri contentUri, ContentValues values) {
		try {
			return resolver.insert(contentUri, values);
		} catch (IllegalArgumentException e) {
			Log.w("ffmpeg4android", "media store insert failed: " + e.getMessage());
			return null;
		}
	}

	/** @return the MediaStore content uri string of the video file, null if not found */
	public static String getVideoContentUriFromFilePath(Context context, String filePath) {
		String uriStr = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + " = ?",
				new String[] { filePath }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				uriStr = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)).toString();
			}
			cursor.close();
		}
		Log.d("ffmpeg4android", "video content uri: " + uriStr + " for: " + filePath);
		return uriStr;
	}

	public static boolean isFileContainSpaces(String filePath) {
		return filePath.contains(" ");
	}

	public static boolean isValidAudioExtension(String filePath) {
		return filePath.matches(Prefs.SELECTOR_SOUND_STR);
	}

	public static boolean isValidMp4Extension(String filePath) {
		return filePath.toLowerCase().endsWith(".mp4");
	}

	public static boolean isValidPicExtension(String filePath) {
		return Prefs.getFileTypeFromFilePath(filePath) == Prefs.FILE_TYPE_PIC;
	}

	public static boolean isValidVideoExtension(String filePath) {
		return filePath.matches(Prefs.SELECTOR_VID_STR);
	}
}
