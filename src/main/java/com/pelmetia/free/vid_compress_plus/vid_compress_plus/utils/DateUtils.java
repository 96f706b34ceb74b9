package com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Shifts a Date made from a time in msec by the local time zone offset,
	 * so formatting it with the local time zone shows the time itself (e.g. 00:01:05.200).
	 */
	public static Date getTZCorrectionDate(Date date) {
		int offset = TimeZone.getDefault().getOffset(date.getTime());
		return new Date(date.getTime() - offset);
	}

	/** Parses HH:mm:ss or HH:mm:ss.SSS into msec */
	private static long getTimeInMillis(String timeStr) throws ParseException {
		timeStr = timeStr.trim();
		SimpleDateFormat formatter = new SimpleDateFormat(timeStr.contains(".") ? "HH:mm:ss.SSS" : "HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.parse(timeStr).getTime();
	}

	/** @return the time (HH:mm:ss or HH:mm:ss.SSS) in whole seconds */
	public static long getTimeInSecs(String timeStr) throws ParseException {
		return getTimeInMillis(timeStr) / 1000;
	}

	/** @return the duration between the start and end times as HH:mm:ss.SSS (for ffmpeg -t) */
	public static String startEnd2Duration(String startTimeStr, String endTimeStr) throws ParseException {
		long duration = getTimeInMillis(endTimeStr) - getTimeInMillis(startTimeStr);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String durationStr = formatter.format(new Date(duration));
		Log.d("ffmpeg4android", "duration: " + durationStr);
		return durationStr;
	}
}
