// Stand-in for the ffmpeg4android library's ProgressCalculator: reads ffmpeg's log to work out the progress.
package com.netcompss.ffmpeg4android;

import android.util.Log;

import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

	private File logFile;
	// the log as it was when this run's wait began: a log of the previous run, not yet deleted
	private long oldLength;
	private long oldModified;
	private long waitStart;

	public ProgressCalculator(String vkLogPath) {
		logFile = new File(vkLogPath);
		initCalcParamsForNextInter();
	}

	public void initCalcParamsForNextInter() {
		oldLength = logFile.length();
		oldModified = logFile.lastModified();
		waitStart = System.currentTimeMillis();
	}

	/** 0..99 while ffmpeg runs, 100 once LoadJNI wrote the exit code. */
	public int calcProgress() {
		// the worker deletes the old log right after it starts; if the log has stayed the same
		// for 3 s, it is the log of this run, which ended before this calculator was made
		if (logFile.length() == oldLength && logFile.lastModified() == oldModified
				&& System.currentTimeMillis() - waitStart < 3000) {
			return 0;
		}
		String log;
		try {
			FileInputStream in = new FileInputStream(logFile);
			byte[] buf = new byte[(int) logFile.length()];
			int n = in.read(buf);
			in.close();
			log = new String(buf, 0, Math.max(n, 0));
		}
		catch (IOException e) {
			return 0;
		}
		if (log.contains(LoadJNI.RC_LINE_PREFIX)) {
			return 100;
		}
		Matcher d = DURATION.matcher(log);
		if (!d.find()) {
			return 0;
		}
		double duration = seconds(d);
		double time = 0;
		Matcher t = TIME.matcher(log);
		while (t.find()) {
			time = seconds(t);
		}
		if (duration <= 0) {
			return 0;
		}
		int progress = (int) (time * 100 / duration);
		Log.d("ffmpeg4android", "progress: " + progress);
		return Math.min(Math.max(progress, 0), 99);
	}

	private static double seconds(Matcher m) {
		return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
	}
}
