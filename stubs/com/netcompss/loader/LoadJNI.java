// Stand-in for the ffmpeg4android library's LoadJNI: runs Debian's ffmpeg executable.
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoadJNI {

	/** Start of the last line of vk.log, followed by ffmpeg's exit code. */
	public static final String RC_LINE_PREFIX = "LoadJNI exit code: ";

	private static volatile Process process;

	public void run(String[] args, String workFolder, Context ctx) throws IOException, InterruptedException {
		File log = new File(workFolder, "vk.log");
		log.getParentFile().mkdirs();
		List<String> cmd = new ArrayList<String>();
		cmd.add("ffmpeg");
		// The stub always adds overwrite and no-stdin options, which the library's native run
		// leaves to the command itself.
		cmd.add("-y");
		cmd.add("-nostdin");
		for (int i = 1; i < args.length; i++) {
			cmd.add(args[i]);
		}
		Log.i("ffmpeg4android", "Running: " + cmd);
		int rc = -1;
		try {
			process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			rc = process.waitFor();
		}
		finally {
			process = null;
			FileWriter w = new FileWriter(log, true);
			w.write("\n" + RC_LINE_PREFIX + rc + "\n");
			w.close();
			Log.i("ffmpeg4android", "ffmpeg exit code: " + rc);
		}
	}

	public void fExit(Context ctx) {
		Process p = process;
		if (p != null) {
			Log.i("ffmpeg4android", "Stopping ffmpeg");
			p.destroy();
		}
	}
}
