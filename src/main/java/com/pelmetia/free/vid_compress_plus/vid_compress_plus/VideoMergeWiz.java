/*
 * Collects several video files and turns them into one ffmpeg command that joins them into a
 * single MPEG-4 file, then hands that command to the shared transcoding run in BaseWizard. The
 * four spinner listeners store the chosen resolution, frame rate, audio mode and bitrate as text
 * in fields, and buildCommand reads those fields when Convert is pressed. buildCommand also reads
 * the working folder and output name back from the views. It returns null after showing error
 * dialog 100 when any check fails. Once the run ends, Play and Share register the output with
 * MediaStore and open or share it.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VideoMergeWiz extends BaseWizard {

	private Spinner bitrateSpinner;
	private Spinner resSpinner;
	private Spinner fpsSpinner;
	private Spinner audioEncSpinner;

	/**
	 * Latest spinner text, null until the matching listener fires; buildCommand calls
	 * equals/startsWith on these, so a selection must have been delivered first.
	 */
	private String _bitrate = null;
	/**
	 * Raw text of the manual bitrate box, captured only when the bitrate choice is MANUAL and
	 * later emitted with a "k" suffix.
	 */
	private String _bitrateManual = null;
	private String _audioEnc = null;
	private String _resolution = null;
	private String _fps = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// Checked before setContentView, so when a run is already going the activity closes
		// without building any views or listeners.
		if ( Prefs.transcodingIsRunning == true){
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		
		setContentView(R.layout.video_merge_wiz);

		final TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
		outputFolderView.setText(_prefs.getOutFolder());

		final TextView wfView = (TextView)findViewById(R.id.working_folder_view_reen);
		wfView.setText(demoVideoFolder);
		
		// Fall back to the demo folder when no input folder is set
		if ( inputFolder == null){
			inputFolder = demoVideoFolder;
			Log.d("ffmpeg4android", "Setting inputFolder from default");	
		} else {
			Log.d("ffmpeg4android", "OnCreate Setting inputFolder: " + inputFolder);	
		}
		

		// Select button settings
		selectButton = (Button)findViewById(R.id.select_button_compress);
		// Opens the file chooser with multi-selection on, starting from the last picked path, or
		// from inputFolder when none is stored.
		selectButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("ffmpeg4android", "============================== Select button is clicked");

				Intent newIntent = new Intent(VideoMergeWiz.this,
						FileChooserActivity.class);


				String pickPath = Prefs.getLastPickPath(VideoMergeWiz.this);
				if (pickPath == null) 
					pickPath = inputFolder;

				Log.d("ffmpeg4android", "pickPath: " + pickPath);

				newIntent.putExtra("rootpath", (Parcelable)
						new LocalFile(pickPath));

				// The (?si) prefix makes the match case-insensitive, so "CLIP.MP4" is listed as
				// well as "clip.mp4"; only names ending in one of these extensions show.
				newIntent.putExtra("regex_filename_filter",
						"(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");

				newIntent.putExtra("multi_selection", true);

				startActivityForResult(newIntent, PICK_REQUEST_CODE);
			}
		});

		// Output folder button
		final Button folderButton = (Button) findViewById(R.id.select_button_output_folder);
		folderButton.setOnClickListener(new View.OnClickListener() {    	
			public void onClick (View v) {
				Log.d("ffmpeg4android", "Select output folder button is clicked");
				Intent newIntent = new Intent(VideoMergeWiz.this, FileChooserActivity.class); 
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android", "pickPath: " + pickPath);

				newIntent.putExtra("rootpath",(Parcelable) new LocalFile(pickPath));
				newIntent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);

				// Both choosers return under PICK_REQUEST_CODE; this static flag is the only thing
				// set here that marks this pick as a directory choice.
				Prefs.isFolderSelection = true;
				startActivityForResult(newIntent, PICK_REQUEST_CODE);

			}
		});

		// Convert button settings
		convertButton = (Button)findViewById(R.id.convert_button_reen);
		convertButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A null result means a check failed and its dialog is already showing, so the
				// button stays usable for another try.
				commandStringArr = buildCommand();
				
				if (commandStringArr == null) {
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;
				}
				

				// Disabled before the run starts so a second tap cannot launch a second
				// transcoding while this one is going.
				convertButton.setEnabled(false); 

				runTranscodingBase();

			}
		});

		// Play button settings
		playButton = (Button)findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String outputFileURL = _prefs.getOutFolder() + outputFile;

				Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);

				// DATE_ADDED is in seconds, hence the division of the millisecond clock by 1000.
				ContentValues content = new ContentValues(4);
				content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
				content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
						System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				content.put(MediaStore.Video.Media.DATA, outputFileURL);

				ContentResolver resolver = getContentResolver();
				Uri uri = FileUtils.insertToMediaStore(resolver, 
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
				Log.d("ffmpeg4android", "content uri: " + uri);

				// When the insert gives no URI, the code looks up an existing MediaStore entry for
				// the same path instead.
				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					if (contentUriStr != null) {
						uri = Uri.parse(contentUriStr);
						Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
					}
				}

				//fire up the player for the file we've just created
				Intent intent = new Intent(Intent.ACTION_VIEW);

				boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
				if (uri == null || isKitkatOrAbove) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
					uri = Uri.parse("file://" + outputFileURL);
					Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
				}

				intent.setDataAndType(uri, "video/mp4");
				startActivity(intent);

			}
		});
		playButton.setEnabled(false);

		shareButton = (Button)findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Log.d("ffmpeg4android", "Share button is clicked");

				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);

				Uri uri = null;

				ContentValues content = new ContentValues(4);
				content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
				content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
						System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				content.put(MediaStore.Video.Media.DATA, outputFileURL);

				ContentResolver resolver = getContentResolver();
				uri = FileUtils.insertToMediaStore(resolver, 
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
				Log.d("ffmpeg4android", "content uri: " + uri);

				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					if (contentUriStr != null) {
						uri = Uri.parse(contentUriStr );
						Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
					}
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);

				if (uri == null) {
					Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
					uri = Uri.parse("file://" + outputFileURL);
				} 

				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(intent, "Share using"));

			}
		});
		shareButton.setEnabled(false);


		// resolution
		resSpinner= (Spinner) findViewById(R.id.res_spinner_comp);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.size_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resSpinner.setAdapter(adapter);
		// Preselects entry 10 of size_array as the default resolution; its listener then stores
		// that entry's text in _resolution.
		resSpinner.setSelection(10);
		resSpinner.setOnItemSelectedListener(new ResSpinListener());


		// frame rate
		fpsSpinner= (Spinner) findViewById(R.id.fps_spinner_comp);
		ArrayAdapter<CharSequence> fpsAdapter = ArrayAdapter.createFromResource(
				this, R.array.rate_array, android.R.layout.simple_spinner_item);
		fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fpsSpinner.setAdapter(fpsAdapter);
		fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());


		audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);

		ArrayAdapter<CharSequence> audioEncAdapter = ArrayAdapter.createFromResource(
				this, R.array.audio_encoding_spinner_merge, android.R.layout.simple_spinner_item);
		audioEncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		audioEncSpinner.setAdapter(audioEncAdapter);
		audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
		
		// bitrate
		bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
		ArrayAdapter<CharSequence> brAdapter = ArrayAdapter.createFromResource(
				this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
		brAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(brAdapter);
		bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
		
		

		if (inputFolder != null) {
			wfView.setText(inputFolder);
		}

	}

	/**
	 * Builds the ffmpeg argument array from the spinner fields and the views, or returns null
	 * after showing dialog 100 with the reason. Each failing check calls removeDialog before
	 * showDialog, so the cached dialog is dropped and rebuilt with the new message.
	 */
	private String[] buildCommand(){


		boolean isNoScaling = _resolution.equals("Original");

		// A manual bitrate must parse as a whole number of at least 5: "800" passes and later
		// becomes "-b 800k", while "3", "" or "8.5" open the invalid-bitrate dialog.
		if (_bitrate.equals("MANUAL")) {

			EditText bitrateManualEditText = (EditText)findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateManualEditText.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);

			boolean isOk = false;
			try {
				long i = Long.parseLong(_bitrateManual);
				if (i >= 5) 
					isOk = true;
			} catch (NumberFormatException nfe) {
				isOk = false;
			}

			// Sanity for manual bitrate
			if (isOk == false) {
				setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message),_bitrateManual) );
				removeDialog(100);
				showDialog(100);
				return null;
			}
		}


		// e.g. ffmpeg -y -i in1.mp4 -i in2.mp4 -filter_complex [0:v][0:a][1:v][1:a] concat=n=2:v=1:a=1 out.mp4
		ArrayList<String> command = new ArrayList<String>();

		String filterComplex = null;

		command.add("ffmpeg");
		command.add("-y");

		// The working-folder view is read back into inputFolder, so whatever
		// setInputFolderAndInputFile last wrote there wins over the field.
		inputFolder = ((TextView)findViewById(R.id.working_folder_view_reen)).getText().toString();
		ArrayList<String> filesArrRes = getSelectedFilesPathsArr();

		// Stops before any input arguments are added when nothing is selected.
		if (filesArrRes == null || filesArrRes.size() == 0) {
			setFileErrorMessage(getString(R.string.no_files_selected) );
			removeDialog(100);
			showDialog(100);
			return null;
		}


		// Each selected file gets its own "-i", and its position i becomes the stream index used
		// in the filter labels below.
		int numInps = filesArrRes.size();
		for (int i = 0; i < numInps; i++) {
			command.add("-i");
			command.add(filesArrRes.get(i));
		}


		// Allow experimental codecs
		command.add("-strict");
		command.add("experimental");
		command.add("-filter_complex");

		String filter_common_complex = "";
		// Set scale filter
		if (isNoScaling == false) {
			filter_common_complex = "scale=" + _resolution + ",setsar=1:1";
		}

		boolean no_audio = false;
		// No Audio or No Audio partial
		if (_audioEnc.equals("No Audio") || _audioEnc.equals("No Audio Partial")) {
			no_audio = true;
		} 

		if (no_audio == false) {

			// Scale chains first, then the labels fed to concat
			String filter_complex_in = "";
			String filter_complex_out = "";
			// With scaling, two files at 640x480 give
			// "[0:v]scale=640x480,setsar=1:1[v0];[1:v]scale=640x480,setsar=1:1[v1];[v0][0:a][v1][1:a]
			// concat=n=2:v=1:a=1", so each scaled video is paired with its file's audio.
			for (int i = 0; i < numInps; i++) {

				if (isNoScaling == false) {

					filter_complex_in = filter_complex_in 
							+ "[" + i + ":v]" + filter_common_complex + "[v" + i +"];";
					filter_complex_out = filter_complex_out + "[v" + i + "][" + i + ":a]";

				} else {

					// Without scaling the raw pads are listed directly, so two files give
					// "[0:v][0:a][1:v][1:a] concat=n=2:v=1:a=1".
					filter_complex_in = filter_complex_in + "[" + i + ":v][" + i + ":a]";

				}

			}

			if (isNoScaling == false) {
				filterComplex = filter_complex_in + filter_complex_out + " concat=n=" + numInps + ":v=1:a=1";
			} else {
				filterComplex = filter_complex_in + filter_complex_out + " concat=n=" + numInps + ":v=1:a=1";
			}

		} else {
			// No audio...
			String filter_complex_in = "";
			String filter_complex_out = "";
			// Same pattern as above without any ":a" pads and with a=0, so two unscaled files give
			// "[0:v][1:v] concat=n=2:v=1:a=0".
			for (int i = 0; i < numInps; i++) {

				if (isNoScaling == false) {
					filter_complex_in = filter_complex_in 
							+ "[" + i + ":v]" + filter_common_complex + "[v" + i +"];";
					filter_complex_out = filter_complex_out + "[v" + i + "]";

				} else {

					filter_complex_in = filter_complex_in + "[" + i + ":v]";

				}

			}

			if (isNoScaling == false) {
				filterComplex = filter_complex_in + filter_complex_out +  " concat=n=" + numInps + ":v=1:a=0";
			} else {
				filterComplex = filter_complex_in + filter_complex_out + " concat=n=" + numInps + ":v=1:a=0";
			}

		}

		command.add(filterComplex);

		// Records how many files are being merged in Prefs before the remaining checks run.
		Prefs.setNumberOfInputFiles(getApplicationContext(), filesArrRes.size());
		if (filesArrRes.size() == 0) {
			setFileErrorMessage(String.format("No files to merge,\nPlease add video files to the merge folder", inputFilePath) );
			removeDialog(100);
			showDialog(100);
			return null;
		}
		// Only the first selected file is checked; a size under 100 bytes is treated the same as a
		// missing file.
		String inputFileFullPath = filesArrRes.get(0).toString();
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFileFullPath);
		if (inputFileSize < 100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFileFullPath) );
			removeDialog(100);
			showDialog(100);
			return null;
		} else {
			Prefs.inputFileSize = inputFileSize;
		}

		boolean isValidVideoExtention = FileUtils.isValidVideoExtension(inputFileFullPath);
		if (!isValidVideoExtention){
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFileFullPath) );
			removeDialog(100);
			showDialog(100);
			return null;
		}


		// "Re-encode" sets 48000 audio bitrate, 2 channels and 22050 Hz; "No Audio" adds "-an";
		// any other choice, including "No Audio Partial", adds no audio flags.
		if (_audioEnc.equals("Re-encode")) {
			command.add("-ab");
			command.add("48000");
			command.add("-ac");
			command.add("2");
			command.add("-ar");
			command.add("22050");
		} else if (_audioEnc.equals("No Audio")) {
			command.add("-an");
		} else {
			Log.i("ffmpeg4android", "No audio partial: no audio flags");
		}

		// Output size and frame rate flags are added only when scaling, so _fps is used only then.
		if (isNoScaling == false) {
			command.add("-s");
			command.add(_resolution);
			command.add("-r");
			command.add(_fps);
		} else {
			Log.d("ffmpeg4android", "using original resolution");
		}

		command.add("-vcodec");
		command.add("mpeg4");
		// Matched by prefix, so spinner entries only need to begin with DEFAULT, LOW, HIGH or
		// MANUAL; unmatched text falls back to 2097k.
		if (_bitrate.startsWith("DEFAULT")) {
			command.add("-b");
			command.add("2097k");
		} else if (_bitrate.startsWith("LOW")) {
			command.add("-b");
			command.add("150k");
		} else if (_bitrate.startsWith("HIGH")) {
			command.add("-b");
			command.add("15496k");
		} else if (_bitrate.startsWith("MANUAL")) {
			command.add("-b");
			command.add(_bitrateManual + "k");
		} else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			command.add("-b");
			command.add("2097k");
		}

		EditText targetFileET = (EditText)findViewById(R.id.output_file_name_edit_reen);
		outputFile = targetFileET.getText().toString();
		// The output path is the out folder joined directly to the typed name, so the folder
		// string must already end with a separator.
		command.add(_prefs.getOutFolder() 
				+ outputFile);

		String outputFileFullPath = _prefs.getOutFolder() + outputFile;
		// Compared as plain strings against the first input only, so two different spellings of
		// the same file would not be caught.
		if (inputFileFullPath.equals(outputFileFullPath) == true){
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return null;
		}

		boolean isValidMp4Extention = FileUtils.isValidMp4Extension(outputFileFullPath);
		if (!isValidMp4Extention) {
			setFileErrorMessage(String.format(getString(R.string.file_video_mp4_error_message), outputFileFullPath) );
			removeDialog(100);
			showDialog(100);
			return null;
		}


		// The output path is added to the command before these checks run, but a failing check
		// returns null, so that partial command is never used.
		boolean isOutputFileContainSpaces = FileUtils.isFileContainSpaces(outputFileFullPath);
		if (isOutputFileContainSpaces){
			setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFileFullPath) );
			removeDialog(100);
			showDialog(100);
			return null;
		}

		return command.toArray(new String[command.size()]);

	} // END buildCommand


	/**
	 * Updates the output-folder and working-folder views for each non-null argument only;
	 * inputFile is not used here.
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFile, String targetFolder) {

		if (targetFolder != null) {
			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(targetFolder);    
		}

		if (workingFolder != null) {
			TextView wfView = (TextView)findViewById(R.id.working_folder_view_reen);
			wfView.setText(workingFolder);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Adds help (26), preferences (36) and main wizards (5); onOptionsItemSelected maps these
		// ids back to actions.
		menu.add(Menu.NONE, 26, Menu.NONE, R.string.menu_help)
		.setIcon(android.R.drawable.ic_menu_help);

		menu.add(3, 36, 3, R.string.menu_prefs)
		.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(8, 5, 8, R.string.menu_menu)
		.setIcon(android.R.drawable.ic_menu_view);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 36: // preferences
			startActivity(new Intent(this,Prefs.class));
			break;
		case 4: // menu
			showDialog(0);
			break;
		case 5: // main wizards
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;

		case 26: // help
			showDialog(54);
			break;
		// Flips the static simple/advanced flag and starts this activity again so the layout is
		// rebuilt with the new setting.
		case 38:
			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
			if (Prefs.interfaceSimple == true) {
				Prefs.interfaceSimple = false;
			} else {
				Prefs.interfaceSimple = true;
			}
			startAct(VideoMergeWiz.class);
			break;

		// Opens a tips web page in whatever app handles ACTION_VIEW for that address.
		case 39: // tips blog
			String url = "http://blog.example/wizard-tips.html";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		default: return super.onOptionsItemSelected(item);
		}

		return true;
	}


	/**
	 * Stores the chosen bitrate text and shows the manual-entry box and its label only for a
	 * MANUAL choice, hiding them (GONE) otherwise.
	 */
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			_bitrate = parent.getItemAtPosition(pos).toString();  


			EditText bitrateManualEditText = (EditText)findViewById(R.id.bitrate_manual_edit);
			TextView bitrateManualTextView = (TextView)findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);

			if (_bitrate.startsWith("MANUAL") ) {
				bitrateManualEditText.setVisibility(View.VISIBLE);
				bitrateManualTextView.setVisibility(View.VISIBLE);
			} else {
				bitrateManualEditText.setVisibility(View.GONE);
				bitrateManualTextView.setVisibility(View.GONE);
			}

		}
		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * Stores the chosen resolution text, such as "Original" or a size string passed to scale and
	 * -s.
	 */
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long id) {
			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedRes: " + _resolution);

		}
		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/**
	 * Stores the chosen frame-rate text, which buildCommand passes to -r only when scaling.
	 */
	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long id) {
			_fps = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedFPS: " + _fps);

		}
		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	// Audio Enc Spinner listener ---------------------------------
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);

		}
		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}


	/**
	 * Starts the given activity class with a plain explicit intent and leaves this one running.
	 */
	@Override
	public void startAct(@SuppressWarnings("rawtypes") Class activity) {
		Intent i = new Intent(this, activity);
		Log.d("ffmpeg4android", "Starting act:" + activity);
		startActivity(i);
	}


	/**
	 * Rebuilds inputFilePath by joining the trimmed folder text and file name with no separator
	 * added between them.
	 */
	private void getInputFilePathAndWorkingFolderFromUI(){

		TextView wfView = (TextView)findViewById(R.id.working_folder_view_reen);
		inputFolder = wfView.getText().toString().trim();

		EditText inputFileEditText = (EditText)findViewById(R.id.input_file_name_edit_reen);
		String fileName = inputFileEditText.getText().toString().trim();
		inputFilePath = inputFolder + fileName;
	}



	@Override
	protected void onResume() {
		super.onResume();
	}




	/**
	 * Lists video files directly inside folderPath, which must name an existing directory and end
	 * with a separator, because each name is appended to it as is.
	 */
	private ArrayList<String> prepareFileList(String folderPath) {

		ArrayList<String> filesArr = new ArrayList<String>();
		File folder = new File(folderPath);
		String[] contentArr = folder.list();
		for (int i=0; i< contentArr.length; i++) {
			boolean isValidVideoExtension = FileUtils.isValidVideoExtension(contentArr[i]);
			if (isValidVideoExtension) {
				filesArr.add(folderPath + contentArr[i]);
			}

		}

		// Sort the videos by name
		ArrayList<String> filesArrRes = filesArr;
		// Case-insensitive sort, so "b.mp4" comes after "A.mp4" rather than before it as it would
		// in plain code-point order.
		Collections.sort(filesArrRes, String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < filesArrRes.size(); i++) {
			Log.i("ffmpeg4android", "filesArrRes[" + i + "]" + filesArrRes.get(i));
		}

		return filesArrRes;

	}
	
	@Override
	public void handleServiceFinished() {
				
		Log.i("ffmpeg4android", "VideoMergeWiz handleServiceFinished()");
		super.handleServiceFinished();
		
		// After the base handling, a missing or empty output file is taken as a failed merge and a
		// toast says the inputs should share one resolution.
		if (FileUtils.checkIfFileExistAndNotEmpty(_prefs.getOutFolder() + outputFile) == false) {
			Toast.makeText(this, 
					"Make sure all merged videos are in the same resolution", 
					Toast.LENGTH_LONG).show();
		}
	}
}
