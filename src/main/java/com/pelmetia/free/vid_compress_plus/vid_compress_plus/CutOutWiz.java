/*
 * Removes one time range from a video: ffmpeg's filter_complex keeps the part before the start
 * time and the part after the end time, joins them, and writes an mpeg4 .mp4. onCreate wires the
 * buttons and spinners, and the spinner listeners store the chosen bitrate and audio mode in
 * fields. buildCommand reads those fields and the text boxes, checks them, and returns the ffmpeg
 * arguments, or null after showing dialog 100. The convert button passes the array to
 * runTranscodingBase, and the time buttons open VideoplayerActivity, whose times onResume copies
 * back into the edits.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.DateUtils;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * FFmpeg cutter, concat wizard - 2 cuts
 */
public class CutOutWiz extends BaseWizard {
	
	private String compressType = null;


	/**
	 * Width and height as text such as 176x144, read only by calcAspectFromRes; while it is null
	 * that method leaves _aspect as it is.
	 */
	private String _resolution = null;
	private String _fps = null;
	private String _aspect = null;
	/**
	 * Label of the selected bitrate spinner item. buildCommand calls equals on it and matches it
	 * by prefix, so the spinner must have reported a selection before convert is pressed.
	 */
	private String _bitrate = null;
	private String _videoSpeed = null;
	/**
	 * Text of the manual bitrate box, captured by buildCommand only when the MANUAL item is
	 * chosen, then sent with a "k" suffix.
	 */
	private String _bitrateManual = null;
	private String _videoSpeedManual = null;
	/**
	 * Label of the selected audio spinner item. buildCommand compares it exactly with "No Audio"
	 * and "Re-encode", and any other label keeps the audio path with no audio flags.
	 */
	private String _audioEnc = null;
	private static boolean _isTimeSel = false;
	private Spinner bitrateSpinner;
	private Spinner videoSpeedSpinner;
	private Spinner audioEncSpinner;



	/**
	 * Splits _resolution at "x" and matches width/height against narrow ratio bands. For example,
	 * 1280x720 gives 1.777…, inside (1.77, 1.78), so 16:9; 640x480 gives 1.333…, inside (1.33,
	 * 1.34), so 4:3. Non-numeric parts make Integer.parseInt throw NumberFormatException.
	 */
	private void calcAspectFromRes(){
		if (_resolution != null) {
			// resolution is smt like: 176x144
			String arr[] = _resolution.split("x");
			if (arr != null && arr.length > 1) {
				float w = Integer.parseInt(arr[0]);
				float h = Integer.parseInt(arr[1]);
				float aspectRatio = w/h;
 				Log.d("ffmpeg4android", "aspect float: " + aspectRatio);
				
				// 16:9 = 1.78
 				if (aspectRatio > 1.77 && aspectRatio < 1.78) {
 					_aspect = "16:9";
 				}
 				// 9:16 = 0.56
 				else if (aspectRatio > 0.55 && aspectRatio < 0.57) {
 					_aspect = "9:16";
 				}
 				// 3:4 = 0.75
 				else if (aspectRatio > 0.74 && aspectRatio < 0.76) {
 					_aspect = "3:4";
 				}
 				// 4:3 = 1.33
 				else if (aspectRatio > 1.33 && aspectRatio < 1.34) {
 					_aspect = "4:3";
 				}
 				// 14:9 = 1.55
 				 else if (aspectRatio > 1.54 && aspectRatio < 1.56) {
 					_aspect = "14:9";
 				}
 				// 9:14 = 0.64
 				else if (aspectRatio > 0.63 && aspectRatio < 0.65) {
 					_aspect = "9:14";
 				}
 				
 				else {
 					Log.w("ffmpeg4android", "Aspect unknown, setting default");
 					_aspect = "16:9";
 				}
 				
 				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_prefs = new Prefs();
		_prefs.setContext(this);
		// The static flag is shared across activities, so while a transcode is running this wizard
		// shows a toast and finishes without building its layout.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			setContentView(R.layout.cut_out_wiz);		 
			
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			Button startTimeButton = (Button)findViewById(R.id.curves_select_button_start_time);
			startTimeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					callPrevAct();
				}
			});
			
			Button endTimeButton = (Button)findViewById(R.id.curves_select_button_duration_time);
			endTimeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					callPrevAct();
				}
			});
			
			((TextView) findViewById(R.id.output_folder_view_comps)).setText(_prefs.getOutFolder());
			((TextView) findViewById(R.id.working_folder_view_reen)).setText(demoVideoFolder);
			// A folder already held in inputFolder, such as one set by an earlier pick, is kept;
			// only a null one takes the demo folder.
			if (inputFolder == null) {
				inputFolder = demoVideoFolder;
				Log.d("ffmpeg4android", "Setting input folder from default");
			}
			else
				Log.d("ffmpeg4android", "OnCreate Setting input folder: " + inputFolder);
			
			inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
	
			// Select button
			selectButton = (Button) findViewById(R.id.select_button_compress);
			selectButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View view) {
	
					Log.d("ffmpeg4android", "==============================Select button is clicked");
					boolean isAndroidPicker = Prefs.isAndroidSelector(CutOutWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
					if (isAndroidPicker) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri mydir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(mydir, "video/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					}
					else {
					
						Intent intent = new Intent(CutOutWiz.this, FileChooserActivity.class);
						String pickPath = Prefs.getLastPickPath(CutOutWiz.this);
						if (pickPath == null)
							pickPath = inputFolder;
						Log.d("ffmpeg4android", "pickPath: " + pickPath);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
						// (?si) makes the match case-insensitive, so clip.MP4 passes as well as
						// clip.mp4, and the $ anchor tests only the final extension.
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
						
						startActivityForResult(intent, PICK_REQUEST_CODE);
					}
				}
			});
			  
			Button selectOutFolderButton = (Button) findViewById(R.id.select_button_output_folder);
			selectOutFolderButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View view) {
	
					Log.d("ffmpeg4android", "Select output folder button is clicked");
					Intent intent = new Intent(CutOutWiz.this, FileChooserActivity.class);
					String pickPath = sdcardRootPath;
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
					// Sets the static flag before launching, because this folder pick uses the
					// same PICK_REQUEST_CODE as the file pick.
					Prefs.isFolderSelection = true;
					startActivityForResult(intent, PICK_REQUEST_CODE);

				}
			});
	
	
			// Convert button
			convertButton = (Button) findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View view) {
	
					// buildCommand returns null after showing its own error dialog, so the button
					// stays enabled for a retry; it is disabled only when transcoding really
					// starts.
					commandStringArr = buildCommand();
					if(commandStringArr == null) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					}
					else {
						convertButton.setEnabled(false);
						runTranscodingBase();
						
					}
				}
			});
	
			// Play button
			playButton = (Button) findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View view) {
	
					// The path is built by plain concatenation of the output folder and the
					// outputFile name last set by buildCommand.
					String outputFileURL = _prefs.getOutFolder()+ outputFile;
					Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);
					
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED,System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					Uri uri = FileUtils.insertToMediaStore(getContentResolver(), 
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content); 
					Log.d("ffmpeg4android", "content uri: " + uri);
					
					// usually reported cases where uri is null - is in 4.3 (17) - bug
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String uriFixViaFilePath = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (uriFixViaFilePath != null) {
							uri = Uri.parse(uriFixViaFilePath);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					
					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					if (uri == null || isKitkatOrAbove) { 
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
						// 4.3 bug
						uri = Uri.parse("file://" + outputFileURL);
						Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
					}
					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);
				}
			});
			playButton.setEnabled(false);
	
			// Share button
			shareButton = (Button) findViewById(R.id.share_button_comp);
			shareButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View view) {
	
					Log.d("ffmpeg4android", "Share button is clicked");
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED,System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
	 
					Uri uri = FileUtils.insertToMediaStore(getContentResolver(), 
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android", "content uri: " + uri);
					
					// usually reported cases where uri is null - is in 4.3 (17) - bug
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String uriFixViaFilePath = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (uriFixViaFilePath != null) {
							uri = Uri.parse(uriFixViaFilePath);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					if (uri == null) {
						// 4.3 bug
						Log.w("ffmpeg4android","ContentResolver returned null, 4.3 bug, trying to recover...");
						// revert to previous method in case still relevant
						uri = Uri.parse("file://" + outputFileURL);
					}
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, "Share using"));
				}
			});
			shareButton.setEnabled(false);
			
			// AUDIO ENC spinner
			audioEncSpinner = (Spinner)findViewById(R.id.audio_encoding_spinner);
			
			// Both spinners are filled from string-array resources, and their item labels are the
			// very strings that buildCommand matches.
			ArrayAdapter<CharSequence> audioEncSpinnerAdapter = ArrayAdapter.createFromResource(
					this, R.array.audio_encoding_spinner_video_speed, android.R.layout.simple_spinner_item);
			audioEncSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioEncSpinner.setAdapter(audioEncSpinnerAdapter);
			audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
			
			// BITRATE spinner
			bitrateSpinner = (Spinner)findViewById(R.id.bitrate_spinner_comp);
			
			ArrayAdapter<CharSequence> bitrateSpinnerAdapter = ArrayAdapter.createFromResource(
					this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
			bitrateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bitrateSpinner.setAdapter(bitrateSpinnerAdapter);
			bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
			

			if (inputFolder != null)
				((TextView) findViewById(R.id.working_folder_view_reen)).setText(inputFolder);
		}
	}
	
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// An spinnerItem was selected. You can retrieve the selected item using
			// parent.getItemAtPosition(pos)
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText bitrateManaualEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
			TextView bitrateManualView = (TextView)findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			// The manual edit and its label appear only for items whose label starts with MANUAL;
			// the other items hide them with GONE so they take no layout space.
			if (_bitrate.startsWith("MANUAL")) {

				bitrateManaualEdit.setVisibility(View.VISIBLE);
				bitrateManualView.setVisibility(View.VISIBLE);
			}
			else {
				bitrateManaualEdit.setVisibility(View.GONE);
				bitrateManualView.setVisibility(View.GONE);
				
			}
			// Re-derives _aspect on each bitrate change, which does nothing while _resolution is
			// null.
			calcAspectFromRes();
			
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	/**
	 * Stores the speed label and shows the manual speed box only for labels starting with MANUAL.
	 */
	public class VideoSpeedSpinListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// An spinnerItem was selected. You can retrieve the selected item using
			// parent.getItemAtPosition(pos)
			_videoSpeed = parent.getItemAtPosition(pos).toString();
			EditText videoSpeedManualEdit = (EditText)findViewById(R.id.video_speed_manual_edit);
			if (_videoSpeed.startsWith("MANUAL")) {
				videoSpeedManualEdit.setVisibility(View.VISIBLE);
				Log.d("ffmpeg4android", "_videoSpeedManual: " + _videoSpeedManual);
			}
			else
				videoSpeedManualEdit.setVisibility(View.GONE);
			Log.d("ffmpeg4android", "_videoSpeed: " + _videoSpeed);
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	
	
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/**
	 * Only logs its call; in this wizard transcoding is started from the convert button through
	 * runTranscodingBase.
	 */
	public void invokeService() {
		Log.i("ffmpeg4android", "invokeService empty called");
	}
	
	/**
	 * Checks run in this order: manual bitrate, input file size, input extension, output equal to
	 * input, output extension. The first failure sets the message, recreates dialog 100 so the new
	 * text appears, and returns null; the partly built list is then discarded.
	 */
	private String[] buildCommand() {
	
		// An exact equals is used here, so only the item labelled exactly MANUAL has its typed
		// value checked.
		if (_bitrate.equals("MANUAL")) {
			boolean isManualBitrateOk = true;
			EditText bitrateManaualEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateManaualEdit.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
			try {
				long bitrate = Long.parseLong(_bitrateManual);
				// Values below 5 are rejected, and so is text that is not a whole number. For
				// example, "3" and "abc" show the error, while "800" later becomes -b 800k.
				if (bitrate < 5) {
					isManualBitrateOk=false;
				}
			} catch (NumberFormatException e) {
				isManualBitrateOk=false;
			} 
			if (!isManualBitrateOk) {
				setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message), _bitrateManual));
				removeDialog(100);
				showDialog(100);
				return null;
			}
		}
		
		// The arguments are built in ffmpeg order: input options, filter and maps, bitrate, audio
		// flags, codec, and finally the output path as the last argument.
		ArrayList<String> commandList = new ArrayList<String>();
				
		commandList.add("ffmpeg");
		commandList.add("-y"); // overwrite 
		commandList.add("-i");
		
		inputFolder = ((TextView) findViewById(R.id.working_folder_view_reen)).getText().toString();
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		commandList.add(inputFolder + inputFileNameEdit.getText().toString());
		commandList.add("-strict"); // allow experimental codecs
		commandList.add("experimental");
		
		EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
		EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
		
		
		// Defaults of 1 and 2 cut out one second if the time text cannot be parsed.
		long startTime = 1;
		long endTime = 2;
		String startTimeStr = startTimeEdit.getText().toString().trim();
		String endTimeStr = endTimeEdit.getText().toString().trim();
		
		try {
			startTime = DateUtils.getTimeInSecs(startTimeStr);
			// A start of 0 is raised to 1 so the first trim, 0 to start, is never empty.
			if (startTime == 0) {
				Log.w("ffmpeg4android", "start time is 0, fixing to 1 to avoid crash");
				startTime = 1;
			}
			endTime = DateUtils.getTimeInSecs(endTimeStr);
			
			// Equal times would remove nothing, so the end moves one second later. For example,
			// start 3 and end 3 become 3 and 4, which removes one second.
			if (startTime == endTime) {
				Log.w("ffmpeg4android", "start time = end time, fixing by adding 1 to endtime");
				endTime= endTime+1;
			}
		} catch (ParseException e) {
			Log.e("ffmpeg4android", "failed to get start/end from: " + startTimeStr + " " + endTimeStr + " using default");
			startTime = 1; // both times take their defaults, not a reversed range
		}
		
		// The audio mode decides the filter graph. "No Audio" builds a video-only graph, matching
		// the -an added later, while the other modes also trim and join the audio.
		if (_audioEnc.equals("No Audio")) {
			buildComplexFilterNoAudio(commandList, startTime, endTime);
		}
		else {
			Log.d("ffmpeg4android", "buildComplexFilter");
			buildComplexFilter(commandList, startTime, endTime);
			
		}
		
		String fullInputPath= inputFolder + inputFileNameEdit.getText().toString();
		// A file under 100 bytes is treated the same as a missing one. The size is kept in the
		// static Prefs.inputFileSize for later use.
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(fullInputPath);
		if (inputFileSize < 100)
		{
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), fullInputPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		Prefs.inputFileSize = inputFileSize; 
		
		if(!FileUtils.isValidVideoExtension(fullInputPath)){
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), fullInputPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// Each bitrate item maps by label prefix to a fixed -b value; an unknown label gets 2097k,
		// the same as DEFAULT.
		if (_bitrate.startsWith("DEFAULT")) {
			commandList.add("-b");
			commandList.add("2097k");
		}
		else if (_bitrate.startsWith("LOW")) {
			commandList.add("-b");
			commandList.add("15496k");
		}
		else if (_bitrate.startsWith("HIGH")) {
			commandList.add("-b");
			commandList.add("150k");
		}
		else if (_bitrate.startsWith("MANUAL")) {
			commandList.add("-b");
			commandList.add(_bitrateManual + "k");
		}
		else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			commandList.add("-b");
			commandList.add("2097k");
		}
		
		
		// Re-encode sets 48000 audio bitrate, 2 channels and a 22050 Hz sample rate. In the other
		// full-audio mode no flags are added, so ffmpeg's own defaults apply to the filtered
		// [outa] stream.
		if (_audioEnc.equals("Re-encode")) {
			commandList.add("-ab");
			commandList.add("48000");
			commandList.add("-ac");
			commandList.add("2");
			commandList.add("-ar");
			commandList.add("22050");
		}
		else if (_audioEnc.equals("No Audio")) {
			commandList.add("-an");
		}
		else {
			Log.i("ffmpeg4android", "keep original audio: no audio flags");
		}

		
		commandList.add("-vcodec");
		commandList.add("mpeg4");

		// outputFile is stored in the field here, which is why play and share later open the file
		// from the last built command.
		outputFile = ((EditText) findViewById(R.id.output_file_name_edit_reen)).getText().toString();
		commandList.add(_prefs.getOutFolder() + outputFile);
		
		// check that output and input are not the same
		String outputFileWithFullPath = _prefs.getOutFolder() + outputFile;
		// Compares the full strings, so the same file reached by two different path spellings is
		// not caught.
		if (fullInputPath.equals(outputFileWithFullPath)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// Check output file extension
		if(!FileUtils.isValidMp4Extension(outputFileWithFullPath)){
			setFileErrorMessage(String.format(getString(R.string.file_video_mp4_error_message), outputFileWithFullPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		
		return commandList.toArray(new String[commandList.size()]);
	}
	
	
	
	
	/**
	 * Keeps video and audio from 0 to startTime and from endTime to the end, resetting the second
	 * part's timestamps to zero before concat. For example, start 5 and end 10 on a 30-second clip
	 * give 0–5 plus 10–30, a 25-second output.
	 */
	private void buildComplexFilter (ArrayList<String> commandList, long startTime, long endTime) {
		/*
		 ffmpeg -y  -i input.mp4 
-filter_complex 
"[0:v]trim=0:5[v1];[0:a]atrim=0:5[a1];
[0:v]trim=start=10[v3];[0:a]atrim=start=10[a3];
[v1][v3]concat=n=2:v=1:a=0[outv];[a1][a3]concat=n=2:v=0:a=1[outa]"
  -map "[outv]" -map "[outa]" output1.mp4
		 */
		
		commandList.add("-filter_complex");
		// The first segment ends at startTime seconds. The second begins at endTime and runs to
		// the end of the input, because trim is given only a start.
		commandList.add("[0:v]trim=0:"+startTime+"[v1];[0:a]atrim=0:"+startTime+"[a1];"
				+ "[0:v]trim=start="+endTime+",setpts=PTS-STARTPTS[v3];[0:a]atrim=start="+endTime+",asetpts=PTS-STARTPTS[a3];"
				+ "[v1][v3]concat=n=2:v=1:a=0[outv];[a1][a3]concat=n=2:v=0:a=1[outa]");
		
		commandList.add("-map");
		commandList.add("[outv]");
		commandList.add("-map");
		commandList.add("[outa]");
	}

	// same cut as buildComplexFilter, video stream only
	private void buildComplexFilterNoAudio (ArrayList<String> commandList, long startTime, long endTime) {
		commandList.add("-filter_complex");
		commandList.add("[0:v]trim=0:"+startTime+"[v1];"
				+ "[0:v]trim=start="+endTime+",setpts=PTS-STARTPTS[v3];"
				+ "[v1][v3]concat=n=2:v=1:a=0[outv]");
		
		commandList.add("-map");
		commandList.add("[outv]");
	}
	


	/**
	 * A null argument leaves its field unchanged. Only a non-null output folder is also saved to
	 * the preferences.
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolder, String inputFileName, String outFolder) {
		if (outFolder != null) {
			((TextView) findViewById(R.id.output_folder_view_comps)).setText(outFolder);
			Prefs.setOutputFolderPath(outFolder, getApplicationContext());
		}
		
		if (inputFolder != null) {
			((TextView) findViewById(R.id.working_folder_view_reen)).setText(inputFolder);
		}
		if (inputFileName != null)
			((EditText) findViewById(R.id.input_file_name_edit_reen)).setText(inputFileName);
		// auto set the output file name
		EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_reen);
		String outFileName = ((EditText) findViewById(R.id.input_file_name_edit_reen)).getText().toString();
		// Strips only the last extension, so clip.avi becomes clip.mp4 and a.b.mov becomes
		// a.b.mp4. A name with no dot keeps its full text and gains .mp4.
		outFileName = outFileName.replaceAll("\\.[^.]*$", "");
		Log.d("ffmpeg4android", "setting output file name: " + outFileName);
		outputFileNameEdit.setText(outFileName + ".mp4");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the help (26), preferences (36) and main-menu (5) items that onOptionsItemSelected
		// handles by id.
		super.onCreateOptionsMenu(menu);
	
		menu.add(Menu.NONE, 26, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(8, 5, 8, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 4:
			showDialog(0);
			break;
		
		case 5:{
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
		}

		case 26:
			showDialog(58);
			break;
		case 36:
			Intent i = new Intent(CutOutWiz.this, Prefs.class);
			startActivity(i);
			break;

		case 38:{
			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
			// toggle advanced
			if (Prefs.interfaceSimple) {
				Prefs.interfaceSimple = false;
			} else {
				Prefs.interfaceSimple = true;
			}
			startAct(CutOutWiz.class);
			break;
		}
			
		case 39:
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("http://blog.example/wizard-tips-and-tricks.html"));
			startActivity(browserIntent);
			break;
		}
		
		case R.id.menu_actionbar_main:{
			Log.d("ffmpeg4android", "ActionBar main selected");
			startAct(MainAct.class);
			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void startAct(Class act) {
		
		Intent i = new Intent(this, act);
		Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(i);
		
	}
	
	/**
	 * Joins the trimmed folder and file name by plain concatenation, so the folder text must
	 * already end with a separator for the path to resolve.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		String inFolder = ((TextView) findViewById(R.id.working_folder_view_reen)).getText().toString();
		inFolder = inFolder.trim();
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String inFileName = inputFileNameEdit.getText().toString();
		inFileName = inFileName.trim();
		inputFolder = inFolder;
		inputFilePath = inFolder + inFileName;
	}

	private void callPrevAct() {
		
		getInputFilePathAndWorkingFolderFromUI();
		Log.d("ffmpeg4android", "starting preview.");
		// Sends the current input path and folder, plus a caller tag, to the preview player.
		// onResume reads its times back from the extras of the intent this activity was started
		// with.
		Intent intent = new Intent(CutOutWiz.this, VideoplayerActivity.class);
		intent.putExtra("inputFilePath", inputFilePath);
		intent.putExtra("inputFolder", inputFolder);
		// check who called the VideoPlayer Activity
		intent.putExtra("callerAct", "cut_out");
		// call player act
		startActivity(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		
		// With no extras at all, only the interstitial ad check runs. With extras but no times, as
		// after a picker, nothing is changed.
		if (getIntent() != null && getIntent().getExtras() != null) {
			String startTimeStr="00:00:00";
			String endTimeStr="00:00:01";
			
			// The block runs if at least one time is present; a missing one keeps its default of
			// 00:00:00 for start or 00:00:01 for end.
			if (!(getIntent().getExtras().getString("startTimeStr") == null && getIntent().getExtras().getString("endTimeStr") == null)) {

				if (getIntent().getExtras().getString("startTimeStr") != null)
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				else
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				if (getIntent().getExtras().getString("endTimeStr") != null)
					endTimeStr = getIntent().getExtras().getString("endTimeStr");
				else
					Log.w("ffmpeg4android", "endTimeStr is null, using default");
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);

				((EditText) findViewById(R.id.curves_start_time_edit)).setText(startTimeStr);
				((EditText) findViewById(R.id.curves_end_time_edit)).setText(endTimeStr);


				// get the return intent (if called from any button)
				if (getIntent().getExtras().getString("inputFolder") != null)
					inputFolder = getIntent().getExtras().getString("inputFolder");
				else
					Log.w("ffmpeg4android", "inputFolder is null after preview");
				if (getIntent().getExtras().getString("inputFilePath") != null)
					inputFilePath = getIntent().getExtras().getString("inputFilePath");
				else
					Log.w("ffmpeg4android", "intputFilePath is null after preview");

				String inputFileNameOnly = FileUtils.getFileNameFromFilePath(inputFilePath);


				Log.d("ffmpeg4android","getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileNameOnly);
				// Passes null for the output folder so it stays as set, but this still rebuilds
				// the output name from the returned input file name.
				setInputFolderAndInputFile(inputFolder, inputFileNameOnly, null);
				getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
				getIntent().removeExtra("endTimeStr");
			}
			else {
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			}

		}
		else {
			// Reached only when the start intent carries no extras, since the removed time extras
			// still leave the folder extras in place.
			showInterAdIfNeeded();
		}
	}
	
	
}
