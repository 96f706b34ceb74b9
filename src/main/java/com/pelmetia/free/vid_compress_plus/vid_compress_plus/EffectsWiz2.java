/*
 * Builds and runs an ffmpeg "curves" colour-adjustment command for a chosen input video, writing
 * an mpeg4 output file. Inside onCreate, three seek bars set the red, green and blue offsets, and
 * spinners fill the resolution, fps, audio and bitrate fields. buildCommand reads those fields and
 * the folder and file text views, validates them, and returns the argument array that the base
 * class runs, either as a two-second preview or as a full job. onResume takes start and end times
 * returned from the video player and puts them into the time boxes used by the optional
 * time-limited curves filter.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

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
import android.widget.SeekBar;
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
 * Relies on BaseWizard for the shared state it reads and writes (inputFolder, inputFilePath,
 * outputFile, invokeType, commandStringArr and the buttons) and for runTranscodingBase and
 * runTranscodingBaseSimple. buildCommand must fill commandStringArr before either of those is
 * called.
 */
public class EffectsWiz2 extends BaseWizard  {

	// GUI controls
	private Spinner resSpinner;
	private Spinner fpsSpinner;
	private Spinner audioEncSpinner;
	private Spinner bitrateSpinner;
    
	/**
	 * Spinner selections, stored as the item text. buildCommand compares them against literal
	 * labels such as "Original", "Re-encode" and "MANUAL", so the labels in the array resources
	 * must match those strings. Spinner reports its initial selection to the listener, which is
	 * how these fields first get values.
	 */
	private String _resolution = null;
	private String _fps = null;
	private String _aspect = null;
	private String _bitrate = null;
	private String _audioEnc = null;
	private String _bitrateManual = null;
	
	/**
	 * Colour offsets in the range -50..50, taken from a seek bar's progress minus 50 when the user
	 * lifts a finger. They stay at -1 until a bar is first released, which gives a curve point of
	 * 0.5 + (-1/100) = 0.49.
	 */
	private int valueR = -1;
	private int valueG = -1;
	private int valueB = -1;
	/**
	 * Static, so the checkbox state outlives this activity instance. That matters because the
	 * simple/advanced toggle in the menu starts a fresh EffectsWiz2, and onCreate restores the
	 * checkbox and layout visibility from this value.
	 */
	private static boolean isCurvTimeSel = false;
	
	/**
	 * Sets _aspect from a "WIDTHxHEIGHT" resolution label. A label without an "x", such as
	 * "Original", splits into one piece and leaves _aspect unchanged. buildCommand only uses
	 * _aspect when the resolution is not "Original", so this never matters there.
	 */
	private void calcAspectFromRes() {
		
		if (_resolution!= null) {
			String[] resArr = _resolution.split("x");
			if (resArr != null && resArr.length > 1) {
				int width = Integer.parseInt(resArr[0]);
				int height = Integer.parseInt(resArr[1]);
				
				// Float division is needed here, because integer 1280/720 would give 1 and match
				// nothing.
				float aspectF = (float)width / (float)height;
				Log.d("ffmpeg4android","aspect float: " + aspectF);
				
				
				// Each ratio is matched with a narrow open range. For example, 1280x720 gives
				// 1.7778 → "16:9", 720x1280 gives 0.5625 → "9:16", 640x480 gives 1.333 → "4:3",
				// and 480x640 gives 0.75 → "3:4".
				if (aspectF > 1.77 && aspectF < 1.78) {
					_aspect = "16:9";
				} else if (aspectF > 0.55 && aspectF < 0.57) {
					_aspect = "9:16";
				} else if (aspectF  > 0.74 && aspectF < 0.76) {
					_aspect = "3:4";
				} else if (aspectF  > 1.33 && aspectF < 1.34) {
					_aspect = "4:3";
				} else if (aspectF  > 1.54 && aspectF < 1.56) {
					_aspect = "14:9";
				} else if (aspectF  > 0.63 && aspectF < 0.65) {
					_aspect = "9:14";
				} else {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android","aspect : " + _aspect);
			}
			
		}
			
	}

	/**
	 * Wires up every control and listener, then fills the folder views. It leaves the play and
	 * share buttons disabled until something else enables them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prefs set context
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// Returns before setContentView, so no layout or listener is set up while a transcode flag
		// is set in Prefs. The user only sees the toast.
		if (Prefs.transcodingIsRunning==true ) {
			Log.i("ffmpeg4android","Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.effects_wiz2);
		
		// Simple mode hides the resolution, fps and audio controls. buildCommand matches this by
		// skipping those options and adding fixed audio settings instead.
		if (Prefs.interfaceSimple) {
			Log.i("ffmpeg4android","==Simple Interface Selected==");
			findViewById(R.id.res_spinner_comp_text_view).setVisibility(View.GONE);
			findViewById(R.id.res_spinner_comp).setVisibility(View.GONE);
			findViewById(R.id.fps_spinner_comp_text_view).setVisibility(View.GONE);
			findViewById(R.id.fps_spinner_comp).setVisibility(View.GONE);
			findViewById(R.id.audio_encoding_spinner_text_view).setVisibility(View.GONE);
			findViewById(R.id.audio_encoding_spinner).setVisibility(View.GONE);

		} 
		
		final TextView redValueView = (TextView)findViewById(R.id.seekBar_red_val);
		SeekBar redSeekBar = (SeekBar)findViewById(R.id.seekBar_red);
		redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android","onStopTrackingTouch: " + seekBar.getProgress());
				// The bar's progress is shifted down by 50 so the displayed value is centred on
				// zero. For example, progress 70 shows 20 and later becomes the curve point
				// 0.5/0.7. Only the release updates the value, not each drag step.
				valueR = seekBar.getProgress();
				valueR = valueR - 50;
				redValueView.setText(Integer.toString(valueR));
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});
		
		final TextView greenValueView = (TextView)findViewById(R.id.seekBar_green_val);
		SeekBar greenSeekBar = (SeekBar)findViewById(R.id.seekBar_green);
		greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android","onStopTrackingTouch: " + seekBar.getProgress());
				valueG = seekBar.getProgress();
				valueG = valueG - 50;
				greenValueView.setText(Integer.toString(valueG));
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});
		
		final TextView blueValueView = (TextView)findViewById(R.id.seekBar_blue_val);
		SeekBar blueSeekBar = (SeekBar)findViewById(R.id.seekBar_blue);
		blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android","onStopTrackingTouch: " + seekBar.getProgress());
				valueB = seekBar.getProgress();
				valueB = valueB - 50;
				blueValueView.setText(Integer.toString(valueB));
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});
		       
		
        // Restores the time-range section from the static flag, so a recreated activity shows the
        // same state the user left.
        if (isCurvTimeSel) {
        	findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
        	((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(true);
        } else {
        	findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
        	((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(false);
        }
		
		// Clicking the checkbox keeps three things in step: the visibility of the time section,
		// the static flag, and whether buildCommand wraps the filter in an enable='between(...)'
		// window.
		final CheckBox curvTimeSelCheckBox = (CheckBox)findViewById(R.id.curv_time_sel_checkbox);
		curvTimeSelCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (curvTimeSelCheckBox.isChecked()) {
					Log.i("ffmpeg4android","==curvTimeSelCheckBox checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
					isCurvTimeSel = true;
				} else {
					Log.i("ffmpeg4android","==curvTimeSelCheckBox un checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
					isCurvTimeSel = false;
				}
			}
		});
		
		
		//curves_select_button_start_time
		Button curves_select_button = (Button)findViewById(R.id.curves_select_button_start_time);
		// Both time buttons open the video player with the current input. Picked times come back
		// through the intent extras handled in onResume.
		curves_select_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callPrevAct();
			}
		});
		
		curves_select_button = (Button)findViewById(R.id.curves_select_button_duration_time);
		curves_select_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callPrevAct();
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.output_folder_view_comps);
		textView.setText(_prefs.getOutFolder());
		
		textView = (TextView)findViewById(R.id.working_folder_view_reen);
		textView.setText(demoVideoFolder);
		
		// Falls back to the default video folder when no input folder was set yet. The default
		// file name from resources is then appended to form inputFilePath.
		if (inputFolder==null) {
			inputFolder = demoVideoFolder;
			Log.d("ffmpeg4android","Setting input folder from default");
		} else {
			Log.d("ffmpeg4android","OnCreate Setting input folder: " + inputFolder);
		}
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
		
		selectButton = (Button) findViewById(R.id.select_button_compress);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android","==============================Select button is clicked");
				Intent intent = null;
				// Chooses between the system picker (ACTION_PICK on video content) and the bundled
				// file chooser rooted at the last picked path. Both return under
				// PICK_REQUEST_CODE.
				boolean isAndroidPicker = Prefs.isAndroidSelector(EffectsWiz2.this);
				Log.d("ffmpeg4android","isAndroidPicker: "  + isAndroidPicker);
				if (isAndroidPicker) {
					intent = new Intent();
			    	intent.setAction(Intent.ACTION_PICK);
			    	intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");
			    	EffectsWiz2.this.startActivityForResult(intent, PICK_REQUEST_CODE);
				} else {
					intent = new Intent(EffectsWiz2.this, FileChooserActivity.class);
					String pickPath = Prefs.getLastPickPath(EffectsWiz2.this);
					if (pickPath == null) {
						pickPath = inputFolder;
					}
					Log.d("ffmpeg4android","pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					// The pattern is case-insensitive because of (?si), and it only accepts names
					// ending in one of the listed video extensions. For example, "clip.MP4" passes
					// and "clip.txt" is hidden.
					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
			}
		});
		
		Button previewButton = (Button) findViewById(R.id.preview_button_reen);
		// Preview re-reads the folder and name from the views, then builds the command with
		// invokeType set to preview. buildCommand then adds a two-second -ss/-t trim before the
		// result is run by runTranscodingBaseSimple.
		previewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android","preview button is clicked");
				TextView textView = (TextView)findViewById(R.id.working_folder_view_reen);
				inputFolder = textView.getText().toString();
				EditText editText = (EditText)findViewById(R.id.input_file_name_edit_reen);
				inputFilePath = inputFolder + editText.getText().toString();
				invokeType = INVOKE_TYPE_PREVIEW;
				commandStringArr = buildCommand();
				if (commandStringArr == null) {
					Log.i("ffmpeg4android","Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;
				}	
				runTranscodingBaseSimple();
			}
		});
		
		Button selectFolderButton = (Button) findViewById(R.id.select_button_output_folder);
		selectFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android","Select output folder button is clicked");
				Intent intent = new Intent(EffectsWiz2.this, FileChooserActivity.class);
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android","pickPath: " + pickPath);
				intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				// The folder chooser reuses PICK_REQUEST_CODE, so this static flag is what marks
				// the request as a directory pick rather than a video pick.
				Prefs.isFolderSelection = true;
				startActivityForResult(intent, PICK_REQUEST_CODE);
				 
			}
		});
		
		// Convert disables itself before starting so a second tap cannot launch another job. If
		// buildCommand returns null it re-enables, so the user can correct the input and retry.
		convertButton = (Button) findViewById(R.id.convert_button_reen);
	    convertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invokeType = INVOKE_TYPE_REGULAR; // a full run, not the preview's short clip
				commandStringArr = buildCommand();
				if (commandStringArr == null) {
					Log.i("ffmpeg4android","Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;
				}	
				convertButton.setEnabled(false);
				runTranscodingBase();
			}
		});

	    playButton = (Button) findViewById(R.id.play_button_reen); 
		// Plays the output in an external viewer. It first inserts the output path into MediaStore
		// to get a content URI, then looks up an existing entry by path if the insert gives null.
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android","Play button is clicked, playing: " + outputFileURL);

				 ContentValues values = new ContentValues(4);
			        values.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
				    values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
				    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				    
				    values.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
				    Uri uri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				    Log.d("ffmpeg4android","content uri: " + uri);
				    if (uri==null) {
				    	Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 1");
				    	String contentUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
				    	if (contentUri != null) {
				    		uri = Uri.parse(contentUri);
				    		Log.d("ffmpeg4android","content uri(after fix 1): " + uri);
				    	}

				    }

				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    
				    //----hack for 4.3----
				    boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
				    if (uri==null || isKitkatOrAbove) {
				    	Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove  );
				    	uri = Uri.parse("file://" + outputFileURL);
				    	Log.d("ffmpeg4android","content uri(after fix 2): " + uri);

					}
				    //---- hack for 4.3 ----
				    
				    intent.setDataAndType(uri, "video/mp4");
				    startActivity(intent); 					
			}
		});
		// Play and share start disabled because outputFile has no finished result yet.
		playButton.setEnabled(false);
		
		shareButton = (Button)findViewById(R.id.share_button_comp); 
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android","Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android","outputFileURL: " + outputFileURL);
				
				ContentValues values = new ContentValues(4);
			    values.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
				values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			    
			    values.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
			    Uri uri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			    Log.d("ffmpeg4android","content uri: " + uri);
			    
			    
			    if (uri==null) {
			    	Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 1");
			    	String contentUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
			    	if (contentUri != null) {
			    		uri = Uri.parse(contentUri);
			    		Log.d("ffmpeg4android","content uri(after fix 1): " + uri);
			    	}
			    }
			    
			    final Intent intent = new Intent(Intent.ACTION_SEND);
			    // ---- Hack for 4.3 start ----
			    if (uri==null) {
			    	Log.w("ffmpeg4android","ContentResolver returned null, 4.3 bug, trying to recover...");
			    	uri = Uri.parse("file://" + outputFileURL);
			    }
			    //---- Hack for 4.3 end ----
			    intent.setType("video/*");
			    intent.putExtra(Intent.EXTRA_STREAM, uri);  
			    EffectsWiz2.this.startActivity(Intent.createChooser(intent, "Share using"));
			    
			}
		}); 
	    shareButton.setEnabled(false);
	    
		// resolution spinner
    	resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
    	// Each spinner is filled from a string-array resource with the standard platform item
    	// layouts. The selected text then goes to the matching field through its listener.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    	        this, R.array.size_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	resSpinner.setAdapter(adapter);
    	resSpinner.setOnItemSelectedListener(new ResSpinListener());
    	//------------------

    	// FPS spinner
    	fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
    	ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
    	        this, R.array.rate_array, android.R.layout.simple_spinner_item);
    	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	fpsSpinner.setAdapter(adapter2);
    	fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
    	//------------------
    	
    	// audio encoding spinner
    	audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
    	ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
    	        this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
    	adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	audioEncSpinner.setAdapter(adapter3);
    	audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
    	//------------------
    	
    	//Bitrate spinner
    	bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
    	ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(
    	        this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
    	adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	bitrateSpinner.setAdapter(adapter4);
    	bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
		
		// Runs after the earlier assignment, so the working folder view shows inputFolder instead
		// of the default folder.
		if (inputFolder!=null) {
			
			textView = (TextView)findViewById(R.id.working_folder_view_reen);
			textView.setText(inputFolder);
			
		} 
		// Copies the curves resource files only when FileUtils reports that a copy is needed for
		// the demo folder.
		if (FileUtils.checkIfCurveFilesCopyNeeded(demoVideoFolder)) {
			handleCopyOfCurvesFiles();
		}
		
	}
	
	/**
	 * Provided so the base class has an implementation. Here it only logs.
	 */
	public void invokeService() {
		Log.i("ffmpeg4android","invokeService empty called");
	}

	/**
	 * Returns the ffmpeg argument array, or null after showing error dialog 100 when any check
	 * fails. Checks run in this order: manual bitrate, input size, input extension, input spaces,
	 * output equal to input, output extension, output spaces. A typical result is ffmpeg -y -i
	 * /in/a.mp4 -strict experimental -vf curves=... -b 2097k -vcodec mpeg4 /out/a.mp4.
	 */
	private String[] buildCommand() {
		
		// The manual value must parse as a long of at least 5 and is later sent as "<value>k". For
		// example, "500" becomes -b 500k, while "abc" or "3" shows the invalid-bitrate dialog.
		if (_bitrate.equals("MANUAL")) {
			EditText manualBitrateEditTxt  = (EditText)findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = manualBitrateEditTxt.getText().toString();
			Log.d("ffmpeg4android","====== _bitrateManual: " + _bitrateManual);
			
			boolean isValidBitrate = false;
			try {
				long bitrateValue = Long.parseLong(_bitrateManual);
				if (bitrateValue >=5) { // minimum accepted bitrate is 5k
					isValidBitrate = true;
				}
			} catch (NumberFormatException e) {
				// not long
			}
			
			if (isValidBitrate == false) {
				String errMessage = String.format(getString(R.string.bitrate_invalid_message), _bitrateManual);				
				setFileErrorMessage(errMessage);
				// removeDialog before showDialog makes the platform rebuild dialog 100 instead of
				// reusing a cached one, so the newly set error message is shown.
				removeDialog(100);
				showDialog(100);
				return null;
			}
		}
		
		// The arguments are built as a list in ffmpeg order: input options, then the video filter,
		// output options, and the output path last.
		ArrayList<String> commandList = new ArrayList<String>();
		
		commandList.add("ffmpeg");
		commandList.add("-y");
		commandList.add("-i");
		
		// The folder is re-read from the view here, so a folder typed or picked after onCreate is
		// the one used.
		inputFolder = ((TextView)findViewById(R.id.working_folder_view_reen)).getText().toString();
		EditText inputText = (EditText)findViewById(R.id.input_file_name_edit_reen);
		String input_file_name = inputText.getText().toString();
		commandList.add(inputFolder + input_file_name);
		commandList.add("-strict");
		commandList.add("experimental");

		
		long startInSecLong = 0;
		long endInSecLong = 2;
		// With the time section off, the values stay 0 and 2 but are not used in the filter. With
		// it on, they are the seconds that DateUtils parses from the two time boxes.
		if (isCurvTimeSel) {
			
			EditText startTime = (EditText)findViewById(R.id.curves_start_time_edit);
			EditText endTime = (EditText)findViewById(R.id.curves_end_time_edit);
			String startTimeString = startTime.getText().toString().trim();
			String endTimeString = endTime.getText().toString().trim();
			
			
			try {
				startInSecLong = DateUtils.getTimeInSecs(startTimeString);
				endInSecLong = DateUtils.getTimeInSecs(endTimeString);
			} catch (ParseException e) {
				Log.e("ffmpeg4android","failed to get start/end from: " + startTimeString + " " + endTimeString + " using default");
				startInSecLong = 0; // both times take their defaults, not a reversed range
			}
		}
		
		// red='0.5/1.5':green='0.5':blue='0.5' 
		String curvCommand = "red='0.5/" +  (0.5+(valueR/100.0)) + "':green='0.5/" + (0.5+(valueG/100.0)) + "':blue='0.5/" + (0.5+(valueB/100.0)) + "'";
		
		// Each colour curve maps input 0.5 to 0.5 plus offset/100. For example, red 20, green 0
		// and blue -30 give red='0.5/0.7':green='0.5/0.5':blue='0.5/0.2'. With the time range on,
		// enable='between(t,start,end)' limits the filter to that window in seconds.
		if(isCurvTimeSel) {
			commandList.add("-vf");
			commandList.add("curves=enable='between(t," + startInSecLong + "," + endInSecLong + ")':" + curvCommand);
		} else {
			commandList.add("-vf");
			commandList.add("curves=" + curvCommand);
		}
		
		String fullFileName = inputFolder + input_file_name;
		
		// check for file existance
		long fileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(fullFileName);
		// Inputs smaller than 100 bytes are rejected as missing. The returned size is kept in
		// Prefs.inputFileSize for use elsewhere.
		if (fileSize < 100) {
			String errMessage = String.format(getString(R.string.input_file_not_found_message),fullFileName);
			setFileErrorMessage(errMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}	
		Prefs.inputFileSize = fileSize;
		
		boolean isValidVideoExten = FileUtils.isValidVideoExtension(fullFileName);
		if (isValidVideoExten == false) {
			String errMessage = String.format(getString(R.string.file_video_ext_error_message),fullFileName);
			setFileErrorMessage(errMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}	
		
		boolean isSpaces = FileUtils.isFileContainSpaces(fullFileName);
		if (isSpaces) {
			String errMessage = String.format(getString(R.string.input_file_contains_spaces_message), fullFileName);
			setFileErrorMessage(errMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// Advanced mode only: scaling and aspect are skipped for "Original", while -r is always
		// added from the fps spinner.
		if (!Prefs.interfaceSimple) {
			Log.i("ffmpeg4android","==== setting complex interface command=====");
			if (!_resolution.equals("Original")) {
				commandList.add("-s");
				commandList.add(_resolution);
				commandList.add("-aspect");
				commandList.add(_aspect);
			} else {
				Log.d("ffmpeg4android","Original resolution selected");
			}
			commandList.add("-r");
			commandList.add(_fps);
			
			// "Re-encode" sets 48000 bit/s stereo at 22050 Hz, "Re-encode mp3" uses libmp3lame at
			// 64k, and "No Audio" drops the audio track. Any other label copies the audio stream
			// unchanged.
			if (_audioEnc.equals("Re-encode")) {
				commandList.add("-ab");
				commandList.add("48000"); // -ab 48000
				commandList.add("-ac");
				commandList.add("2");
				commandList.add("-ar");
				commandList.add("22050"); 

			} else if (_audioEnc.equals("Re-encode mp3")) {
				commandList.add("-acodec");
				commandList.add("libmp3lame");
				commandList.add("-ab");
				commandList.add("64k");
				commandList.add("-ac");
				commandList.add("2");
				commandList.add("-ar");
				commandList.add("22050"); 

			} else if (_audioEnc.equals("No Audio")) {
				
				commandList.add("-an");

			} else {
				commandList.add("-acodec");
				commandList.add("copy");
			}
		}
		
		// The bitrate label is matched by prefix, so labels may carry extra text after the
		// keyword. An unmatched label gets the same 2097k as DEFAULT.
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
			Log.w("ffmpeg4android","can't find bitrate...using default");
			commandList.add("-b");
			commandList.add("2097k");
		}
		
		// Preview is limited to two seconds. It starts at the typed start time when the time
		// section is on, otherwise at zero. Because these options follow -i, ffmpeg applies them
		// to the output.
		if (invokeType == INVOKE_TYPE_PREVIEW) {
			if (isCurvTimeSel) {
				// getting from UI
				EditText startTime = (EditText)findViewById(R.id.curves_start_time_edit);
				String startTimeString = startTime.getText().toString().trim();
				commandList.add("-ss");
				commandList.add(startTimeString);
				commandList.add("-t");
				commandList.add("00:00:02");
			} else {
				commandList.add("-ss");
				commandList.add("00:00:00");
				commandList.add("-t");
				commandList.add("00:00:02");
			}
		}
		
		// The video codec is always mpeg4, whichever mode or bitrate is chosen.
		commandList.add("-vcodec");
		commandList.add("mpeg4");
		
		// Simple mode has no audio spinner, so it always gets the same audio settings as
		// "Re-encode".
		if (Prefs.interfaceSimple) {
			commandList.add("-ab");
			commandList.add("48000"); // -ab 48000
			commandList.add("-ac");
			commandList.add("2");
			commandList.add("-ar");
			commandList.add("22050"); 
		}
		
		
		// outputFile is stored on the shared field as well as used here, because the play and
		// share buttons build their path from it later.
		EditText editText = (EditText)findViewById(R.id.output_file_name_edit_reen);
		outputFile = editText.getText().toString();
		String outputFileFullPath = _prefs.getOutFolder() + outputFile;
		commandList.add(_prefs.getOutFolder() + outputFile);
		
		// The output path is compared as a string against the input, so the same file written
		// through a differently spelled path is not caught here.
		if (fullFileName.equals(outputFileFullPath)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// check output extension
		boolean isValidMp4Extension = FileUtils.isValidMp4Extension(outputFileFullPath);
		if (isValidMp4Extension == false) {
			String errMessage = String.format(getString(R.string.file_video_mp4_error_message),outputFileFullPath);
			setFileErrorMessage(errMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// check output file name spaces
		boolean isSpacesOut = FileUtils.isFileContainSpaces(outputFileFullPath);
		if (isSpacesOut) {
			String errMessage = String.format(getString(R.string.output_file_contains_spaces_message), outputFileFullPath);
			setFileErrorMessage(errMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// convert to String[]
		String[] complexCommand = {""};
		// toArray allocates a correctly sized array whenever the list is longer than the
		// one-element seed, which is always the case here.
		complexCommand = commandList.toArray(complexCommand);
		
		return complexCommand;
		
	}
	/**
	 * Fills only the views whose arguments are non-null. The output name is always rederived from
	 * whatever input name the view then holds.
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolder, String inputFilename, String outFolder) {

		if (outFolder!= null) {
			TextView textView = (TextView)findViewById(R.id.output_folder_view_comps);
			textView.setText(outFolder);
		}
		if (inputFolder!= null) {
			TextView textView = (TextView)findViewById(R.id.working_folder_view_reen);
			textView.setText(inputFolder);
		}
		if (inputFilename!= null) {
			EditText editText = (EditText)findViewById(R.id.input_file_name_edit_reen);
			editText.setText(inputFilename);
		}
		
		EditText editText = (EditText)findViewById(R.id.output_file_name_edit_reen);
		EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
		String outFile = inputFileName.getText().toString();
		// Keeps the text before the first dot and appends ".mp4". For example, "clip.final.mov" →
		// "clip.mp4", and an empty name gives ".mp4".
		String[] out = outFile.split("\\."); // need to scape the dot
		Log.d("ffmpeg4android", "setting output file name: " + out[0]);
		editText.setText(out[0]+".mp4");		
		
	}

	/***** Menu ****/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids decide the action in onOptionsItemSelected: 57 help, 36 preferences, 38
		// simple/advanced toggle, 5 main menu.
		super.onCreateOptionsMenu(menu);
		
		menu.add( 0, 57, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		
		menu.add( 3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		
		menu.add( 4, 38, 4, R.string.toggle_adv_sim).setIcon(android.R.drawable.ic_menu_view);
		
		menu.add( 8, 5, 8, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 4:
			showDialog(0);
			break;
		case 57:
			showDialog(56);
			break;
		case 36:
			startActivity(new Intent(this, Prefs.class));
			break;	
		case 38:
			// The toggle flips the static Prefs flag and starts a new EffectsWiz2. The new
			// instance reads the flag in onCreate to hide or show the advanced controls.
			if (Prefs.interfaceSimple == true) {
				Prefs.interfaceSimple = false;
				Log.d("ffmpeg4android","MENU_TOGGLE_ADVANCED_SIMPLE, simple: false");
			} else {
				Prefs.interfaceSimple = true;
				Log.d("ffmpeg4android","MENU_TOGGLE_ADVANCED_SIMPLE, simple: true");
			}
			startAct(EffectsWiz2.class);
			break;
		case 5:
			Log.d("ffmpeg4android","main wizards selected.");
			startAct(MainAct.class);
			break;
		case 39:
			Intent intentWebSite = new Intent(Intent.ACTION_VIEW);
			intentWebSite.setData(Uri.parse("http://blog.example/2012/09/wizard-tips-and-tricks.html"));
			startActivity(intentWebSite);
			break;
		default: return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Starts the given activity with a plain intent and no extras.
	 */
	@Override
	public void startAct(Class cls) {
		Intent intent = new Intent(this, cls);
		Log.d("ffmpeg4android","Starting act:" + cls);
		startActivity(intent);
	}
	/********************/
	
	private void getInputFilePathAndWorkingFolderFromUI() {
		
		// Trims both the folder and the file name before joining them, unlike the preview and
		// convert paths, which use the text as entered.
		TextView textView = (TextView)findViewById(R.id.working_folder_view_reen);
		inputFolder = textView.getText().toString().trim();
		
		EditText editText = (EditText)findViewById(R.id.input_file_name_edit_reen);
		String fileName = editText.getText().toString().trim();
		inputFilePath = inputFolder + fileName;
	}
	
	/**
	 * Sends the current input to the video player, and the "callerAct" extra tags the request as
	 * coming from this screen. Times chosen there arrive in onResume through the intent extras.
	 */
	private void callPrevAct() {
			
			getInputFilePathAndWorkingFolderFromUI();
			Log.d("ffmpeg4android","starting preview.");
			Intent intent = new Intent(this, VideoplayerActivity.class);
			
			intent.putExtra("inputFilePath", inputFilePath);
			intent.putExtra("inputFolder", inputFolder);
			intent.putExtra("callerAct", "effects2");
			startActivity(intent);
		}
	
	/**
	 * Applies start and end times found in this activity's intent extras. If neither is present,
	 * the time boxes keep whatever they already hold.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android","main onResume()");				
		String startTimeStr = "00:00:00";	
		String endTimeStr = "00:00:01";
		if (getIntent()!=null && getIntent().getExtras()!=null) {

			// Both times absent means the intent carries no player result, so nothing is changed.
			if (getIntent().getExtras().getString("startTimeStr") == null
					&&
				getIntent().getExtras().getString("endTimeStr") == null) {
				Log.i("ffmpeg4android","both times are null, probably internal picker");
				// if both are null there is no reason to set the times.
			} else {
			
			if (getIntent().getExtras().getString("startTimeStr") != null) {
				startTimeStr = getIntent().getExtras().getString("startTimeStr");
			} else {
				Log.w("ffmpeg4android","startTimeStr is null, using default");
			}
			
			if (getIntent().getExtras().getString("endTimeStr") != null) {
				endTimeStr = getIntent().getExtras().getString("endTimeStr");
			} else {
				Log.w("ffmpeg4android","endTimeStr is null, using default");
			}
			
			Log.d("ffmpeg4android","startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
			// UI - text box
            EditText startTimeTextBox = (EditText)findViewById(R.id.curves_start_time_edit);
            // A missing time falls back to 00:00:00 for the start or 00:00:01 for the end, so one
            // returned time still fills both boxes.
            startTimeTextBox.setText(startTimeStr);
		
            EditText endTimeTextBox = (EditText)findViewById(R.id.curves_end_time_edit);
            endTimeTextBox.setText(endTimeStr);
            
            
            // Folder and path from the extras replace the shared fields, so the labels and later
            // commands use the file that was previewed.
            if (getIntent().getExtras().getString("inputFolder") != null) {
				inputFolder = getIntent().getExtras().getString("inputFolder");
			} else {
				Log.w("ffmpeg4android","workingFolder is null after preview");
			}
            
            if (getIntent().getExtras().getString("inputFilePath") != null) {
            	inputFilePath = getIntent().getExtras().getString("inputFilePath");
			} else {
				Log.w("ffmpeg4android","intputFilePath is null after preview");
			}
			
            // Passes null as the output folder so the output folder view keeps its current text,
            // while the input labels and the derived output name are refreshed.
            String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
            Log.d("ffmpeg4android","getting folders from intent: workingFolder: " + inputFolder + " inputFileName: " + inputFileName);
            // UI - labels
    		setInputFolderAndInputFile(inputFolder, inputFileName, null);
    		getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
    		getIntent().removeExtra("endTimeStr");
		}
		}
		
	}


	
    /**
     *
     * Spinner listeners 
     */
	
	public class BitrateSpinListener implements android.widget.AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText manualBitrateEditTxt  = (EditText)findViewById(R.id.bitrate_manual_edit);
			TextView manualBitrateView  = (TextView)findViewById(R.id.bitrate_manual_view);

			Log.d("ffmpeg4android","_bitrate: " + _bitrate);
			
			// Only "MANUAL" labels show the manual bitrate input, which is the text buildCommand
			// validates.
			if (_bitrate.startsWith("MANUAL")) {
				manualBitrateEditTxt.setVisibility(View.VISIBLE);
				manualBitrateView.setVisibility(View.VISIBLE);
			} else {
				manualBitrateEditTxt.setVisibility(View.GONE);
				manualBitrateView.setVisibility(View.GONE);
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	public class ResSpinListener implements android.widget.AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			// Each resolution pick recomputes _aspect immediately, so the two values stay paired
			// when buildCommand adds -s and -aspect.
			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android","selectedRes: " + _resolution);
			 calcAspectFromRes();
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/**
	 * The fps label text goes straight into -r, so the rate_array entries must be values ffmpeg
	 * accepts.
	 */
	public class FPSSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			_fps = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android","selectedFPS: " + _fps);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	/**
	 * The stored label picks one of the four audio branches in buildCommand. Any label other than
	 * the three named ones means the audio is copied.
	 */
	public class AudioEncSpinListener implements android.widget.AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android","_audioEnc: " + _audioEnc);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}

	} 

}
