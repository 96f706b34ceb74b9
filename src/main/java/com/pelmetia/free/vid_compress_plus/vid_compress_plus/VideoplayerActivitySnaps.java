/*
 * Lets the user pick one time point in a video and passes it on to ExtractPicWizard. A single
 * slider maps a percentage of the clip length to a millisecond position and seeks the paused
 * VideoView there. On release, the slider writes the formatted time into the text box. The Done
 * button takes the text box value when it parses, otherwise the slider value, and sends it with
 * the input path and folder.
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

public class VideoplayerActivitySnaps extends Activity {

	private VideoView 	videoView 	= null;
	/**
	 * Selected position in ms; it stays -1 until onPrepared sets it to 0, and the slider updates
	 * it afterwards.
	 */
	private int 		startPos 	= -1;
	private int 		endPos 		= -1;
	private int 		_duration 	= -1;
	private boolean 	_playControlTaskFlag = true;
	/**
	 * Selected time in HH:mm:ss.SSS form, sent as startTimeStr; set by onPrepared, by the slider
	 * on release, or by the text box when it parses.
	 */
	private String 		startTimeStr = null;
    private EditText 	startEdit;
    protected String 	inputFilePath;
	protected String 	inputFolder;
	 /**
	  * A separate static formatter from the one in VideoplayerActivity, shared by every instance
	  * of this class.
	  */
	 static 	DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS"); // for parsing the selected time

	/**
	 * Strips the label the slider writes, then stores the text only if a time parses from its
	 * start; otherwise the ParseException leaves startTimeStr unchanged. The stored text is the
	 * input as typed after the label, including the space after the colon.
	 */
	private void getValuesIfPossibleFromTextEdits() throws ParseException {
		// -- read the start text box value
        String startStr = startEdit.getText().toString();
        startStr = startStr.replace("selected time:", "");
    	formatter.parse(startStr); // test in order get to exception (bad parsing)
        startTimeStr = startStr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer_snaps);
		
		videoView = (VideoView) findViewById(R.id.videoView);

		startEdit = (EditText) findViewById(R.id.startEdit);
        
		// Get the file path of the video to work on
        if (getIntent().getExtras()!=null){
	        // Without extras, path and folder stay null and are sent on as null.
	        inputFilePath = getIntent().getExtras().getString("inputFilePath");
	        inputFolder = getIntent().getExtras().getString("inputFolder");
	        Log.d("ffmpeg4android", "inputFilePath: " + inputFilePath);
        }

		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("ffmpeg4android", "doneButton clicked.");

				// On bad text, a toast explains that the slider value is used instead.
				try {
					getValuesIfPossibleFromTextEdits();
				} catch (ParseException pe) {
					Log.w("ffmpeg4android", "Not a valid value in the time text boxes, getting last sliders value.");
                    Toast.makeText(VideoplayerActivitySnaps.this, "Not a valid value in the time text boxes, getting last sliders value.", Toast.LENGTH_LONG).show();
				}
				
				Intent extractPicIntent = null;
				extractPicIntent = new Intent(VideoplayerActivitySnaps.this, ExtractPicWizard.class);
					
				// Only the start time is sent; this screen passes no end time to the target.
				extractPicIntent.putExtra("startTimeStr", startTimeStr); 
				extractPicIntent.putExtra("inputFolder", inputFolder);
				extractPicIntent.putExtra("inputFilePath", inputFilePath);
				startActivity(extractPicIntent);
				
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				Log.d("ffmpeg4android", "onPrepared called");
				// Runs only while no positive length is stored, so a chosen time is not reset;
				// startTimeStr is formatted now so Done works before the slider moves.
				if (_duration <= 0) {
					_duration = videoView.getDuration();
					Log.d("ffmpeg4android", "!!!!!!onPrepared called,init  duration: " + _duration);
					startPos = 0;
					endPos = _duration;
					startTimeStr = formatter.format(DateUtils.getTZCorrectionDate(new Date(startPos))); // the sliders' values until they move
					Log.d("ffmpeg4android", "startPos: " + startPos + " endPos: " + endPos);
				}
			}
		});
		
		// set the input stream for the play back
		videoView.setVideoPath(inputFilePath);
		_duration = videoView.getDuration();

		videoView.requestFocus();
										
        //focus the start of the movie:
        runOnUiThread(new Runnable() 
        {
		    @Override
		    public void run() 
		    {
				// Preview frame 200 ms in, paused; this runs at once because onCreate is already
				// on the UI thread.
				videoView.seekTo(200);
				videoView.pause();
		    }
		});
		
		
		// -- Set listener for the Slider --
		SeekBar startseekBar = ((SeekBar)findViewById(R.id.seekBarStart));
		startseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				
				Log.d("ffmpeg4android", "!!!!!!!!!!!!!! startPos, onStopTrackingTouch");
				Log.d("ffmpeg4android", "!!!startPos: " + startPos);
				// The position comes from startPos as last set by onProgressChanged.
				Date startDate=new Date(startPos); // convert from msec to a Date
				// Find tz offset
				Date date = DateUtils.getTZCorrectionDate(startDate);
                startTimeStr = formatter.format(date);
                // This label is the prefix that getValuesIfPossibleFromTextEdits removes.
                startEdit.setText("selected time: " + startTimeStr);
 
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Progress is a percentage of the clip: 50 on a 30000 ms clip gives 15000 ms.
				int newPos = Math.round(progress / (float)100 * _duration);
				Log.d("ffmpeg4android", "start position slide (ms): " + newPos);
				videoView.seekTo(newPos);
				startPos = newPos;
				// Pausing after the seek keeps the chosen frame on screen while dragging.
				videoView.pause();
			}
		});

	} // end of onCreate
	
	@Override
	protected void onDestroy()
	{
		_playControlTaskFlag = false;
		super.onDestroy();
	}
	
	private class PlayControlTask extends AsyncTask<Integer, Integer, String> 
	{
		@Override
		protected String doInBackground(Integer... params)  
		{
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				Log.d("ffmpeg4android", " position: " + videoView.getCurrentPosition());
				int curPos = videoView.getCurrentPosition();
				if ( curPos >= endPos || curPos >= _duration - 200) {
					Log.d("ffmpeg4android", " found end pos, current pos: " + curPos + " endPos: "+ endPos);
					videoView.pause();
					break;
				}
				
				if (!_playControlTaskFlag) {
					break;
				}
			}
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
