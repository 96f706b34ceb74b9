/*
 * Collects video transcoding options on one screen and turns them into an ffmpeg command line,
 * which runTranscodingBase then runs. Each spinner listener copies its chosen item's text into a
 * field, sometimes after mapping it to a code. buildCommand later reads those fields together with
 * the file-name fields, checks the input and output paths, and returns either the command or the
 * "-1" sentinel after showing error dialog 100. Button handlers pick files and folders, start the
 * conversion, and play or share the output through the MediaStore. Folder and file state such as
 * inputFolder, outputFile and commandStr is inherited and shared with the base wizard.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;

public class ResolutionWiz extends BaseWizard {
	
	/**
	 * Raw size spinner text: "Original", "Manual" or a preset that buildCommand passes straight to
	 * -s and to calcAspectFromRes.
	 */
	private String _resolution = null;
	/**
	 * Written only by calcAspectFromRes, so it keeps its previous value when the resolution has no
	 * "x".
	 */
	private String _aspect = null;
	/**
	 * An ffmpeg transpose code "0" to "3", a filter name "vflip" or "hflip", or "-1" for no
	 * rotation filter, as mapped by RotSelectedListener.
	 */
	private String selectedRot = null;
	private String selectedRate = null;
	private String selectedRemoveSound = null;
	private Spinner audioEncSpinner;
	private String _bitrate = null;
	/**
	 * Filled only in buildCommand, and only after the manual text has passed the bitrate check.
	 */
	private String _bitrateManual = null;
	private Spinner bitrateSpinner;
	private String _audioEnc = null;
	
	/**
	 * Splits "WxH" into width over height and snaps ratios in narrow bands to a named ratio. For
	 * example, 1280x720 gives 1.777… and becomes "16:9", 720x1280 gives 0.5625 and becomes "9:16",
	 * and 480x640 gives 0.75 and becomes "3:4". Anything else, such as 500x400, stores the raw
	 * float text "1.25". A string with no "x" leaves _aspect untouched.
	 */
	private void calcAspectFromRes(String resolution) {
		
		if (resolution != null) {
			String[] resArray = resolution.split("x");
			if (resArray != null && resArray.length > 1) {
				// The cast makes this a float division. Plain int division would turn 1280/720
				// into 1.
				float aspectf = (float)Integer.parseInt(resArray[0]) / Integer.parseInt(resArray[1]);
				Log.d("ffmpeg4android", "aspect float: " + aspectf);
				double aspectD = aspectf; 
				
				// The bands are narrow open intervals around 16/9 and 4/3, so a rounded size like
				// 854x480 (1.779) falls outside and keeps its float text.
				if (aspectD > 1.77 && aspectD < 1.78)
					_aspect = "16:9";
				else if (aspectD > 0.55 && aspectD < 0.57)
					_aspect = "9:16";
				else if (aspectD > 0.74 && aspectD < 0.76)
					_aspect = "3:4";
				else if (aspectD > 1.33 && aspectD < 1.34)
					_aspect = "4:3";
				else {
					Log.i("ffmpeg4android", "Aspect unknown, using calculated");
					_aspect = String.valueOf(aspectf);
				}
				
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ffmpeg4android", "ResolutionWiz onCreate called");
		
		super.onCreate(savedInstanceState);
		
		_prefs = new Prefs();
		_prefs.setContext(this);

		// Transcoding state is a static flag, so any new instance of this screen closes itself
		// while a job is running.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast toast = Toast.makeText(ResolutionWiz.this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG);
			toast.show();
			this.finish();
			return;
		}

		setContentView(R.layout.resolution_wiz);
		
		// Set the default output folder
		TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view);
		outputFolderView.setText(_prefs.getOutFolder());

		// Set working folder
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
		workingFolderView.setText(demoVideoFolder);
		// The inherited inputFolder starts as the demo folder. Later reads of it in the picker and
		// in buildCommand depend on this assignment.
		inputFolder = demoVideoFolder;
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
		
		
		selectButton = (Button) findViewById(R.id.select_button);
		selectButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Select button is clicked");
				// Chooses between the system video picker and the bundled file chooser. Both
				// report back under PICK_REQUEST_CODE.
				boolean isAndroidPicker = Prefs.isAndroidSelector(ResolutionWiz.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} else {
					final Intent intent = new Intent(ResolutionWiz.this,
					FileChooserActivity.class);
					// Starts the chooser at the last picked path, or at inputFolder if nothing was
					// picked before.
					String pickPath = Prefs.getLastPickPath(ResolutionWiz.this);
					if (pickPath == null)
						pickPath = inputFolder;
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(
					pickPath));
			        intent.putExtra("regex_filename_filter", 
			        			"(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
				
			}
		});
		
		Button selectOutputFolderButton = (Button) findViewById(R.id.select_button_output_folder);
		selectOutputFolderButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Select output folder button is clicked");

				final Intent intent = new Intent(ResolutionWiz.this,
						FileChooserActivity.class);
				// The output folder chooser always starts at the storage root and shows
				// directories only.
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
				intent.putExtra("rootpath", (Parcelable) new LocalFile(
						pickPath));
				intent.putExtra(FileChooserActivity._FilterMode,
						IFileProvider.FilterMode.DirectoriesOnly);
				// This picker shares PICK_REQUEST_CODE with the input file picker. This static
				// flag is the only thing set here that marks the request as a folder selection.
				Prefs.isFolderSelection = true;
				startActivityForResult(intent, PICK_REQUEST_CODE);
			}
		});

		
		convertButton = (Button) findViewById(R.id.convert_button);
		convertButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				commandStr = buildCommand();
				// "-1" is the sentinel from buildCommand, which has already shown an error dialog.
				// The button stays enabled so the user can correct the input and retry.
				if (commandStr.equals("-1")) {
					// dialog in build command
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;
				} else {
					// Disabling the button before the run stops a second conversion from starting
					// on a repeated tap.
					convertButton.setEnabled(false);
					runTranscodingBase();
				}					 
					
			}
		});

		playButton = (Button) findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("ffmpeg4android", "Play button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				
                // Registers the output file as a video row. DATE_ADDED is in seconds, so the
                // milliseconds are divided by 1000.
                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.Media.TITLE, outputFile);        
                content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.Media.DATA, outputFileURL);
                Uri videoUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                Log.d("ffmpeg4android", "content uri: " + videoUri);
        		// If the insert gave no URI, looks up a content URI already recorded for the same
        		// file path.
        		if (videoUri == null) {
        			Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
        			String videoUriString = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
        			if (videoUriString != null) {
        				videoUri = Uri.parse(videoUriString);
        				Log.d("ffmpeg4android", "content uri(after fix 1): " + videoUri);
        			}
        		}
                Intent play = new Intent(Intent.ACTION_VIEW);
                boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
        		// on KitKat and above a file uri is always used
        		if (videoUri == null || isKitkatOrAbove) {
        			Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
        			videoUri = Uri.parse("file://" + outputFileURL);
        			Log.d("ffmpeg4android", "content uri(after fix 2): " + videoUri);
        		}
        		play.setDataAndType(videoUri, "video/mp4");
        		startActivity(play);
				
			}
		});
		// Play and share stay disabled until a conversion enables them.
		playButton.setEnabled(false);
		
		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("ffmpeg4android", "Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
                
                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.Media.TITLE, outputFile);        
                content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.Media.DATA, outputFileURL);
                Uri videoUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                Log.d("ffmpeg4android", "content uri: " + videoUri);
        		if (videoUri == null) {
        			Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
        			String videoUriString = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
        			if (videoUriString != null) {
        				videoUri = Uri.parse(videoUriString);
        				Log.d("ffmpeg4android", "content uri(after fix 1): " + videoUri);
        			}
        		}
                Intent share = new Intent(Intent.ACTION_SEND);
        		if (videoUri == null) {
        			Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
        			videoUri = Uri.parse("file://" + outputFileURL);
        		}
        		share.setType("video/*");
        		share.putExtra(Intent.EXTRA_STREAM, videoUri);
        		// The chooser lets the user pick the receiving app each time instead of a saved
        		// default.
        		startActivity(Intent.createChooser(share, "Share using"));
				
			}
		});
		shareButton.setEnabled(false);
		
		// Spinners
		
		
		audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
		ArrayAdapter<CharSequence> adapter_audio = ArrayAdapter.createFromResource(
		        this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
		adapter_audio.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		audioEncSpinner.setAdapter(adapter_audio);
		audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
		
		
		Spinner sizeSpinner = (Spinner) findViewById(R.id.size_spinner);
		ArrayAdapter<CharSequence> adapterResArray = ArrayAdapter.createFromResource(
		        this, R.array.size_array_with_manual, android.R.layout.simple_spinner_item);
		adapterResArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(adapterResArray);
		sizeSpinner.setOnItemSelectedListener(new SizeSelectedListener());
		
		Spinner rotSpinner = (Spinner) findViewById(R.id.rot_spinner);
		ArrayAdapter<CharSequence> adapterRotArray = ArrayAdapter.createFromResource(
		        this, R.array.rot_array, android.R.layout.simple_spinner_item);
		adapterRotArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rotSpinner.setAdapter(adapterRotArray);
		rotSpinner.setOnItemSelectedListener(new RotSelectedListener());
		
		Spinner rateSpinner = (Spinner) findViewById(R.id.rate_spinner);
		ArrayAdapter<CharSequence> adapterRateArray = ArrayAdapter.createFromResource(
		        this, R.array.rate_array, android.R.layout.simple_spinner_item);
		adapterRateArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rateSpinner.setAdapter(adapterRateArray);
		rateSpinner.setOnItemSelectedListener(new RateSelectedListener());
		
		Spinner removeSoundSpinner = (Spinner) findViewById(R.id.remove_sound_spinner);
		ArrayAdapter<CharSequence> adapterRemoveSoundArray = ArrayAdapter.createFromResource(
		        this, R.array.remove_sound_spinner, android.R.layout.simple_spinner_item);
		adapterRemoveSoundArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		removeSoundSpinner.setAdapter(adapterRemoveSoundArray);
		removeSoundSpinner.setOnItemSelectedListener(new RemoveSoundSelectedListener());
		
		
		bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_res);
		ArrayAdapter<CharSequence> adapterBitrateArray = ArrayAdapter.createFromResource(
		        this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
		adapterBitrateArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(adapterBitrateArray);
		bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
		
		
		if (inputFolder != null) {
			TextView inputFolderView = (TextView) findViewById(R.id.working_folder_view);
			inputFolderView.setText(inputFolder);
		}

	}
	
	//------------------
	// Listeners
	//------------------
	
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	      
			_audioEnc = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class SizeSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	      
			_resolution = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android", "_resolution: " + _resolution);
	    	// "Manual" is the exact item text that shows the width and height edit row; any other
	    	// choice hides it again.
	    	if (_resolution.equals("Manual")) {
	    		View resRow = findViewById(R.id.res_manual_row);
	    		resRow.setVisibility(View.VISIBLE);
	    	} else {
	    		View resRow = findViewById(R.id.res_manual_row);
	    		resRow.setVisibility(View.GONE);
	    	}
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class RotSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	      
			selectedRot = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android", "selectedRot: " + selectedRot);
			// Maps the menu label to ffmpeg transpose codes: 0 is 90° counter-clockwise plus
			// vertical flip, 1 is 90° clockwise, 2 is 90° counter-clockwise, 3 is 90° clockwise
			// plus vertical flip. "0" and "90 CCW Vertical Flip" both give code 0. Unknown labels
			// fall back to "-1", which adds no filter.
			if (selectedRot.equals("0")) {
				selectedRot = "0";
			} else if (selectedRot.equals("No Rotation")) {
				selectedRot = "-1";
			} else if (selectedRot.equals("90 CCW Vertical Flip")) {
				selectedRot = "0";
			} else if (selectedRot.equals("90 CW")) {
				selectedRot = "1";
			} else if (selectedRot.equals("90 CCW")) {
				selectedRot = "2";
			} else if (selectedRot.equals("90 CW Vertical Flip")) {
				selectedRot = "3";
			} else if (selectedRot.equals("180 Vertical Flip")) {
				selectedRot = "vflip";
			} else if (selectedRot.equals("180 Horizontal Flip")) {
				selectedRot = "hflip";
			} else {
				Log.d("ffmpeg4android", "selectedRot not allowed, setting to default (0) ");
				selectedRot = "-1";
			}
			
			Log.d("ffmpeg4android", "selectedRot updated: " + selectedRot);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class RateSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	      
			selectedRate = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android", "selectedRate: " + selectedRate);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class RemoveSoundSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	      
			selectedRemoveSound = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android", "selectedRemoveSound: " + selectedRemoveSound);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			_bitrate = parent.getItemAtPosition(position).toString();
			EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit_res);
			TextView bitrateView = (TextView) findViewById(R.id.bitrate_manual_view_res);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			// Only an item whose text starts with "MANUAL" reveals the manual bitrate field and
			// its label.
			if (_bitrate.startsWith("MANUAL")) {
				bitrateEdit.setVisibility(View.VISIBLE);
				bitrateView.setVisibility(View.VISIBLE);
			} else {
				bitrateEdit.setVisibility(View.GONE);
				bitrateView.setVisibility(View.GONE);
			}	
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}	
	//------------------
	// End Listeners
	//------------------


	/**
	 * Builds the ffmpeg command from the UI settings, or returns "-1" after showing an error dialog.
	 */
	protected String buildCommand() {

		// The command grows step by step, but every early return discards it, so a partial command
		// never leaves this method.
		StringBuffer sb = new StringBuffer();
		sb.append("ffmpeg -y -i ");

		TextView inputFolderView = (TextView) findViewById(R.id.working_folder_view);
		inputFolder = inputFolderView.getText().toString();
		sb.append(inputFolder);
		EditText inputFileNameEditText = (EditText) findViewById(R.id.input_file_name_edit);
		sb.append(inputFileNameEditText.getText().toString());
		sb.append(" -strict experimental");
		
		// Anything under 100 bytes is reported as a missing input file, not just a size of zero.
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFolder + inputFileNameEditText.getText().toString());
		if (inputFileSize < 100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFolder + inputFileNameEditText.getText().toString()));
			// Removing the managed dialog before showing it again makes Android rebuild dialog
			// 100, so the newly set message appears instead of a cached one.
			removeDialog(100);
			showDialog(100);
			return "-1";
		} 
		Prefs.inputFileSize = inputFileSize;
		
		if (FileUtils.isValidVideoExtension(inputFolder + inputFileNameEditText.getText().toString()) == false) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFolder + inputFileNameEditText.getText().toString()));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
				
		if (FileUtils.isFileContainSpaces(inputFolder + inputFileNameEditText.getText().toString())) {
			setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), inputFolder + inputFileNameEditText.getText().toString()));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// The manual value must parse as a whole number of at least 5. For example, "500" passes
		// and later becomes "-b 500k", while "4", "2.5" or an empty field show the invalid-bitrate
		// dialog.
		if (_bitrate.equals("MANUAL")) {
			EditText bitrateManualEditText = (EditText) findViewById(R.id.bitrate_manual_edit_res);
			_bitrateManual = bitrateManualEditText.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
			boolean isValidBitrate = false;
			try {
				long num = Long.parseLong(_bitrateManual);
				if (num >= 5)
					isValidBitrate = true;
			} catch (NumberFormatException e) { }
			if (!isValidBitrate) {
				setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message), _bitrateManual));
				removeDialog(100);
				showDialog(100);
				return "-1";
			}
		}
		
		if (selectedRemoveSound.equals("Yes")) {
			sb.append(" -an");
		}
		
		// Flip choices go in as bare filter names, and transpose codes go in as "transpose=N".
		// "-1" adds no -vf option at all.
		if (selectedRot.equals("vflip") || selectedRot.equals("hflip")) {
			sb.append(" -vf "+selectedRot);
		} else if (!selectedRot.equals("-1")) {
			sb.append(" -vf transpose="+selectedRot);
		}
		
		
		// "Original" adds neither -s nor -aspect, so ffmpeg keeps the source frame size.
		if (!_resolution.equals("Original")) {
			
			if (_resolution.equals("Manual")) {
				Log.i("ffmpeg4android", "manual resolution");
				EditText resXEdit = (EditText) findViewById(R.id.res_x_manual_edit);
				String resX = resXEdit.getText().toString().trim();
				EditText resYEdit = (EditText) findViewById(R.id.res_y_manual_edit);
				String resY = resYEdit.getText().toString().trim();
				String res = resX + "x" + resY;
				// Each side must be 1 to 5 digits with no leading zero. "1280x720" passes, while
				// "0x720", "1280x" and "01280x720" are rejected.
				if (!res.matches("[1-9]\\d{0,4}x[1-9]\\d{0,4}")) {
					setFileErrorMessage(String.format(getString(R.string.resolution_invalid_message), res));
					removeDialog(100);
					showDialog(100);
					return "-1";
				}
				sb.append(" -s " + res);
				calcAspectFromRes(res);
			} else {
				sb.append(" -s " + _resolution);
				calcAspectFromRes(_resolution);
			}
			
			// Uses the aspect just calculated from the chosen or typed size, so "-s 1280x720" is
			// paired with "-aspect 16:9".
			sb.append(" -aspect " + _aspect);
			
		} else  {
			Log.d("ffmpeg4android", "Original resolution selected");
		} 
		
		
		sb.append(" -r " + selectedRate);
		
		// "Re-encode" sets 48000 b/s, two channels and 22050 Hz without naming a codec. The mp3
		// choice names libmp3lame at 64k. Every other choice copies the source audio stream
		// unchanged.
		if (_audioEnc.equals("Re-encode")) {
			sb.append(" -ab 48000 -ac 2 -ar 22050"); 
		} else if (_audioEnc.equals("Re-encode mp3")) {
			sb.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
		} else {
			sb.append(" -acodec copy");
		}
		
		// The bitrate is chosen by text prefix. An item that matches none of the four prefixes
		// adds no -b option.
		if (_bitrate.startsWith("DEFAULT")) {
			sb.append(" -b 2097k");
		} else if (_bitrate.startsWith("LOW")) {
			sb.append(" -b 150k");
		} else if (_bitrate.startsWith("HIGH")) {
			sb.append(" -b 15496k");
		} else if (_bitrate.startsWith("MANUAL")) {
			sb.append(" -b " + _bitrateManual + "k");
		}
		
		sb.append(" -vcodec mpeg4");
		
		// The output path is the configured folder joined directly to the typed name, with no
		// separator added here.
		sb.append(" " + _prefs.getOutFolder());
		
		
		EditText outputFileNameEditText = (EditText) findViewById(R.id.output_file_name_edit);
		outputFile = outputFileNameEditText.getText().toString();
		sb.append(outputFile);
		
		String outputFileFullPath = _prefs.getOutFolder()+outputFile;
		
		// Compares the two full path strings exactly, so the run is refused only when input and
		// output are spelled the same way.
		if ((inputFolder + inputFileNameEditText.getText().toString()).equals(outputFileFullPath)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return "-1";

		}
		
		// The output checks run after the output path is appended, but a failure still returns
		// "-1" and drops the built string.
		if (FileUtils.isValidVideoExtension(outputFileFullPath) == false) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), outputFileFullPath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
						
		if (FileUtils.isFileContainSpaces(outputFileFullPath)) {
			setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFileFullPath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		String commandStr = sb.toString();
		Log.d("ffmpeg4android", "commandStr:" + commandStr);

		return commandStr;

	}

	/*
	 * Sets the output folder, the input folder and file, and derives the output file name
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolder_,
			String inputFile_, String outFolder) {

		// set output
		if (outFolder != null) {
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view);
			outputFolderView.setText(outFolder);
		}
		
		// Both folder and file are needed before the input fields change. The output folder is
		// updated on its own whenever it is given.
		if (inputFolder_ != null && inputFile_ != null) {
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
			workingFolderView.setText(inputFolder_);

			EditText editInputView = (EditText) findViewById(R.id.input_file_name_edit);
			editInputView.setText(inputFile_);
			
			// set output name
			EditText editOutputView = (EditText) findViewById(R.id.output_file_name_edit);
			String inputFileName = editInputView.getText().toString();
			// The output name is the text before the first dot plus ".mp4". For example,
			// "clip.final.mov" becomes "clip.mp4", and "clip" becomes "clip.mp4".
			String nameParts[] = inputFileName.split("\\.");
			editOutputView.setText(nameParts[0]+".mp4");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item ids 16, 36 and 5 are the values matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(3, 36, 3, R.string.menu_prefs)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(4, 5, 4,  R.string.menu_menu)
		.setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Help opens managed dialog 15, the main wizards item starts MainAct, and preferences
		// opens Prefs as an activity. Other ids go to the base class.
		case 16:
			Log.d("ffmpeg4android", "RES_MENU_HELP selected.");
			showDialog(15);
			return true;
		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			return true;
		case 36:
			Intent intentPref = new Intent(this , Prefs.class);
			startActivity(intentPref);
	        return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void invokePreviewService(String videoFilePath) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
