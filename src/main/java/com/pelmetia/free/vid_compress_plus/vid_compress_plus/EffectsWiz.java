/*
 * Builds an ffmpeg command that applies a color-curves filter to a video, with optional size,
 * frame-rate, audio and bitrate settings, and runs it from an Android wizard screen built on
 * BaseWizard. onCreate wires the layout: spinner listeners copy each choice into a string field,
 * checkboxes switch the curve-file and curve-time sections, and buttons open file choosers, a
 * player screen, playback and sharing. The Convert and Preview buttons call buildCommand, which
 * reads those fields plus the on-screen paths, validates them and returns the argument array, or
 * null after showing dialog 100. onResume takes start and end times carried by the intent that
 * started the activity and puts them, with the file fields, back on screen.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
 * Effects wizard
 */
public class EffectsWiz extends BaseWizard {
	
	/**
	 * Spinners are kept as fields, but buildCommand never reads them directly; their listeners
	 * copy the chosen text into the string fields below.
	 */
	private Spinner resSpinner;
	private Spinner fpsSpinner;
	private Spinner audioEncSpinner;
	private Spinner curvesSpinner;
	private Spinner bitrateSpinner;
	
	/**
	 * Spinner text for the resolution, split on 'x' by calcAspectFromRes; the value Original makes
	 * buildCommand skip -s and -aspect.
	 */
	private String _resolution = null;
	private String _fps = null;
	/**
	 * Set only by calcAspectFromRes and sent after -aspect whenever the resolution is not
	 * Original.
	 */
	private String _aspect = null;
	/**
	 * Matched by prefix (DEFAULT, LOW, HIGH, MANUAL) in buildCommand; _bitrateManual is filled
	 * there from the edit field only when this is exactly MANUAL.
	 */
	private String _bitrate = null;
	private String _audioEnc = null;	
	private String _bitrateManual = null;
	/**
	 * The curve spinner label with spaces turned to underscores and lowercased; in the preset
	 * branch the value none means no filter is added.
	 */
	private String _curves = null;
	/**
	 * True when the curve spinner position is above 9; _curves then names an .acv file inside
	 * demoVideoFolder instead of a built-in preset.
	 */
	private boolean isCustomCurves = false;
	/**
	 * Instance state, so each new instance starts with it false; when true, buildCommand takes the
	 * curve file from acvFilePath.
	 */
	private boolean isManualCurvFileSel= false;
	/**
	 * Static, so the curve-time checkbox state carries over to each new instance of this activity,
	 * including the one started by the interface toggle.
	 */
	private static boolean isCurvTimeSel= false;
	
	/**
	 * Maps _resolution to an aspect label by dividing width by height and matching narrow ranges;
	 * the float cast on the first operand keeps the division from being integer. 1280x720 gives
	 * 1.777..., so 16:9; 720x1280 gives 0.5625, so 9:16; 640x480 gives 1.333..., so 4:3. A ratio
	 * outside every range, such as 1.0 for a square, falls back to 16:9. Text without an 'x', like
	 * Original, leaves _aspect unchanged, and a non-numeric part throws NumberFormatException,
	 * which is not caught here.
	 */
	private void calcAspectFromRes(){

		
		if (_resolution != null) {
			String [] resArray = _resolution.split("x");
			if (resArray != null) {
				if (resArray.length > 1 ) {
					
					float aspectF = (float) Integer.parseInt(resArray[0]) / Integer.parseInt(resArray[1]);
					Log.d("ffmpeg4android","aspect float: " + aspectF);
					
					if (aspectF > 1.77 && aspectF < 1.78 )
						_aspect = "16:9";
					else if (aspectF > 0.55 && aspectF < 0.57 )
						_aspect = "9:16";
					else if (aspectF > 0.74 && aspectF < 0.76 )
						_aspect = "3:4";
					else if (aspectF > 1.33 && aspectF < 1.34 )
						_aspect = "4:3";
					else if (aspectF > 1.54 && aspectF < 1.56 )
						_aspect = "14:9";
					else if (aspectF > 0.63 && aspectF < 0.65 )
						_aspect = "9:14";
					else {
						Log.w("ffmpeg4android", "Aspect unknown, setting default");
						_aspect = "16:9";
					}
					
					Log.d("ffmpeg4android","aspect : " + _aspect);
					
					
				}
			}
		}			

		
	}


	/**
	 * Builds the screen and wires each control; nothing runs ffmpeg here, it only prepares the
	 * fields that buildCommand reads later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// _prefs must exist and hold this context before getOutFolder is used below and by the
		// Play, Share and command code.
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// While a transcode is running (a static flag), the screen closes at once with a toast;
		// returning early avoids touching views that were never inflated.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setContentView(R.layout.effects_wiz);

		// Simple mode hides the resolution, frame-rate and audio spinners; buildCommand matches
		// this by reading their fields only when Prefs.interfaceSimple is false and adding fixed
		// audio options otherwise. The bitrate and curve controls stay visible in both modes.
		if (Prefs.interfaceSimple) {
			Log.i("ffmpeg4android", "==Simple Interface Selected==");
			findViewById(R.id.res_spinner_comp_text_view).setVisibility(View.GONE);
			findViewById(R.id.res_spinner_comp).setVisibility(View.GONE);
			
			findViewById(R.id.fps_spinner_comp_text_view).setVisibility(View.GONE);
			findViewById(R.id.fps_spinner_comp).setVisibility(View.GONE);
			
			findViewById(R.id.audio_encoding_spinner_text_view).setVisibility(View.GONE);
			findViewById(R.id.audio_encoding_spinner).setVisibility(View.GONE);
			
			

		}
		
		// Restores the manual curve-file mode: the file label and button take the place of the
		// preset spinner. The click listener below keeps these three views and the flag in step.
		if (isManualCurvFileSel) {
			((CheckBox)findViewById(R.id.manual_file_sel_curv)).setChecked(true);
			findViewById(R.id.text_select_curve_file).setVisibility(View.VISIBLE);
			findViewById(R.id.select_button_curv).setVisibility(View.VISIBLE);			
			findViewById(R.id.curves_spinner_comp).setVisibility(View.GONE);
		}
		else {
			((CheckBox)findViewById(R.id.manual_file_sel_curv)).setChecked(false);
			findViewById(R.id.text_select_curve_file).setVisibility(View.GONE);
			findViewById(R.id.select_button_curv).setVisibility(View.GONE);
			findViewById(R.id.curves_spinner_comp).setVisibility(View.VISIBLE);

		}

		final CheckBox manualCurvFileSel = ((CheckBox) findViewById(R.id.manual_file_sel_curv));
		manualCurvFileSel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (manualCurvFileSel.isChecked()) {
					Log.i("ffmpeg4android", "==manualCurvFileSel checked==");
					findViewById(R.id.text_select_curve_file).setVisibility(View.VISIBLE);
					findViewById(R.id.select_button_curv).setVisibility(View.VISIBLE);
					findViewById(R.id.curves_spinner_comp).setVisibility(View.GONE);
					isManualCurvFileSel = true;
				}
				else {
					Log.i("ffmpeg4android", "==manualCurvFileSel un checked==");
					findViewById(R.id.text_select_curve_file).setVisibility(View.GONE);
					findViewById(R.id.select_button_curv).setVisibility(View.GONE);
					findViewById(R.id.curves_spinner_comp).setVisibility(View.VISIBLE);
					isManualCurvFileSel = false;
				}
			}
		});
		
		// The time-range layout follows the static isCurvTimeSel, so its shown state matches what
		// buildCommand will use.
		if (isCurvTimeSel) {
			findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
			((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(true);
		}
		else {
			findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
			((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(false);
		}
		
		final CheckBox curvTimeSelCheckBox = ((CheckBox) findViewById(R.id.curv_time_sel_checkbox));
		curvTimeSelCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (curvTimeSelCheckBox.isChecked()) {
					Log.i("ffmpeg4android", "==curvTimeSelCheckBox checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
					isCurvTimeSel = true;
				}
				else {
					Log.i("ffmpeg4android", "==curvTimeSelCheckBox un checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
					isCurvTimeSel = false;

				}
			}
		});		
		
		// Both time buttons open the player screen through callPrevAct; the times picked there
		// come back through onResume into the start and end fields.
		final Button startTimeButton = (Button) findViewById(R.id.curves_select_button_start_time);
		startTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				callPrevAct();
			}
		});
		
		final Button durationTimeButton = (Button) findViewById(R.id.curves_select_button_duration_time);
		durationTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				callPrevAct();
			}
		});
		

		((TextView)findViewById(R.id.output_folder_view_comps)).setText(_prefs.getOutFolder());
		((TextView)findViewById(R.id.working_folder_view_reen)).setText(demoVideoFolder);
		
		// Uses demoVideoFolder when the base class holds no input folder yet. The folder string is
		// joined straight onto the file name here and in buildCommand, with no separator inserted.
		if (inputFolder == null) {
			inputFolder = demoVideoFolder;
			Log.d("ffmpeg4android", "Setting input folder from default");
		}
		else
			Log.d("ffmpeg4android", "OnCreate Setting input folder: " + inputFolder);
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
		
		// Opens the in-app chooser limited to .acv names; the (?si) flags make the extension match
		// ignore case. Its result shares PICK_REQUEST_CODE with the video and folder pickers.
		final Button acvFileSelectButton = (Button) findViewById(R.id.select_button_curv);		
		acvFileSelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d("ffmpeg4android","==============================Curves Select button is clicked");
				Intent chooser = new Intent(EffectsWiz.this, FileChooserActivity.class);
				String pickPath = Prefs.getLastPickPath(EffectsWiz.this);
				if (pickPath == null)
					pickPath = inputFolder;
				
				Log.d("ffmpeg4android","pickPath: " + pickPath);
				// Curve files are browsed from the demo video folder
				chooser.putExtra("rootpath", (Parcelable) new LocalFile(demoVideoFolder));	
				
				//Allowed file extensions...
				chooser.putExtra("regex_filename_filter", "(?si).*\\.(acv)$");
						
				startActivityForResult(chooser, PICK_REQUEST_CODE);
			}
		});
		
		selectButton = (Button) findViewById(R.id.select_button_compress);		
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d("ffmpeg4android","==============================Select button is clicked");
				boolean isAndroidPicker = Prefs.isAndroidSelector(EffectsWiz.this);
			    Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker); 
				if (isAndroidPicker) {
					Intent chooser = new Intent();					
					chooser.setAction(Intent.ACTION_PICK);
				    chooser.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");					
				    startActivityForResult(chooser, PICK_REQUEST_CODE);   
					
				}
				else {
					Intent chooser = new Intent(EffectsWiz.this, FileChooserActivity.class);
					String pickPath = Prefs.getLastPickPath(EffectsWiz.this);
					if (pickPath == null)
						pickPath = inputFolder;
					
					Log.d("ffmpeg4android","pickPath: " + pickPath);
					// Initial directory is the last picked path
					chooser.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));		
					//Allowed file extensions...
					chooser.putExtra("regex_filename_filter", 
							"(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
							
					startActivityForResult(chooser, PICK_REQUEST_CODE);
				}
			}
		});	
		
		// Preview refreshes inputFolder and inputFilePath from the screen, marks the run as a
		// preview so buildCommand adds -ss and a two-second -t, and runs the simple transcode
		// path. On a null command it re-enables Convert and stops.
		Button previewButton = (Button)findViewById(R.id.preview_button_reen);
		previewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.d("ffmpeg4android", "preview button is clicked");
				TextView tv  = (TextView)findViewById(R.id.working_folder_view_reen);
				inputFolder = tv.getText().toString();
				
				EditText et  = (EditText)findViewById(R.id.input_file_name_edit_reen);
				inputFilePath = inputFolder + et.getText().toString();				
				invokeType = INVOKE_TYPE_PREVIEW;
				commandStringArr = buildCommand();
				if (commandStringArr == null ) {
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;
				}
				
				runTranscodingBaseSimple();
			}
		});
		
		// The folder picker starts at sdcardRootPath and lists directories only; the static
		// Prefs.isFolderSelection flag set here is what sets this pick apart from the file picks
		// that share PICK_REQUEST_CODE.
		Button outputFolderButton = (Button)findViewById(R.id.select_button_output_folder);
		outputFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d("ffmpeg4android", "Select output folder button is clicked");
				Intent chooser = new Intent(EffectsWiz.this, FileChooserActivity.class);
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
				chooser.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				chooser.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				Prefs.isFolderSelection = true;
				startActivityForResult(chooser, PICK_REQUEST_CODE);
			}
		});
		
		// Play registers the output in MediaStore and opens it with ACTION_VIEW; the path is the
		// output folder plus outputFile, which buildCommand sets. The button starts disabled.
		playButton = (Button)findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String videoFile = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android","Play button is clicked, playing: " + videoFile);
				ContentValues content = new ContentValues(4);
				content.put(MediaStore.Video.Media.TITLE, outputFile);
				content.put(MediaStore.Video.Media.DATE_ADDED,  System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				content.put(MediaStore.Video.Media.DATA, videoFile);
				ContentResolver resolver = getContentResolver();

				Uri uri = null;
				uri = FileUtils.insertToMediaStore(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						content);
				Log.d("ffmpeg4android", "content uri: " +uri);
				// When the insert yields no URI, an existing MediaStore entry is looked up by file
				// path instead.
				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					String contentUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), videoFile);
					if (contentUri != null) {
						uri = Uri.parse(contentUri);
						Log.d("ffmpeg4android", "content uri(after fix 1): " +uri);						
					}					
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);

				boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();				
				if ((uri == null) || isKitkatOrAbove) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " +isKitkatOrAbove);
					videoFile = "file://" + videoFile;
					uri = Uri.parse(videoFile);					
					Log.d("ffmpeg4android", "content uri(after fix 2): " +uri);	
					
				}	
				intent.setDataAndType(uri, "video/mp4");
								
				startActivity(intent);				
			}
		});	
		playButton.setEnabled(false);
		
	    shareButton = (Button) findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d("ffmpeg4android","Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android","outputFileURL: " + outputFileURL);
				ContentValues content = new ContentValues(4);
				content.put(MediaStore.Video.Media.TITLE, outputFile);
				content.put(MediaStore.Video.Media.DATE_ADDED,  System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				content.put(MediaStore.Video.Media.DATA, outputFileURL);
				ContentResolver resolver = getContentResolver();

				Uri uri = null;
				uri = FileUtils.insertToMediaStore(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						content);
				Log.d("ffmpeg4android", "content uri: " +uri);
				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					String contentUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					if (contentUri != null) {
						uri = Uri.parse(contentUri);
						Log.d("ffmpeg4android", "content uri(after fix 1): " +uri);						
					}					
				}				
				
				Intent share = new Intent(Intent.ACTION_SEND);
				
				if (uri == null) {
					Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
					uri = Uri.parse("file://" + outputFileURL);
				}
												
				share.setType("video/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share, "Share using"));									
			}
		});
	    shareButton.setEnabled(false);

		
		// Each spinner gets an adapter built from a string-array resource and a listener that
		// stores the chosen text; buildCommand reads those stored strings, so each one stays null
		// until its listener has run.
		resSpinner = (Spinner)findViewById(R.id.res_spinner_comp);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.size_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    resSpinner.setAdapter(adapter);
	    resSpinner.setOnItemSelectedListener(new ResSpinListener());
	   
	    
	    fpsSpinner = (Spinner)findViewById(R.id.fps_spinner_comp);
		adapter = ArrayAdapter.createFromResource(
	            this, R.array.rate_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    fpsSpinner.setAdapter(adapter);
	    fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
		
	    audioEncSpinner = (Spinner)findViewById(R.id.audio_encoding_spinner);
		adapter = ArrayAdapter.createFromResource(
	            this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    audioEncSpinner.setAdapter(adapter);
	    audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());	    

	    
	    curvesSpinner = (Spinner)findViewById(R.id.curves_spinner_comp);
	    
	    // The curve spinner uses SpinnerCurevesCustomAdapter over its static strings list with a
	    // custom row layout; CurvesSpinListener treats positions above 9 as custom .acv curves.
	    SpinnerCurevesCustomAdapter spinnerCurvesCustomAdapter = new SpinnerCurevesCustomAdapter(getApplicationContext(), 
					R.layout.row_spinner_curves, SpinnerCurevesCustomAdapter.strings);					
		curvesSpinner.setAdapter(spinnerCurvesCustomAdapter);
		curvesSpinner.setOnItemSelectedListener(new CurvesSpinListener());

	    
	    bitrateSpinner = (Spinner)findViewById(R.id.bitrate_spinner_comp);
		adapter = ArrayAdapter.createFromResource(
	            this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    bitrateSpinner.setAdapter(adapter);
	    bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
	    
	    
		// Convert builds the full-run command, disables itself while the run starts and hands off
		// to runTranscodingBase; a null command leaves it enabled so the user can correct the
		// input.
		convertButton = (Button)findViewById(R.id.convert_button_reen);
		convertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invokeType = INVOKE_TYPE_REGULAR; // a full run, not the preview's short clip
				commandStringArr = buildCommand();
				if (commandStringArr == null ) {
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;					
				}
				convertButton.setEnabled(false);
				runTranscodingBase();				
			}
		});
		
		// Showing the user previously selected folder.
		if (inputFolder != null)
			((TextView)findViewById(R.id.working_folder_view_reen)).setText(inputFolder);

		// When FileUtils.checkIfCurveFilesCopyNeeded(demoVideoFolder) is true,
		// handleCopyOfCurvesFiles is called; the custom-curve branch of buildCommand builds its
		// psfile paths inside demoVideoFolder.
		if (FileUtils.checkIfCurveFilesCopyNeeded(demoVideoFolder)) {
			handleCopyOfCurvesFiles();
		}
	}

	/**
	 * Only logs; this screen starts its work from the Convert and Preview buttons.
	 */
	public void invokeService() {
		Log.i("ffmpeg4android", "invokeService empty called");
		
	}
	
	
	/**
	 * Assembles the ffmpeg arguments in a fixed order: -y, -i input, -strict experimental, an
	 * optional -vf curves filter, advanced-only size, aspect, frame-rate and audio options, -b
	 * bitrate, preview-only -ss and -t, -vcodec mpeg4, simple-only audio options, then the output
	 * path. Each failed check stores a message with setFileErrorMessage, shows dialog 100 and
	 * returns null, so callers must test for null. removeDialog before showDialog makes Android
	 * rebuild the dialog, so the new message is shown.
	 */
	private String[] buildCommand() {
		
		// A manual bitrate must parse as a long of at least 5; 800 later becomes -b 800k, while 3,
		// an empty field or text is refused before any other check.
		if (_bitrate.equals("MANUAL")) {
			_bitrateManual = ((EditText)findViewById(R.id.bitrate_manual_edit)).getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: "+ _bitrateManual);
			
			boolean isValidBitrate;
			try {
				if (Long.parseLong(_bitrateManual) >= 5) {
					isValidBitrate = true;
				}
				else {
					isValidBitrate = false;
				}

			}
			catch (NumberFormatException e) {
				isValidBitrate = false;
			}
			if (!isValidBitrate) {
				String bitrateMessage = getString(R.string.bitrate_invalid_message);
				bitrateMessage = String.format(bitrateMessage, _bitrateManual);
				setFileErrorMessage(bitrateMessage);
				removeDialog(100);
				showDialog(100);     
				return null;
			}		

		}
		
		ArrayList<String> commandArr = new ArrayList<String>();	
		commandArr.add("ffmpeg");
		commandArr.add("-y");
		commandArr.add("-i");
		
		
		// inputFolder is overwritten from the on-screen folder, so edits to that view take effect
		// on each build.
		inputFolder = ((TextView)findViewById(R.id.working_folder_view_reen)).getText().toString();
		EditText workingFileEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		commandArr.add(inputFolder + workingFileEdit.getText().toString());
		
		commandArr.add("-strict");
		commandArr.add("experimental");
		
		// Curves Times
		String startTimeStr;
		// Defaults of 0 to 2 seconds apply when time selection is off or parsing fails. If
		// getTimeInSecs returns 5 and 12, the filter gains enable='between(t,5,12)' and acts only
		// inside that span.
		long startTimeSeconds = 0;
		String endTimeStr;
		long endTimeSeconds = 2;
		if (isCurvTimeSel) {
			EditText  etStartTime = (EditText)findViewById(R.id.curves_start_time_edit);
			EditText  etEndTime = (EditText)findViewById(R.id.curves_end_time_edit);
			startTimeStr = etStartTime.getText().toString().trim();
			endTimeStr = etEndTime.getText().toString().trim();
			try {
				startTimeSeconds = DateUtils.getTimeInSecs(startTimeStr);
				endTimeSeconds = DateUtils.getTimeInSecs(endTimeStr);
			} catch (ParseException e) {
				Log.e("ffmpeg4android", "failed to get start/end from: " + startTimeStr + " "+ endTimeStr + " using default");
				startTimeSeconds = 0; // both times take their defaults, not a reversed range
			}		
			
		}
		
		
		// The filter choice is exclusive and ordered: a manually chosen .acv file first, then a
		// custom spinner curve read from demoVideoFolder, then a built-in preset unless the choice
		// is none. Only the manual branch can stop the build, when no file has been picked.
		if (isManualCurvFileSel) {
			Log.i("ffmpeg4android", "using acvFilePath curves");
			if (acvFilePath == null) {
				Log.i("ffmpeg4android", "acvFilePath is NULL");
				String errMessage = getString(R.string.manual_curves_invalid_message);
				setFileErrorMessage(errMessage);
				removeDialog(100);
				showDialog(100);     
				return null;				
			}
			if (isCurvTimeSel) {
				commandArr.add("-vf");   
				commandArr.add("curves=enable='between(t," + startTimeSeconds + "," + endTimeSeconds + ")':psfile="+acvFilePath);					

			}			
			else {
				commandArr.add("-vf");   
				commandArr.add("curves=psfile=" + acvFilePath);					
			}
			
		}
		else if (isCustomCurves) {
			Log.i("ffmpeg4android", "using custom curves");
			// Custom curves build the path demoVideoFolder + name + .acv, so a label such as My
			// Look reads my_look.acv. An empty name adds no filter and the build goes on.
			if ((_curves != null) && (!_curves.equals(""))) {
				
				if (isCurvTimeSel) {
					commandArr.add("-vf");   
					commandArr.add("curves=enable='between(t," + startTimeSeconds + "," + endTimeSeconds + ")':psfile=" + demoVideoFolder + _curves + ".acv");					

				}
				else {
					commandArr.add("-vf");   
					commandArr.add("curves=psfile=" + demoVideoFolder + _curves + ".acv");					
				}
			}
			else {
				Log.e("ffmpeg4android", "No custom curve was found");
			}
		}
		
		else if (!_curves.equals("none")) { 
			
			// Presets go through the preset option inside the time-limited form; without a time
			// range the name is passed as curves=<name>.
			if (isCurvTimeSel) {
				commandArr.add("-vf");   
				commandArr.add("curves=enable='between(t," + startTimeSeconds + "," + endTimeSeconds + ")':preset=" + _curves);					
			}
			else {
				commandArr.add("-vf");   
				commandArr.add("curves=" + _curves);				
			}
			
	
		}
		else
			Log.i("ffmpeg4android", "no curves");
		
		String inputFileFullPath = inputFolder + workingFileEdit.getText().toString();
		
		// The input must exist and hold at least 100 bytes; otherwise the full path is shown in
		// the message. A valid size is kept in the static Prefs.inputFileSize.
		long fileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFileFullPath);
		if ( fileSize < 100) {		
			String fileMessage = getString(R.string.input_file_not_found_message);
			fileMessage = String.format(fileMessage, inputFileFullPath);
			setFileErrorMessage(fileMessage);
			removeDialog(100);
			showDialog(100);   
			return null;
		}		
		else {
			Prefs.inputFileSize = fileSize;
		}	
		
		// The extension and space checks run on the full input path, and each failure puts that
		// path into its formatted message.
		if (!FileUtils.isValidVideoExtension(inputFileFullPath)) {
			String fileMessage = getString(R.string.file_video_ext_error_message);
			fileMessage = String.format(fileMessage, inputFileFullPath);
			setFileErrorMessage(fileMessage);
			removeDialog(100);
			showDialog(100);   
			return null;
		}	
		
		if (FileUtils.isFileContainSpaces(inputFileFullPath)) {
			String fileMessage = getString(R.string.input_file_contains_spaces_message);
			fileMessage = String.format(fileMessage, inputFileFullPath);
			setFileErrorMessage(fileMessage);
			removeDialog(100);
			showDialog(100);   
			return null;
		}
		
	
					
		// Only the advanced interface sends size, aspect, frame-rate and audio choices. Re-encode
		// gives 48000 bit/s stereo at 22050 Hz, Re-encode mp3 uses libmp3lame at 64k, No Audio
		// drops the stream with -an, and any other label copies the audio.
		if (! Prefs.interfaceSimple) {
			Log.i("ffmpeg4android", "==== setting complex interface command=====");
			if (!_resolution.equals("Original")) {
				commandArr.add("-s");   
				commandArr.add(_resolution);
				commandArr.add("-aspect");   
				commandArr.add(_aspect);				
			}
			else
				Log.d("ffmpeg4android", "Original resolution selected");
			commandArr.add("-r");
			commandArr.add(_fps);
			
			if (_audioEnc.equals("Re-encode")) {	
				commandArr.add("-ab");
				commandArr.add("48000");
				commandArr.add("-ac");
				commandArr.add("2");
				commandArr.add("-ar");
				commandArr.add("22050");
			}
			else if (_audioEnc.equals("Re-encode mp3")) {	
				commandArr.add("-acodec");
				commandArr.add("libmp3lame");
				commandArr.add("-ab");
				commandArr.add("64k");			
				commandArr.add("-ac");
				commandArr.add("2");
				commandArr.add("-ar");
				commandArr.add("22050");
			}
			else if (_audioEnc.equals("No Audio")) {
				commandArr.add("-an");
			}
			else {
				commandArr.add("-acodec");
				commandArr.add("copy");				
			}				
		}

		// Bitrate labels are matched by prefix: DEFAULT and any unmatched label give 2097k, LOW
		// 150k, HIGH 15496k, and MANUAL the validated number with k appended.
		if (_bitrate.startsWith("DEFAULT")) {
			commandArr.add("-b");   
			commandArr.add("2097k");
		}
		else if (_bitrate.startsWith("LOW")) {
			commandArr.add("-b");
			commandArr.add("150k");
		}
		else if (_bitrate.startsWith("HIGH")) {
			commandArr.add("-b");
			commandArr.add("15496k");	
		}
		else if (_bitrate.startsWith("MANUAL")) {
			commandArr.add("-b");
			commandArr.add(_bitrateManual + "k");
		}
		else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			commandArr.add("-b");
			commandArr.add("2097k");
		}	
				
		// A preview encodes two seconds: from the start-time text as typed when time selection is
		// on, else from zero. -ss receives that raw text, not the parsed seconds.
		if (invokeType == INVOKE_TYPE_PREVIEW)	{

			if (isCurvTimeSel) {
				EditText etStartTime  = (EditText)findViewById(R.id.curves_start_time_edit);
				String startTimeUserStr = etStartTime.getText().toString().trim();
				commandArr.add("-ss");   
				commandArr.add(startTimeUserStr);

				commandArr.add("-t");				
				commandArr.add("00:00:02");
			}
			else {
				commandArr.add("-ss");   
				commandArr.add("00:00:00");  
				commandArr.add("-t");				
				commandArr.add("00:00:02");
			}

		}
		
		commandArr.add("-vcodec");
		commandArr.add("mpeg4");
		
		
		// Simple mode has no audio spinner, so fixed audio options follow the codec: 48000 bit/s,
		// two channels, 22050 Hz.
		if (Prefs.interfaceSimple) {
				commandArr.add("-ab");
				commandArr.add("48000");
				commandArr.add("-ac");
				commandArr.add("2");
				commandArr.add("-ar");
				commandArr.add("22050");		
		}
		
		// outputFile is kept in the shared field because Play and Share rebuild the output path
		// from it.
		EditText outputFileEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
		outputFile = outputFileEdit.getText().toString();	

		commandArr.add(_prefs.getOutFolder() + outputFile);
		
		String outputFileFullPath = _prefs.getOutFolder() + outputFile;
		// The output checks run after the list is built: the full paths must differ, the output
		// must pass the FileUtils .mp4 check and it must contain no spaces.
		if (inputFileFullPath.equals(outputFileFullPath)) {
			String errMessage = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(errMessage);			
			removeDialog(100);
			showDialog(100);     
			return null;
		}
		
		if (!FileUtils.isValidMp4Extension(outputFileFullPath)) {
			String fileMessage = getString(R.string.file_video_mp4_error_message);
			fileMessage = String.format(fileMessage, outputFileFullPath);
			setFileErrorMessage(fileMessage);
			removeDialog(100);
			showDialog(100);   
			return null;
		}					
		
		if (FileUtils.isFileContainSpaces(outputFileFullPath)) {
			String errMessage = getString(R.string.output_file_contains_spaces_message);
			errMessage = String.format(errMessage, outputFileFullPath);
			setFileErrorMessage(errMessage);
			removeDialog(100);
			showDialog(100);   
			return null;
		}		
		

		
		return commandArr.toArray(new String[commandArr.size()]);
	}

	
	/**
	 * Fills only the views whose arguments are non-null, then derives the output name from
	 * whatever the input-name field now holds: the text before the first dot plus .mp4.
	 * clip.final.avi becomes clip.mp4, and a name without a dot just gains .mp4.
	 */
	@Override
	public void setInputFolderAndInputFile(String folder, String inputFile, String outputFolder) {
		if (outputFolder != null)
			((TextView)findViewById(R.id.output_folder_view_comps)).setText(outputFolder);

		if (folder != null)
			((TextView)findViewById(R.id.working_folder_view_reen)).setText(folder);
		
		if (inputFile != null)
			((EditText)findViewById(R.id.input_file_name_edit_reen)).setText(inputFile);
		
		EditText outputFileEditTxt = (EditText)findViewById(R.id.output_file_name_edit_reen);
		String outFile = ((EditText)findViewById(R.id.input_file_name_edit_reen)).getText().toString();
        String[] outFileArr = outFile.split("\\.");
        
        Log.d("ffmpeg4android", "setting output file name: " + outFileArr[0]);
        outputFileEditTxt.setText(outFileArr[0] + ".mp4");
	}
	
	
	//Menu
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		super.onCreateOptionsMenu(menu);
  		
  		// Adds four items with ids 26 for help, 36 for preferences, 38 for the simple/advanced
  		// toggle and 5 for MainAct; onOptionsItemSelected switches on these ids.
  		menu.add(Menu.NONE, 26, Menu.NONE, R.string.menu_help)
  		.setIcon(android.R.drawable.ic_menu_help);
  		menu.add(3, 36, 3, R.string.menu_prefs)
  		.setIcon(android.R.drawable.ic_menu_preferences);  
  		  		
  		menu.add(4, 38, 4, R.string.toggle_adv_sim)
  		.setIcon(android.R.drawable.ic_menu_view);
  		
  		menu.add(8, 5, 8, R.string.menu_menu)
  		.setIcon(android.R.drawable.ic_menu_view);  



  		return true;
  	}
  	

  	
  	/**
  	 * Handled ids return true; any other id goes to the superclass.
  	 */
  	public boolean onOptionsItemSelected(MenuItem item) {
  		switch (item.getItemId()) {

  		case 4:
  			showDialog(0);
  			break;

  		case 26:
  			//Display the help file
  			showDialog(50);
  			break;
  			
  		case 36:
  			startActivity(new Intent(this, Prefs.class));
  			break;
  			
  		// Flips the static interface flag and starts a new EffectsWiz, so onCreate applies the
  		// matching visibility and buildCommand takes the matching branches.
  		case 38:
  			
  			if (Prefs.interfaceSimple) {
  				Prefs.interfaceSimple = false;
  				Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE, simple: " + Prefs.interfaceSimple);
  			}
  			else {
  				Prefs.interfaceSimple = true; 
  				Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE, simple: " + Prefs.interfaceSimple);
  			}
  			startAct(EffectsWiz.class);	
  			break;	
  			
  		case 5:
  			Log.d("ffmpeg4android", "main wizards selected.");
  			startAct(MainAct.class);
  			break;	

  			
  		case 39:
  			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tips.example/tips-and-tricks.html")));  			
  			break;  			
  		default: return super.onOptionsItemSelected(item);
  		}

  		return true;
  	}
  	
  	/**
  	 * Starts the given class with a plain intent and no flags, so this screen stays on the back
  	 * stack.
  	 */
  	@Override
  	public void startAct(Class nextClass) {		
  		Intent intent = new Intent(this, nextClass);	
  		Log.d("ffmpeg4android", "Starting act:" + nextClass);
  		startActivity(intent);		
  	}
  	  	
  	  	 		
  	/**
  	 * Reads the folder and file name from the screen, trimmed, into the shared fields that
  	 * callPrevAct forwards.
  	 */
  	private void getInputFilePathAndWorkingFolderFromUI() {
  		inputFolder = ((TextView)findViewById(R.id.working_folder_view_reen)).getText().toString().trim();
  		EditText workingFileEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
  		inputFilePath = inputFolder + workingFileEdit.getText().toString().trim();		
  	}
  	
  	/**
  	 * Opens VideoplayerActivity with the current input path, the folder and callerAct effects;
  	 * onResume of this class reads startTimeStr and endTimeStr from the intent that started it.
  	 */
  	private void callPrevAct() {
  		getInputFilePathAndWorkingFolderFromUI();
  		Log.d("ffmpeg4android", "starting preview.");
  		Intent intent = new Intent(this, VideoplayerActivity.class);

  		intent.putExtra("inputFilePath", inputFilePath);
  		intent.putExtra("inputFolder", inputFolder);
  		intent.putExtra("callerAct", "effects");
  		startActivity(intent);
  	}	
  	
	/**
	 * Applies the times and paths carried in the starting intent's extras. Nothing changes when
	 * both time extras are absent; if only one is present, the other takes its default, 00:00:00
	 * for start or 00:00:01 for end.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android","main onResume()");
		
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			
			if (getIntent().getExtras().getString("startTimeStr") == null
					&& getIntent().getExtras().getString("endTimeStr") == null) {
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			}
			else {
				
				if (getIntent().getExtras().getString("startTimeStr") != null) {
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				}
				else
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				
				
				if (getIntent().getExtras().getString("endTimeStr") != null) {
					endTimeStr =getIntent().getExtras().getString("endTimeStr");
				}
				else {
					Log.w("ffmpeg4android", "endTimeStr is null, using default");
				}
				
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
				
				EditText  etStartTime = (EditText)findViewById(R.id.curves_start_time_edit);
				etStartTime.setText(startTimeStr);
				
				EditText etEndTime  = (EditText)findViewById(R.id.curves_end_time_edit);
				etEndTime.setText(endTimeStr);	
				
				// getting the working folder and input file
				if (getIntent().getExtras().getString("inputFolder") != null) {
					inputFolder = getIntent().getExtras().getString("inputFolder");
				}
				else 
					Log.w("ffmpeg4android", "workingFolder is null after preview");
				
				if (getIntent().getExtras().getString("inputFilePath") != null) {
					inputFilePath = getIntent().getExtras().getString("inputFilePath");
				}	
				else 
					Log.w("ffmpeg4android", "intputFilePath is null after preview");
				
				
				String fileName = FileUtils.getFileNameFromFilePath(inputFilePath);		
				Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + fileName);
				
				
				setInputFolderAndInputFile(inputFolder, fileName, null); 
				getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
				getIntent().removeExtra("endTimeStr");
				
			}	
			
		}
	}

	/**
	 * Stores the chosen resolution text and recomputes _aspect straight away from the same
	 * selection.
	 */
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			_resolution = parent.getItemAtPosition(pos).toString();		
			Log.d("ffmpeg4android","selectedRes: " + _resolution);
			calcAspectFromRes();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	

	/**
	 * The frame-rate text goes to -r unchanged, and only in the advanced interface.
	 */
	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			_fps = parent.getItemAtPosition(pos).toString();			
			Log.d("ffmpeg4android","selectedFPS: " + _fps);

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	
	/**
	 * buildCommand compares this label with exact strings; any label other than the three named
	 * ones means the audio is copied.
	 */
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			_audioEnc = parent.getItemAtPosition(pos).toString();			
			Log.d("ffmpeg4android","_audioEnc: " + _audioEnc);

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	/**
	 * Besides storing the label, shows the manual bitrate field and its caption for labels
	 * starting with MANUAL and hides them for all others.
	 */
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			_bitrate = parent.getItemAtPosition(pos).toString();			
			EditText bitrateManualEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
			TextView bitrateManualView = (TextView)findViewById(R.id.bitrate_manual_view);		
			
			Log.d("ffmpeg4android","_bitrate: " + _bitrate);
			if (_bitrate.startsWith("MANUAL")) {
				bitrateManualEdit.setVisibility(View.VISIBLE);
				bitrateManualView.setVisibility(View.VISIBLE);				
			}
			else {
				bitrateManualEdit.setVisibility(View.GONE);
				bitrateManualView.setVisibility(View.GONE);				
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}	
	
	
	/**
	 * Turns the label into a file-style name, for example My Look into my_look, and sets
	 * isCustomCurves by position: 0 to 9 are presets, 10 and above are custom curve files.
	 */
	public class CurvesSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			String curvesOriginal = parent.getItemAtPosition(pos).toString();			
			Log.d("ffmpeg4android","curvesOriginal: " + curvesOriginal);
			_curves = curvesOriginal.replaceAll(" ", "_").toLowerCase();
			Log.d("ffmpeg4android","_curves: " + _curves);
			
			if (pos > 9)	{
				Log.i("ffmpeg4android", "custome curves true");
				isCustomCurves = true;
			}
			else {
				Log.i("ffmpeg4android", "custome curves false");
				isCustomCurves = false;
			}
			

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}	
}
