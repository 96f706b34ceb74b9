/*
 * Builds and runs an ffmpeg command that rotates or flips only a chosen time section of a video,
 * while the parts before and after that section stay as they are. Spinner listeners store the
 * rotation filter, bitrate label and audio mode in fields. onResume fills the start and end time
 * boxes from the intent that reopened the screen after the preview player. Convert passes all of
 * these to buildCommand, which checks them and returns the argument array or null; a non-null
 * array goes to runTranscodingBase, and Play and Share then register the output file with the
 * media store and open it.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore.Video;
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
 * Wizard screen for section rotation; it shares inputFolder, inputFilePath, outputFile,
 * commandStringArr and the buttons with BaseWizard.
 */
public class RotateSectionWiz extends BaseWizard {
	private Spinner videoRotationSpinner;
	private Spinner bitrateSpinner;
	private Spinner audioEncSpinner;
	private String compressType = null;
	private String _resolution = null;
	private String _fps = null;
	private String _aspect = null;
	/**
	 * Holds the raw bitrate spinner label; buildCommand turns it into a -b value by matching its
	 * prefix.
	 */
	private String _bitrate = null;
	private String _videoRotation = null;// filled by  videoRotationSpinner string
	
	/**
	 * Read from the edit box only when the bitrate label is exactly MANUAL, then passed to ffmpeg
	 * with a k suffix, so 500 becomes 500k.
	 */
	private String _bitrateManual = null;
	private String _videoSpeedManual = null;
	/**
	 * Holds the audio spinner label; only "No Audio" and "Re-encode" are matched exactly, and any
	 * other label keeps the source audio.
	 */
	private String _audioEnc = null;

	/**
	 * Divides width by height from a WIDTHxHEIGHT string and snaps the ratio to a named aspect
	 * using narrow bands. For example, 1280x720 gives 1.777..., so 16:9, and 720x1280 gives
	 * 0.5625, so 9:16. A ratio outside every band, such as 1.6, falls back to 16:9, and a string
	 * without an x leaves _aspect unchanged.
	 */
	private void calcAspectFromRes() {

		if (_resolution != null) {
			String resPart[] = _resolution.split("x");
			if (resPart != null && resPart.length > 1) {
				// A height of 0 gives Infinity here, which matches no band and falls to the
				// default; non-numeric parts throw NumberFormatException.
				float aspectF = Integer.parseInt(resPart[0]) / (float)Integer.parseInt(resPart[1]);
				Log.d("ffmpeg4android", "aspect float: " + aspectF);
				if (aspectF > 1.77 && aspectF < 1.78) {
					_aspect = "16:9";
				} else if (aspectF > 0.55 && aspectF < 0.57) {
					_aspect = "9:16";
				} else if (aspectF > 0.74 && aspectF < 0.76) {
					_aspect = "3:4";
				} else if (aspectF > 1.33 && aspectF < 1.34) {
					_aspect = "4:3";
				} else if (aspectF > 1.54 && aspectF < 1.56) {
					_aspect = "14:9";
				}else if (aspectF > 0.63 && aspectF < 0.65) {
					_aspect = "9:14";
				} else {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);

			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// _prefs must exist before getOutFolder is called below and in the click handlers.
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// The static flag is checked before any layout is set, so while a job runs this screen
		// only shows the toast and closes.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			this.finish();
			// finish() does not end onCreate by itself; the return skips setContentView and every
			// findViewById that follows.
			return;
		}
		
		setContentView(R.layout.rotate_section_wiz);

		// Both time buttons open the preview player instead of a time picker, and the times it
		// sends back are applied in onResume.
		Button selectStartTime = (Button) findViewById(R.id.curves_select_button_start_time);
		selectStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				callPrevAct();
			}

		});

		Button selectDurationTime = (Button) findViewById(R.id.curves_select_button_duration_time);
		selectDurationTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				callPrevAct();
			}

		});

		TextView output_folder_view = (TextView) findViewById(R.id.output_folder_view_comps);
		output_folder_view.setText(_prefs.getOutFolder());

		TextView workingFolderText = (TextView) findViewById(R.id.working_folder_view_reen);
		workingFolderText.setText(demoVideoFolder);

		if (inputFolder == null) {
			inputFolder = demoVideoFolder;
			Log.d("ffmpeg4android", "Setting input folder from default");
		} else {
			Log.d("ffmpeg4android", "OnCreate Setting inputFolder: " + inputFolder);
		}

		// The folder and the resource string are joined with no separator added, so the folder
		// value has to end with one.
		inputFilePath = inputFolder +  getResources().getString(R.string.input_file_name_edit);

		selectButton = (Button) findViewById(R.id.select_button_compress);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Select button is clicked");
				boolean androidSelector = Prefs.isAndroidSelector(RotateSectionWiz.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + androidSelector);
				// Both picker paths use PICK_REQUEST_CODE, so their results arrive under the same
				// request code.
				if (androidSelector) {
            		Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*"); 
                    startActivityForResult(intent, PICK_REQUEST_CODE);
            	} else {
            		Intent target = new Intent(RotateSectionWiz.this, FileChooserActivity.class);
                	// The in-app chooser opens at the last picked path and falls back to the
                	// current input folder when none is stored.
                	String pickPath = Prefs.getLastPickPath(RotateSectionWiz.this);
                	if (pickPath==null) {
                		pickPath = inputFolder;
                	}
                	Log.d("ffmpeg4android", "pickPath: " + pickPath);
                    target.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
                    
                    // (?si) makes the match case-insensitive, so CLIP.MP4 is listed; only names
                    // that end in one of these extensions are shown.
                    target.putExtra("regex_filename_filter",
                    		"(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
            		
                    startActivityForResult(target, PICK_REQUEST_CODE);
            	}

			}
		});

		Button folderButton = (Button) findViewById(R.id.select_button_output_folder);
		folderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Select output folder button is clicked");
				
				Intent target = new Intent(RotateSectionWiz.this, FileChooserActivity.class);
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
                target.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));

                target.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
                // The static flag is set before launch because the folder chooser reuses the
                // request code of the file picker.
                Prefs.isFolderSelection = true;
                startActivityForResult(target, PICK_REQUEST_CODE);
            
			}
		});

		convertButton = (Button) findViewById(R.id.convert_button_reen);

		convertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				commandStringArr = buildCommand();

				// A null array means buildCommand already showed an error dialog, so Convert stays
				// enabled for another try.
				if (commandStringArr == null) {
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
				} else {
					// Convert is disabled before the job starts, so a second press cannot start
					// another run.
					convertButton.setEnabled(false);
					runTranscodingBase();
				}
			}
		});

		playButton = (Button) findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				
				Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);
				// Capacity 4 matches the four columns put below; DATE_ADDED is stored in seconds,
				// hence millis divided by 1000.
				ContentValues content = new ContentValues(4);
		    	content.put(Video.VideoColumns.TITLE, outputFile);
		    	content.put(Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		    	content.put(Video.Media.MIME_TYPE, "video/mp4");
		    	content.put(Video.Media.DATA, outputFileURL);
		    	ContentResolver resolver = RotateSectionWiz.this.getContentResolver();
		    	Uri uri = FileUtils.insertToMediaStore(resolver, Video.Media.EXTERNAL_CONTENT_URI, content);
		    	Log.d("ffmpeg4android", "content uri: " + uri);
		    	// If the insert gives no URI, a content URI is looked up by the file path; if that
		    	// also fails, uri stays null.
		    	if (uri == null) {
			    	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
			    	String newUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
			    	if (newUriStr != null) {
			    		uri = Uri.parse(newUriStr);
			    		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
			    	}
		    	}
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	
		    	// on KitKat and above always play through a file uri

		    	boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove(); 
		    	 // The file URI is also the last resort when both media store lookups returned
		    	 // null.
		    	 if (uri == null || isKitkatOrAbove) {
		    		Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
		    		uri = Uri.parse("file://" + outputFileURL); 
		    		Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
		    	 } 

		    	intent.setDataAndType(uri, "video/mp4");
		    	startActivity(intent);		    	 
			}
		});
		// Play and Share start disabled because outputFile is only set when buildCommand runs.
		playButton.setEnabled(false);

		shareButton = (Button) findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
				ContentValues content = new ContentValues(4);
		    	content.put(Video.VideoColumns.TITLE, outputFile);
		    	content.put(Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		    	content.put(Video.Media.MIME_TYPE, "video/mp4");
		    	content.put(Video.Media.DATA, outputFileURL);
		    	ContentResolver resolver = RotateSectionWiz.this.getContentResolver();
		    	Uri uri = FileUtils.insertToMediaStore(resolver, Video.Media.EXTERNAL_CONTENT_URI, content);
		    	Log.d("ffmpeg4android", "content uri: " + uri);
		    	if (uri == null) {
			    	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
			    	String newUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
			    	if (newUriStr != null) {
			    		uri = Uri.parse(newUriStr);
			    		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
			    	}
		    	}
		    	
		    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    	// Unlike Play, Share keeps a media store URI on every version and switches to a
		    	// file URI only when both lookups failed.
		    	if (uri == null) {
		    		Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
	    	    	uri = Uri.parse("file://" + outputFileURL);
	    	    }
	    	 	sendIntent.setType("video/*");
	    	 	sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    	 	RotateSectionWiz.this.startActivity(Intent.createChooser(sendIntent, "Share using"));
			}

		});
		shareButton.setEnabled(false);

		//> Audio encoding Spinner
		audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
		// buildCommand calls equals on _audioEnc, _videoRotation and _bitrate, so each of these
		// listeners must have fired at least once before Convert is pressed.
		ArrayAdapter<CharSequence> audioEncAdapter = ArrayAdapter.createFromResource( this, R.array.audio_encoding_spinner_video_speed, android.R.layout.simple_spinner_item);
		audioEncAdapter .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		audioEncSpinner.setAdapter(audioEncAdapter);
		audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
		
		//> Video Rotation Spinner
		videoRotationSpinner = (Spinner) findViewById(R.id.video_rotation_spinner_comp);
		ArrayAdapter<CharSequence> videoRotationAdapter = ArrayAdapter
				.createFromResource(this, R.array.rot_array_section,
						android.R.layout.simple_spinner_item);

		videoRotationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		videoRotationSpinner.setAdapter(videoRotationAdapter);
		videoRotationSpinner
				.setOnItemSelectedListener(new VideoRotationSpinListener());

		// > Bitrate Spinner
		bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
		ArrayAdapter<CharSequence> bitrateAdapter = ArrayAdapter
				.createFromResource(this, R.array.bitrate_array,
						android.R.layout.simple_spinner_item);

		bitrateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(bitrateAdapter);
		bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
		
		// When inputFolder is non-null it replaces the folder text set earlier from
		// demoVideoFolder.
		if (inputFolder != null) {
			TextView workingFolder = (TextView)findViewById(R.id.working_folder_view_reen);
	        workingFolder.setText(inputFolder);
		}

	}

	/**
	 * Checks the manual fields, then assembles ffmpeg -y -i input -strict experimental, the
	 * section filter and maps, -b, the audio flags, -vcodec mpeg4 and the output path. It then
	 * checks the input and output files. Each failed check sets the error text, shows dialog 100
	 * and returns null.
	 */
	private String[] buildCommand() {

		// This is an exact match on MANUAL, while the bitrate section below matches by prefix.
		if (_bitrate.equals("MANUAL")) {
			EditText bitrateManualV = (EditText) findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateManualV.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
			boolean digit = true;
			try {
				// A value below 5, such as 4, is rejected, and so is any text that is not a whole
				// number, such as 1.5 or abc.
				long longDig = Long.parseLong(_bitrateManual);
				if (longDig < 5) {
					digit = false;
				}

			} catch (NumberFormatException e) {
				digit = false;
			}

			if (digit == false) {
				setFileErrorMessage(String.format(
						getString(R.string.bitrate_invalid_message),
						_bitrateManual));
				// removeDialog drops the cached dialog so that showDialog builds it again with the
				// new message.
				removeDialog(100);
				showDialog(100);
				return null;
			}
		}
		// ================== get video speed
		if (_videoRotation.equals("MANUAL")) {
			EditText videoSpeedV = (EditText) findViewById(R.id.video_speed_manual_edit);
			_videoSpeedManual = videoSpeedV.getText().toString();
			Log.d("ffmpeg4android", "====== _videoSpeedManual: " + _videoSpeedManual);
			boolean digit = true;
			float floatDig = 0f;
			try {
				floatDig = Float.parseFloat(_videoSpeedManual);
				if (!(floatDig < 5f && floatDig > 0f)) {
					digit = false;
				}

			} catch (NumberFormatException e) {
				digit = false;
			}

			if (digit == false) {
				setFileErrorMessage(String.format(
						getString(R.string.video_speed_invalid_message),
						_videoSpeedManual));
				removeDialog(100);
				showDialog(100);
				return null;
			}
		}
		// ===================================

		ArrayList<String> commandList = new ArrayList<String>();

		commandList.add("ffmpeg");
		// overwrite flags: -y or -n (never)
		commandList.add("-y");
		commandList.add("-i");
		
		// The folder is re-read from the on-screen view, so whatever the view shows takes
		// precedence over the field.
		inputFolder = ((TextView) findViewById(R.id.working_folder_view_reen)).getText().toString();
		EditText input_file_name_edit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		commandList.add(inputFolder + input_file_name_edit.getText().toString());
		commandList.add("-strict");
		commandList.add("experimental");
		
		EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
		EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
		
		// startSec starts at 1 and is never left at 0 on any path below.
		long startSec = 1;
		long endSec = 0;
		
		String startTimeStr = startTimeEdit.getText().toString().trim();
		String endTimeStr = endTimeEdit.getText().toString().trim();
		
		try {
			startSec = DateUtils.getTimeInSecs(startTimeStr);
			// Worked example: start 00:00:00 and end 00:00:01 parse to 0 and 1; the start becomes
			// 1, which equals the end, so the end becomes 2.
			if (startSec == 0) {
				Log.w("ffmpeg4android", "start time is 0, fixing to 1 to avoid crash");
				startSec = 1;
			}
			endSec = DateUtils.getTimeInSecs(endTimeStr);
			if (startSec == endSec) {
				Log.w("ffmpeg4android", "start time = end time, fixing by adding 1 to endtime");
				endSec += 1;
			}
		} catch (ParseException e2) {
			Log.e("ffmpeg4android", "failed to get start/end from: " + startTimeStr + " " + endTimeStr + " using default");
			startSec = 1; // both times take their defaults, not a reversed range
			endSec = 2;
		}
		
		// The choice between filter graphs must match the -an flag added later, because the audio
		// graph maps an [outa] stream.
		if (_audioEnc.equals("No Audio")) {
			buildComplexFilterNoAudio(commandList, startSec, endSec);
		} else {
			buildComplexFilter(commandList, startSec, endSec);
		}

		// check input file exist
		String inputVideoTarget = inputFolder + input_file_name_edit.getText().toString();
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputVideoTarget);
		// A result below 100 bytes is treated as a missing or empty input.
		if (inputFileSize < 100) {
			setFileErrorMessage(String.format(
					getString(R.string.input_file_not_found_message),
					inputVideoTarget));
			removeDialog(100);
			showDialog(100);
			return null; // return an error
		} else {
			// The size is kept in the static Prefs.inputFileSize.
			Prefs.inputFileSize = inputFileSize;
		}
		
		if (!FileUtils.isValidVideoExtension(inputVideoTarget)) {
			setFileErrorMessage(String.format(
					getString(R.string.file_video_ext_error_message),
					inputVideoTarget));
			removeDialog(100);
			showDialog(100);
			return null; // return an error
		}
		
		if (FileUtils.isFileContainSpaces(inputVideoTarget)) {
			setFileErrorMessage(String.format(
					getString(R.string.input_file_contains_spaces_message),
					inputVideoTarget));
			removeDialog(100);
			showDialog(100);
			return null; // return an error
		}

		// == Setting bit rate == //
		if (_bitrate.startsWith("DEFAULT")) {
			commandList.add("-b");
			commandList.add("2097k");
			
		} else if (_bitrate.startsWith("LOW")) {
			commandList.add("-b");
			commandList.add("150k");
		} else if (_bitrate.startsWith("HIGH")) {
			commandList.add("-b");
			commandList.add("15496k");
		} else if (_bitrate.startsWith("MANUAL")) {
			commandList.add("-b");
			commandList.add(_bitrateManual + "k");
		} else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			commandList.add("-b");
			commandList.add("2097k");
		}
		
		
		// Re-encode sets the audio to 48000 bit/s, 2 channels and 22050 Hz. Any label other than
		// Re-encode or No Audio adds no audio flags, so the mapped [outa] stream uses ffmpeg's
		// default audio encoding.
		if (_audioEnc.equals("Re-encode")) {
			commandList.add("-ab");
			commandList.add("48000");
			commandList.add("-ac");
			commandList.add("2");
			commandList.add("-ar");
			commandList.add("22050");
		} else if (_audioEnc.equals("No Audio")) {
			commandList.add("-an");
		} else {
			Log.i("ffmpeg4android", "keep original audio: no audio flags");
		}

		commandList.add("-vcodec");
		commandList.add("mpeg4");
		
		EditText output_file_name_edit = (EditText) findViewById(R.id.output_file_name_edit_reen);
		// outputFile is stored in the field because the Play and Share handlers build their path
		// from it.
		outputFile = output_file_name_edit.getText().toString();
		commandList.add(_prefs.getOutFolder() + outputFile );

		String outputVideoTarget = _prefs.getOutFolder() + outputFile;

		// check output file is not the same as the input file
		if (inputVideoTarget.equals(outputVideoTarget)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// check output file is .mp4
		if (!FileUtils.isValidMp4Extension(outputVideoTarget)) {
			setFileErrorMessage(String.format(
					getString(R.string.file_video_mp4_error_message),
					outputVideoTarget));
			removeDialog(100);
			showDialog(100);
			return null; // return an error
		}
		
		// check output file does not contain spaces
		if (FileUtils.isFileContainSpaces(outputVideoTarget)) {
			setFileErrorMessage(String.format(
					getString(R.string.output_file_contains_spaces_message),
					outputVideoTarget));
			removeDialog(100);
			showDialog(100);
			return null; // return an error
		}
		
		// The output path is the last argument, which ffmpeg treats as the output file.
		return commandList.toArray(new String[commandList.size()]);
	}
	
	
	// Splits video and audio into three parts and applies the rotation filter to the middle video part
	private void buildComplexFilter(ArrayList<String> commandList, long startSec,
			long endSec) {
		// Worked example with start 5, end 10 and vflip: video and audio are each cut at 0–5, 5–10
		// and from 10 onward. The middle video runs through vflip into [rotatev], and the middle
		// audio is only trimmed, into [rotatea]. The three video parts and the three audio parts
		// are then each concatenated in order into [outv] and [outa].
		commandList.add("-filter_complex");
		 commandList.add("[0:v]trim=0:" + startSec
                 + "[v1];[0:a]atrim=0:" + startSec
                 + "[a1];[0:v]trim=" + startSec + ":"
                 + endSec + ",setpts=PTS-STARTPTS[v2];[0:a]atrim=" + startSec + ":"
                 + endSec + ",asetpts=PTS-STARTPTS[rotatea];[0:v]trim=start=" + endSec + ",setpts=PTS-STARTPTS[v3];"
                 + "[0:a]atrim=start=" + endSec + ",asetpts=PTS-STARTPTS[a3];"
                 + "[v2]" + _videoRotation + "[rotatev];"
                 + "[v1][rotatev][v3]concat=n=3:v=1:a=0[outv];"
                 + "[a1][rotatea][a3]concat=n=3:v=0:a=1[outa]");
		 
		 // Both labelled outputs are mapped, so the input needs an audio stream for [0:a] to
		 // resolve.
		 commandList.add("-map");
         commandList.add("[outv]");
         commandList.add("-map");
         commandList.add("[outa]");
	}
	
	// Video only variant of buildComplexFilter
	private void buildComplexFilterNoAudio(ArrayList<String> commandList, long startSec,
			long endSec) {
		 commandList.add("-filter_complex");
		// Uses the same three-way cut on video only. Every part gets setpts=PTS-STARTPTS, the
		// rotated middle part is labelled [slowv], and only [outv] is mapped.
		commandList.add("[0:v]trim=0:" + startSec
		 + ",setpts=PTS-STARTPTS[v1]"
		 + ";[0:v]trim=" + startSec + ":"
         + endSec + ",setpts=PTS-STARTPTS[v2]"
         + ";[0:v]trim=start=" + endSec + ",setpts=PTS-STARTPTS[v3]"
         + ";[v2]" + _videoRotation + "[slowv]"
         + ";[v1][slowv][v3]concat=n=3:v=1:a=0[outv]"
                 );
		 
		 commandList.add("-map");
         commandList.add("[outv]");
		
	}

	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolderStr) {
		// A null argument leaves its view unchanged, but the output name is always rebuilt from
		// whatever the input name box holds.
		if (outputFolderStr != null) {
			TextView output_folder_view = (TextView)findViewById(R.id.output_folder_view_comps);
			output_folder_view.setText(outputFolderStr);
		}
		if (workingFolder != null) {
			TextView working_folder_view = (TextView)findViewById(R.id.working_folder_view_reen);
			working_folder_view.setText(workingFolder);
		}
		if (inputFileName != null) {
			EditText input_file_name_edit = (EditText)findViewById(R.id.input_file_name_edit_reen);
        	input_file_name_edit.setText(inputFileName);
		}
        EditText output_file_name_edit = (EditText)findViewById(R.id.output_file_name_edit_reen);
        // Only the last extension is removed: clip.avi gives clip.mp4, my.clip.mov gives
        // my.clip.mp4, and a name without a dot just gets .mp4 added.
        String inputFileNameNoExt = ((EditText)findViewById(R.id.input_file_name_edit_reen)).getText().toString().replaceAll("\\.[^.]*$", "");
        Log.d("ffmpeg4android", "setting output file name: " + inputFileNameNoExt);
        output_file_name_edit.setText(inputFileNameNoExt + ".mp4");
        
     
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds help with id 61, preferences with id 36 and the main menu with id 5; these ids are
		// the ones onOptionsItemSelected switches on.
		menu.add(0, 61, Menu.NONE, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(3, 36, 3,
				R.string.menu_prefs).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(8, 5, 8,
				R.string.menu_menu).setIcon(
				android.R.drawable.ic_menu_view);
		
		return true;
	}

	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	         case 4:
	             showDialog(0);
	             break;
	         case 5:
	        	 Log.d("ffmpeg4android", "main wizards selected.");
	        	 
	        	 startAct(MainAct.class);
	             break;
             case 38:
            	 Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
            	// Flips the static simple or advanced interface flag, then opens this screen again
            	// through startAct.
            	if (Prefs.interfaceSimple == true) {
            		Prefs.interfaceSimple = false;
            	} else {
            		Prefs.interfaceSimple = true;
            	}
            	startAct(RotateSectionWiz.class);
            	 break;
             case 61:
            	 showDialog(60);
            	 break;
             case 39:
            	 Intent i = new Intent(Intent.ACTION_VIEW);
            	 i.setData(Uri.parse("http://tips.example/wizard-tips-and-tricks.html"));
            	 startActivity(i);
             
            	 break;
             case 36:
            	 Intent preferencesActivity = new Intent(this, Prefs.class);
	                startActivity(preferencesActivity);
            	 
            	 break;
	     // Unhandled ids go to the superclass, and every handled case returns true.
	     default: return super.onOptionsItemSelected(item);
	     }
	         
	     return true;
	     
	 }
	
	/**
	 * Starts the given activity class with a plain intent that carries no extras.
	 */
	public void startAct(Class cls) {

		Intent myIntent = new Intent(this, cls);
		Log.d("ffmpeg4android", "Starting act:" + cls);
		startActivity(myIntent);

	}
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The label is stored as shown; the MANUAL check here uses startsWith, while
			// buildCommand uses equals.
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText bitrateManualV = (EditText) findViewById(R.id.bitrate_manual_edit);
			TextView bitrateManualTV = (TextView) findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			// The manual bitrate box and its label are shown only for MANUAL labels and are
			// removed from the layout otherwise.
			if (_bitrate.startsWith("MANUAL")) {
				bitrateManualV.setVisibility(View.VISIBLE);
				bitrateManualTV.setVisibility(View.VISIBLE);
			} else {
				bitrateManualV.setVisibility(View.GONE);
				bitrateManualTV.setVisibility(View.GONE);
			}
			calcAspectFromRes();

		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			
			
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
			

		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	public class VideoRotationSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			String selectedRot = parent.getItemAtPosition(pos).toString();
			_videoRotation = selectedRot;
			Log.d("ffmpeg4android", "selectedRot: " + selectedRot);
	
			// Spinner labels are replaced by ffmpeg filter text that is inserted as-is into the
			// filter graph.
			if (_videoRotation.equals("0")) {
				_videoRotation = "null"; // ffmpeg's pass-through filter: the section is left as it is
			} else if (_videoRotation.equals("No Rotation")) {
				_videoRotation = "null";
			} else if (_videoRotation.equals("90 CCW Vertical Flip")) {
				// transpose 0 to 3 select 90° counterclockwise with a vertical flip, 90°
				// clockwise, 90° counterclockwise, and 90° clockwise with a vertical flip.
				// scale=ih:iw first swaps the width and height, and setsar=1:1 sets square pixels.
				_videoRotation = "scale=ih:iw,transpose=0,setsar=1:1";
			} else if (_videoRotation.equals("90 CW (Stretch)")) {
				_videoRotation = "scale=ih:iw,transpose=1,setsar=1:1";
			} else if (_videoRotation.equals("90 CCW (Stretch)")) {
				_videoRotation = "scale=ih:iw,transpose=2,setsar=1:1";
			} else if (_videoRotation.equals("90 CW Vertical Flip")) {
				_videoRotation = "scale=ih:iw,transpose=3,setsar=1:1";
			} else if (_videoRotation.equals("180 Vertical Flip")) {
				_videoRotation = "vflip";
			} else if (_videoRotation.equals("180 Horizontal Flip")) {
				_videoRotation = "hflip";
			} 
			 else {
				Log.d("ffmpeg4android", "selectedRot not allowed, setting to default (no rotation) ");
				_videoRotation = "null";
			}
			

			Log.d("ffmpeg4android", "selectedRot updated: " + _videoRotation);

		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	/**
	 * Trims the folder text and the file name and joins them with no separator added, then stores
	 * the result in the inherited fields.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		TextView workingFolderTV = (TextView) findViewById(R.id.working_folder_view_reen);
		inputFolder = workingFolderTV.getText().toString().trim(); 
		EditText inputFileNameET = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameET.getText().toString().trim(); 
		inputFilePath = inputFolder + inputFileName;
	}
	
	/**
	 * The current folder and path are refreshed from the screen first, so the preview opens the
	 * file that is currently shown.
	 */
	private void callPrevAct() {
		getInputFilePathAndWorkingFolderFromUI();
		Log.d("ffmpeg4android", "starting preview.");
		
		Intent i = new Intent(RotateSectionWiz.this, VideoplayerActivity.class);
		i.putExtra("inputFilePath", inputFilePath);
		i.putExtra("inputFolder", inputFolder);
		// callerAct tells the player which screen to reopen, and onResume here reads the times it
		// sends back.
		i.putExtra("callerAct", "rotate_section");
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		// These defaults are used only when exactly one of the two time extras is present.
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";
		if (getIntent() != null && getIntent().getExtras() != null){
			
			// If both time extras are absent, the screen is left as it is, including the folder
			// and file fields.
			if (getIntent().getExtras().getString("startTimeStr") == null && getIntent().getExtras().getString("endTimeStr") == null) {
				// probably the user had picked the file from internal picker...
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			} else {
				if (getIntent().getExtras().getString("startTimeStr") != null) {
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				} else {
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				}
				if (getIntent().getExtras().getString("endTimeStr") != null) {
					endTimeStr = getIntent().getExtras().getString("endTimeStr");
				} else {
					Log.w("ffmpeg4android", "endTimeStr is null, using default");
				}
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
				EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
				startTimeEdit.setText(startTimeStr);
				EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
				endTimeEdit.setText(endTimeStr);
				
				// If an extra is missing, the existing inputFolder or inputFilePath field keeps
				// its current value.
				if (getIntent().getExtras().getString("inputFolder") != null) {
					inputFolder = getIntent().getExtras().getString("inputFolder");
				} else {
					Log.w("ffmpeg4android", "workingFolder is null after preview");
				}
				if (getIntent().getExtras().getString("inputFilePath") != null) {
					inputFilePath = getIntent().getExtras().getString("inputFilePath");
				} else {
					Log.w("ffmpeg4android", "intputFilePath is null after preview");
				}
				String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
				// Passing null for the output folder leaves the output folder view unchanged, and
				// the output name is rebuilt as the input name with .mp4.
				setInputFolderAndInputFile(inputFolder, inputFileName, null);
				getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
				getIntent().removeExtra("endTimeStr");
			}
		}
	}
}
