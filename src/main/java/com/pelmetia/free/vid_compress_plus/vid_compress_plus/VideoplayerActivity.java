/*
 * Lets the user pick a start and end time within a video and hands them on to a follow-up screen.
 * Two sliders map percentages of the clip length to millisecond positions and seek the paused
 * VideoView there. When a slider is released, its formatted time is written into one of the two
 * text boxes. The Done button uses valid text typed into those boxes and otherwise keeps the
 * slider values. Play runs from the start position while a background task polls the playback
 * position and pauses it at the end position. The activity's pause and destroy callbacks clear a
 * shared flag that ends that polling loop.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoplayerActivity extends Activity {

	private VideoView 	videoView 	= null;
	/**
	 * Start and end of the selected range in milliseconds; both stay -1 until onPrepared sets them
	 * to 0 and the clip length, and slider moves overwrite them afterwards.
	 */
	private int 		startPos 	= -1;
	private int 		endPos 		= -1;
	/**
	 * Clip length in ms; while it is zero or less, onPrepared takes the length from the view and
	 * initialises the range.
	 */
	private int 		_duration 	= -1;
	/**
	 * Read by the polling task on each pass of its loop; false makes the loop exit.
	 */
	private boolean 	_playControlTaskFlag = true;
	/**
	 * Range text in HH:mm:ss.SSS form that Done sends on; set by onPrepared, by the sliders on
	 * release, or by the text boxes when they parse.
	 */
	private String 		startTimeStr = null;
    private String 	endTimeStr = null;
    private EditText 	startEdit;
    private EditText 	endEdit;
    protected String 	inputFilePath;
	protected String 	inputFolder;
	/**
	 * Chooses which screen the Done button opens; see the chain in its click handler.
	 */
	private String 		callerAct = null;
	 /**
	  * Static, so one formatter is shared by every instance of this activity; it formats slider
	  * times and validates typed ones.
	  */
	 static 	DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS"); // for parsing the start/end times

	/**
	 * Reads both text boxes, strips the label that the slider listeners write in front of the
	 * time, and copies a value only after it parses. The start box is handled first, so if only
	 * the end box is invalid, the start value has already been taken while the end keeps its
	 * previous value. The stored text is the stripped input as typed, not reformatted, so it keeps
	 * whatever follows the label, such as the space after the colon.
	 */
	private void getValuesIfPossibleFromTextEdits() throws ParseException {
		// -- set the start text box value
        String startStr = startEdit.getText().toString();
        startStr = startStr.replace("start time:", "");
    	// The result is ignored; the call only serves to throw ParseException when no time can be
    	// parsed from the start of the text.
    	formatter.parse(startStr); // test in order get to exception (bad parsing)
        startTimeStr = startStr;
        
        // -- set the end text box value
        String endStr = endEdit.getText().toString();
        endStr = endStr.replace("end time:", "");
    	formatter.parse(endStr); // test in order get to exception (bad parsing)
        endTimeStr = endStr ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);
		
		videoView = (VideoView) findViewById(R.id.videoView);

		Button playButton = (Button) findViewById(R.id.playButton);
		startEdit = (EditText) findViewById(R.id.startEdit);
        endEdit = (EditText) findViewById(R.id.endEdit);
        
		// Get the file path of the video to work on
        if (getIntent().getExtras()!=null){
	        // Without extras, path, folder and caller all stay null; a null caller sends Done to
	        // SegmentWiz.
	        inputFilePath = getIntent().getExtras().getString("inputFilePath");
	        inputFolder = getIntent().getExtras().getString("inputFolder");
	        Log.d("ffmpeg4android", "inputFilePath: " + inputFilePath);
	        callerAct = getIntent().getExtras().getString("callerAct");
	        Log.d("ffmpeg4android", "callerAct: " + callerAct);
        }

		playButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Log.d("ffmpeg4android", "playButton clicked.");
				// Playback starts from the start slider's position; the task started below stops
				// it at endPos.
				videoView.seekTo(startPos);
				videoView.start();
				// Must be set before the task starts, otherwise a flag left false by onPause would
				// end the new loop on its first pass.
				_playControlTaskFlag = true; // onPause stopped the last task
				new PlayControlTask().execute();
			}
		});
		
		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("ffmpeg4android", "doneButton clicked.");

				// A parse failure is reported but not fatal: the range strings keep the values
				// last set by the sliders or by onPrepared.
				try {
					getValuesIfPossibleFromTextEdits();
				} catch (ParseException pe) {
					Log.w("ffmpeg4android", "Not a valid value in the time text boxes, getting last sliders value.");
                    Toast.makeText(VideoplayerActivity.this, "Not a valid value in the time text boxes, getting last sliders value.", Toast.LENGTH_LONG).show();
				}
				
				Intent segmentIntent = null;
				// Each caller string selects its wizard, e.g. "cut_out" opens CutOutWiz; null or
				// any unlisted value falls through to SegmentWiz.
				if (callerAct != null && callerAct.equals("effects"))
					segmentIntent = new Intent(VideoplayerActivity.this, EffectsWiz.class);
				else if (callerAct != null && callerAct.equals("effects2"))
					segmentIntent = new Intent(VideoplayerActivity.this, EffectsWiz2.class);
				else if (callerAct != null && callerAct.equals("vid_speed"))
					segmentIntent = new Intent(VideoplayerActivity.this, VideoSpeedWiz.class);
				else if (callerAct != null && callerAct.equals("cut_out"))
					segmentIntent = new Intent(VideoplayerActivity.this, CutOutWiz.class);
				else if (callerAct != null && callerAct.equals("rotate_section"))
					segmentIntent = new Intent(VideoplayerActivity.this, RotateSectionWiz.class);
				else
					segmentIntent = new Intent(VideoplayerActivity.this, SegmentWiz.class);
					
				// Every target receives the same four extras, whichever wizard was chosen.
				segmentIntent.putExtra("startTimeStr", startTimeStr); 
				segmentIntent.putExtra("endTimeStr", endTimeStr);
				segmentIntent.putExtra("inputFolder", inputFolder);
				segmentIntent.putExtra("inputFilePath", inputFilePath);
				startActivity(segmentIntent);
				
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				Log.d("ffmpeg4android", "onPrepared called");
				// Initialises only while no positive length is stored, so a known length is kept
				// and a range the user already chose is not reset.
				if (_duration <= 0) {
					_duration = videoView.getDuration();
					Log.d("ffmpeg4android", "!!!!!!onPrepared called,init  duration: " + _duration);
					// Defaults to the whole clip, and the strings are formatted now so Done has
					// values even if neither slider is touched.
					startPos = 0;
					endPos = _duration;
					startTimeStr = formatter.format(DateUtils.getTZCorrectionDate(new Date(startPos))); // the sliders' values until they move
					endTimeStr = formatter.format(DateUtils.getTZCorrectionDate(new Date(endPos)));
					Log.d("ffmpeg4android", "startPos: " + startPos + " endPos: " + endPos);
				}
			}
		});
		
		// set the input stream for the play back
		videoView.setVideoPath(inputFilePath);
		// Read straight after setting the path; onPrepared replaces it only when this value is
		// zero or less.
		_duration = videoView.getDuration();

		videoView.requestFocus();
										
        //focus the start of the movie:
        runOnUiThread(new Runnable() 
        {
		    @Override
		    public void run() 
		    {
				// Shows a paused frame 200 ms in as a preview; onCreate already runs on the UI
				// thread, so runOnUiThread runs this at once.
				videoView.seekTo(200);
				videoView.pause();
		    }
		});
		
		
		// -- Set listeners for the Sliders --
		SeekBar startseekBar = ((SeekBar)findViewById(R.id.seekBarStart));
		// Start slider: dragging seeks the paused video, and releasing it turns the last position
		// into text for the start box.
		startseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				// Find tz offset
                Date startDate=new Date(startPos); // convert from msec to a Date
                Date date = DateUtils.getTZCorrectionDate(startDate);
                startTimeStr = formatter.format(date);
                // The label written here is the one getValuesIfPossibleFromTextEdits strips again.
                startEdit.setText("start time: " + startTimeStr);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Treats progress as a percentage of the clip: progress 25 on an 80000 ms clip
				// gives 25 / 100 * 80000 = 20000 ms, rounded to an int.
				int newPos = Math.round(progress / (float)100 * _duration);
				Log.d("ffmpeg4android", "start position slide (ms): " + newPos);
				videoView.seekTo(newPos);
				startPos = newPos;
				// Pausing after each seek keeps the view still on the chosen frame while dragging.
				videoView.pause();
			}
		});
		
		SeekBar endseekBar = ((SeekBar)findViewById(R.id.seekBarEnd));
		// End slider mirrors the start slider but writes endPos, endTimeStr and the end box.
		endseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{	
				Log.d("ffmpeg4android", "!!!!!!!!!!!!!! endPos, onStopTrackingTouch");
				Date endDate = new Date(endPos); // convert from msec to a Date
				Date date = DateUtils.getTZCorrectionDate(endDate);
				endTimeStr = formatter.format(date);
                endEdit.setText("end time: " + endTimeStr);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				Log.d("ffmpeg4android", " position: " + videoView.getCurrentPosition());
				// Reuses the parameter to hold the millisecond position, computed as for the start
				// slider.
				progress = Math.round(progress / (float)100 * _duration);
				Log.d("ffmpeg4android", "end position slide (ms): " + progress);
				videoView.seekTo(progress);
				endPos = progress;
				videoView.pause();
			}
		});
		
	} // end of onCreate
	
	@Override
	protected void onDestroy()
	{
		Log.d("ffmpeg4android", "VideoplayerActivity onDestroy()");
		// Clearing the flag lets a running polling task leave its loop on its next pass.
		_playControlTaskFlag = false;
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		Log.d("ffmpeg4android", "VideoplayerActivity onPause()");
		// Leaving the screen ends polling; the play button sets the flag again.
		_playControlTaskFlag = false;
		super.onPause();
	}
	
	/**
	 * Background loop that stops playback at the range end. It wakes every 100 ms, reads the
	 * position, and pauses when the position reaches endPos or comes within 200 ms of the clip
	 * end. For example, with a 60000 ms clip and endPos 60000, it stops once the position reaches
	 * 59800. The flag is checked after the end test, so a cleared flag ends the loop about one
	 * interval later.
	 */
	private class PlayControlTask extends AsyncTask<Integer, Integer, String> 
	{
		@Override
		protected String doInBackground(Integer... params)  
		{
			while (true) {
				// An interrupt is swallowed and the loop simply continues.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				Log.d("ffmpeg4android", " position: " + videoView.getCurrentPosition());
				int curPos = videoView.getCurrentPosition();
				if ( curPos >= endPos || curPos >= _duration - 200) {
					Log.d("ffmpeg4android", " found end pos, current pos: " + curPos + " endPos: "+ endPos);
					// The pause is posted to the UI thread because this loop runs on a background
					// thread.
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							videoView.pause();
						}
					});
					break;
				}
				
				if (!_playControlTaskFlag) {
					break;
				}
			}
			// The result string carries nothing; onPostExecute only logs.
			return "";
		}
		
		@Override
		protected void onPreExecute() 
		{

		}
		@Override
		protected void onPostExecute(String result) 
		{
			Log.d("ffmpeg4android", "PlayControlTask ended");
		}
			
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			Log.i("ffmpeg4android", "onCancelled()");
		}
		
	}
}
