/*
 * Plays the sound file named in the intent extras. The user picks start and end times either with
 * two sliders, whose 0–100 progress maps to a share of the duration, or by typing into the time
 * fields. A waveform is shown when the platform Visualizer can attach. Play seeks to the start,
 * and a background task polls the position every 100 ms and pauses at the end. Done re-reads the
 * typed times, preferring them over the slider values, and starts AudioSegmentWiz with both time
 * strings plus the input path and folder.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Audio twin of VideoplayerActivity: picks start and end times of a sound file for AudioSegmentWiz.
 */
public class SoundplayerActivity extends Activity {

	/**
	 * Stays null when the file cannot be opened; the play button and the sliders check for that.
	 */
	private MediaPlayer 	mediaPlayer = null;
	private Visualizer 		visualizer = null;
	private VisualizerView 	visualizerView;
	/**
	 * Positions are in milliseconds; endPos and _duration stay -1 until prepare reports the
	 * length.
	 */
	private int 		startPos 	= 0;
	private int 		endPos 		= -1;
	private int 		_duration 	= -1;
	/**
	 * Volatile because the UI thread writes it while the polling task reads it.
	 */
	private volatile boolean 	_playControlTaskFlag = true;
	/**
	 * Set by slider release or by Done; a time that neither touched is sent as null, except the
	 * end, which onCreate fills.
	 */
	private String 		startTimeStr = null;
	private String 		endTimeStr = null;
	private EditText 	startEdit;
	private EditText 	endEdit;
	protected String 	inputFilePath;
	protected String 	inputFolder;
	/**
	 * Uses the default time zone, which is why formatPos shifts dates by the local offset.
	 */
	static 	DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS"); // for parsing the start/end times

	/**
	 * Only the label is stripped, so the space after it is kept, e.g. " 00:00:01.000". If the
	 * start fails to parse, the end is left untouched; if only the end fails, the start is already
	 * stored.
	 */
	private void getValuesIfPossibleFromTextEdits() throws ParseException {
		String startStr = startEdit.getText().toString().replace("start time:", "");
		formatter.parse(startStr); // test in order get to exception (bad parsing)
		startTimeStr = startStr;

		String endStr = endEdit.getText().toString().replace("end time:", "");
		formatter.parse(endStr); // test in order get to exception (bad parsing)
		endTimeStr = endStr;
	}

	/**
	 * Turns milliseconds into a time of day for the local-zone formatter; e.g. 3000 gives
	 * 00:00:03.000.
	 */
	private String formatPos(int pos) {
		return formatter.format(DateUtils.getTZCorrectionDate(new Date(pos)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soundplayer);

		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);

		// VisualizerView has no (Context, AttributeSet) constructor, so it is added here, not in the layout
		visualizerView = new VisualizerView(this);
		((LinearLayout) findViewById(R.id.visualizerLayout)).addView(visualizerView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Without extras the path stays null, so setDataSource fails into the catch below.
		if (getIntent().getExtras() != null) {
			inputFilePath = getIntent().getExtras().getString("inputFilePath");
			inputFolder = getIntent().getExtras().getString("inputFolder");
			Log.d("ffmpeg4android", "inputFilePath: " + inputFilePath);
		}

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(inputFilePath);
			mediaPlayer.prepare();
			_duration = mediaPlayer.getDuration();
			// By default the end is the whole file, shown straight away in the end field.
			endPos = _duration;
			endTimeStr = formatPos(endPos);
			endEdit.setText("end time: " + endTimeStr);
			Log.d("ffmpeg4android", "duration: " + _duration);
		} catch (Exception e) {
			Log.e("ffmpeg4android", "failed to open: " + inputFilePath + " " + e.getMessage());
			Toast.makeText(this, "Failed to open: " + inputFilePath, Toast.LENGTH_LONG).show();
			mediaPlayer = null;
		}

		// the wave form display needs the audiofx Visualizer, which some hosts lack
		if (mediaPlayer != null) {
			try {
				// Attached to this player's audio session, and built with the largest capture size
				// from the supported range.
				visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
						visualizerView.updateVisualizer(bytes);
					}
					public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
					}
				}, Visualizer.getMaxCaptureRate() / 2, true, false);
				visualizer.setEnabled(true);
			} catch (Throwable t) {
				Log.w("ffmpeg4android", "Visualizer not available: " + t.getMessage());
				visualizer = null;
			}
		}

		Button playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "playButton clicked.");
				if (mediaPlayer == null)
					return;
				// Each click plays from the chosen start and launches a new polling task, with the
				// flag reset so that the task keeps running.
				mediaPlayer.seekTo(startPos);
				mediaPlayer.start();
				_playControlTaskFlag = true;
				new PlayControlTask().execute();
			}
		});

		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "doneButton clicked.");
				try {
					// On a parse error the strings from the last slider release are kept.
					getValuesIfPossibleFromTextEdits();
				} catch (ParseException pe) {
					Log.w("ffmpeg4android", "Not a valid value in the time text boxes, getting last sliders value.");
					Toast.makeText(SoundplayerActivity.this, "Not a valid value in the time text boxes, getting last sliders value.", Toast.LENGTH_LONG).show();
				}
				Intent segmentIntent = new Intent(SoundplayerActivity.this, AudioSegmentWiz.class);
				segmentIntent.putExtra("startTimeStr", startTimeStr);
				segmentIntent.putExtra("endTimeStr", endTimeStr);
				segmentIntent.putExtra("inputFolder", inputFolder);
				segmentIntent.putExtra("inputFilePath", inputFilePath);
				startActivity(segmentIntent);
			}
		});

		// -- Set listeners for the Sliders --
		((SeekBar) findViewById(R.id.seekBarStart)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// The text field is updated only when the slider is released, not on every move.
				startTimeStr = formatPos(startPos);
				startEdit.setText("start time: " + startTimeStr);
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Scales progress out of 100; e.g. progress 50 of a 3000 ms file gives 1500 ms,
				// and the player seeks there.
				startPos = Math.round(progress / (float)100 * _duration);
				Log.d("ffmpeg4android", "start position slide (ms): " + startPos);
				if (mediaPlayer != null)
					mediaPlayer.seekTo(startPos);
			}
		});

		((SeekBar) findViewById(R.id.seekBarEnd)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				endTimeStr = formatPos(endPos);
				endEdit.setText("end time: " + endTimeStr);
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// E.g. progress 50 on 3000 ms gives 1500, shown as 00:00:01.500 on release.
				endPos = Math.round(progress / (float)100 * _duration);
				Log.d("ffmpeg4android", "end position slide (ms): " + endPos);
				if (mediaPlayer != null)
					mediaPlayer.seekTo(endPos);
			}
		});
	} // end of onCreate

	@Override
	protected void onPause() {
		Log.d("ffmpeg4android", "SoundplayerActivity onPause()");
		// The polling loop sees this flag at its next 100 ms wake and ends.
		_playControlTaskFlag = false;
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("ffmpeg4android", "SoundplayerActivity onDestroy()");
		_playControlTaskFlag = false;
		// The Visualizer is released before the player whose session it listens to.
		if (visualizer != null)
			visualizer.release();
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	private class PlayControlTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			// Polls every 100 ms, so the pause can land up to about 100 ms after endPos.
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (!_playControlTaskFlag || mediaPlayer == null) {
					break;
				}
				int curPos = mediaPlayer.getCurrentPosition();
				// Also stops 200 ms before the end of the file; e.g. at 3000 ms it stops once the
				// position reaches 2800.
				if (curPos >= endPos || curPos >= _duration - 200) {
					Log.d("ffmpeg4android", " found end pos, current pos: " + curPos + " endPos: " + endPos);
					mediaPlayer.pause();
					break;
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("ffmpeg4android", "PlayControlTask ended");
		}
	}
}
