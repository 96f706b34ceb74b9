/*
 * Screen that turns a chosen video into an audio file by building an ffmpeg argument array and
 * handing it to the inherited runTranscodingBase. The type and quality spinners store their labels
 * in fields; each type change re-reads the input from the views and rewrites the output file name
 * with a matching extension. The convert button calls buildCommand, which reads the same views,
 * checks the input and output paths, and returns null after showing an error dialog. Play and
 * share rebuild the output path from the output folder preference plus outputFile, so they rely on
 * the last successful buildCommand call.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.ContentResolver;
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
import android.webkit.MimeTypeMap;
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
import java.util.List;

public class ExtractSoundWiz extends BaseWizard {

	/**
	 * Label last picked in the type spinner, null until the spinner first reports a selection.
	 * buildCommand compares it with "MP3", "OGG" and "WMA", and setInputFolderAndInputFile uses it
	 * to pick the output extension.
	 */
	private String audioType = null;
	/**
	 * Label from the quality spinner: "Medium" and "High" pick stereo at 128k and 256k, and any
	 * other value picks the mono 64k options.
	 */
	private String audioQuality = null;


	/**
	 * Trims the folder label and the name box and joins them with no separator, so the folder text
	 * must already end with a path separator; e.g. "/sdcard/v/" plus "a.mp4" gives
	 * "/sdcard/v/a.mp4". Overwrites both inputFolder and inputFilePath.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_sound);
		inputFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sound);
		inputFilePath = inputFileNameEdit.getText().toString().trim();
		inputFilePath = inputFolder + inputFilePath;
	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Prefs instance gets this context before getOutFolder is called below.
		_prefs = new Prefs();
		_prefs.setContext(this);

		// avoid running 2 transcodings concurrently
		if (Prefs.transcodingIsRunning == true) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_message),Toast.LENGTH_LONG).show();
			// finish followed by return stops onCreate before any layout is set, so no views are
			// looked up on an empty screen.
			finish();
			return;
		}

		this.setContentView(R.layout.extract_sound_wiz);

		// The toolbar 
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView widgetOutputFolderView = (TextView)findViewById(R.id.output_folder_view_sound);
		widgetOutputFolderView.setText(_prefs.getOutFolder());

		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
		workingFolderView.setText(demoVideoFolder);
		// Seeds the input with the demo folder and the default file name from resources, so
		// inputFilePath is non-null before the type spinner's first callback.
		inputFolder = demoVideoFolder;
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

		selectButton = (Button) findViewById(R.id.select_button_sound);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Select button is clicked");
				// A preference picks either the system picker or the bundled file chooser; both
				// return under PICK_REQUEST_CODE.
				boolean isAndroidPicker = Prefs.isAndroidSelector(ExtractSoundWiz.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker)
				{ //---- use this for android default file picker
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					Uri startDir = Uri.fromFile(new File("/sdcard"));  
					intent.setDataAndType(startDir, "video/*");  
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
				else
				{ //--- use this to use build in free file explorer intent
					Intent intent = new Intent(ExtractSoundWiz.this,	FileChooserActivity.class);

					String pickPath = Prefs.getLastPickPath(ExtractSoundWiz.this);
					// With no stored last pick path, the chooser opens in the current input
					// folder.
					if (pickPath == null ) {
						pickPath = inputFolder;
					}

					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath",(Parcelable) new LocalFile(pickPath));

					// Case-insensitive match on the final extension of the file name, so only the
					// listed video types are offered.
					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");

					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
			}
		});

		Button selectOutputFolderButton = (Button)findViewById(R.id.select_button_output_folder);
		selectOutputFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
				Intent intent = new Intent(ExtractSoundWiz.this, FileChooserActivity.class);
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
				intent.putExtra("rootpath",(Parcelable) new LocalFile(pickPath));

				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);

				// Static flag shared through Prefs, raised before the chooser starts; this launch
				// uses the same request code as input selection.
				Prefs.isFolderSelection = true;
				startActivityForResult(intent, PICK_REQUEST_CODE);

			}
		});

		convertButton = (Button) findViewById(R.id.convert_button_sound);
		convertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null result means an error dialog is already shown; the button stays enabled
				// so the user can correct the fields and retry.
				commandStringArr = buildCommand();

				if (commandStringArr == null)
				{
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
					return; 
				}
				// Disabled before runTranscodingBase so the button cannot be tapped again while
				// the command is launched.
				convertButton.setEnabled(false);
				runTranscodingBase();
			}
		});

		playButton = (Button) findViewById(R.id.play_button_sound);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Play button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL);
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.parse("file://" + outputFileURL), "audio/*");  
				startActivity(intent);
			}
		});
		// Play and share start disabled because outputFile has no value until a command is built.
		playButton.setEnabled(false);

		shareButton = (Button)findViewById(R.id.share_button_sound);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
				// Registers the output in MediaStore's external audio table to get a content Uri
				// for sharing; the extension of outputFile (e.g. "mp3") is mapped to the row's
				// MIME type.
				ContentValues content = new ContentValues(4);
				content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
				content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
						System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtentionFromFilePath(outputFile, 1)));
				content.put(MediaStore.Video.Media.DATA, outputFileURL);
				ContentResolver resolver = getContentResolver();
				Uri uri = FileUtils.insertToMediaStore(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
				// fix for 4.3 bug
				Log.d("ffmpeg4android", "content uri: " + uri);
				// When the insert yields no Uri, an existing content Uri is looked up by file
				// path.
				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					String uriString = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					if (uriString != null) {
						uri = Uri.parse(uriString);
						Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
					}
				}
				// end of 4.3 bug fix.

				Intent intent = new Intent(Intent.ACTION_SEND);
				if (uri == null) {
					// fall back to a file uri
					Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
					uri = Uri.parse("file://" + outputFileURL);
				}

				intent.setType("audio/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(intent, "Share using"));
			}
		});
		shareButton.setEnabled(false);

		//Spinner type spinner
		Spinner typeSpinner = (Spinner) findViewById(R.id.audio_type_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.audio_type_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		typeSpinner.setAdapter(adapter);
		// Each type change also rewrites the output file name, because the listener calls
		// setInputFolderAndInputFile.
		typeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());

		//Spinner quality spinner
		Spinner qualitySpinner = (Spinner) findViewById(R.id.audio_quality_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
				R.array.audio_quality_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		qualitySpinner.setAdapter(adapter2);
		// Quality is only recorded; it takes effect when buildCommand runs.
		qualitySpinner.setOnItemSelectedListener(new AudioQualitySelectedListener());

		// check if started with args from other activities
		if (inputFolder != null) {
			//set ui:
			TextView workingFolderTextView = (TextView)findViewById(R.id.working_folder_view_sound);
			workingFolderTextView.setText(inputFolder);

		}

	} // end of on_create event


	/**
	 * Builds "ffmpeg -y -i <input> -strict experimental <audio options> <output>". E.g. MP3 and
	 * High with "/sdcard/v/" and "a.mp4" gives ... -i /sdcard/v/a.mp4 -strict experimental -vn -ar
	 * 44100 -ac 2 -ab 256k -f mp3 <outFolder>a.mp3. Returns null, after showing dialog 100, when
	 * the input is too small, lacks a video extension, or the output lacks an audio extension.
	 * Also sets inputFolder, outputFile and Prefs.inputFileSize.
	 */
	protected String[] buildCommand() {

		List<String> commandPram = new ArrayList<String>();
		commandPram.add("ffmpeg");
		commandPram.add("-y");
		commandPram.add("-i");

		// get the file name from edit text
		TextView widgetWorkingFolderViewSound = (TextView)findViewById(R.id.working_folder_view_sound);
		inputFolder = widgetWorkingFolderViewSound.getText().toString();
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sound);

		// Input file path (required)
		commandPram.add(inputFolder + inputFileNameEdit.getText().toString());

		commandPram.add("-strict");
		commandPram.add("experimental");

		// Input file checking
		String inputPath = inputFolder + inputFileNameEdit.getText().toString();
		long fileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputPath);
		// Any reported size under 100 bytes is treated as a missing input.
		if (fileSize < 100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputPath));
			// removeDialog drops the cached dialog so that showDialog creates it again with the
			// message just set.
			removeDialog(100);
			showDialog(100);
			return null;
		}
		// The input size is shared through a static Prefs field.
		Prefs.inputFileSize = fileSize;

		if (!FileUtils.isValidVideoExtension(inputPath)) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}


		// Every branch passes -vn to drop video and -ar 44100 for sampling; quality sets only -ac
		// channels and -ab bitrate, and -f sets the container: mp3, ogg, asf for WMA, or wav.
		if (audioType.equals("MP3"))
		{
			if (audioQuality.equals("Medium") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("128k");
				commandPram.add("-f");
				commandPram.add("mp3");
			}
			else if (audioQuality.equals("High") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("256k");
				commandPram.add("-f");
				commandPram.add("mp3");
			}
			else //low
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("1");
				commandPram.add("-ab");
				commandPram.add("64k");
				commandPram.add("-f");
				commandPram.add("mp3");
			}
		} // end of mp3
		else if (audioType.equals("OGG"))
		{
			if (audioQuality.equals("Medium") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("128k");
				commandPram.add("-f");
				commandPram.add("ogg");
			}
			else if (audioQuality.equals("High") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("256k");
				commandPram.add("-f");
				commandPram.add("ogg");
			}
			else //low
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("1");
				commandPram.add("-ab");
				commandPram.add("64k");
				commandPram.add("-f");
				commandPram.add("ogg");
			}
		} // end of ogg
		else if (audioType.equals("WMA"))
		{
			if (audioQuality.equals("Medium") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("128k");
				commandPram.add("-f");
				commandPram.add("asf");
			}
			else if (audioQuality.equals("High") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("256k");
				commandPram.add("-f");
				commandPram.add("asf");
			}
			else //low
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("1");
				commandPram.add("-ab");
				commandPram.add("64k");
				commandPram.add("-f");
				commandPram.add("asf");
			}
		} // end of wma
		else //wav
		{
			// Any type not matched above, including "AAC", reaches this branch and gets a wav
			// container.
			if (audioQuality.equals("Medium") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("128k");
				commandPram.add("-f");
				commandPram.add("wav");
			}
			else if (audioQuality.equals("High") )
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("2");
				commandPram.add("-ab");
				commandPram.add("256k");
				commandPram.add("-f");
				commandPram.add("wav");
			}
			else //low
			{
				commandPram.add("-vn");
				commandPram.add("-ar");
				commandPram.add("44100");
				commandPram.add("-ac");
				commandPram.add("1");
				commandPram.add("-ab");
				commandPram.add("64k");
				commandPram.add("-f");
				commandPram.add("wav");
			}
		} // end of wav

		// Output file name
		EditText outputFileEdit = (EditText)findViewById(R.id.output_file_name_edit_sound);
		// Stored in the field so play and share later build the same path.
		outputFile = outputFileEdit.getText().toString();
		commandPram.add(_prefs.getOutFolder() + outputFile);

		// check if the output extension is valid:
		String outPath = _prefs.getOutFolder() + outputFile;
		// The output extension is checked after all options are added; on failure null is returned
		// and the partial list is discarded.
		if (!FileUtils.isValidAudioExtension(outPath)) {
			setFileErrorMessage(String.format(getString(R.string.file_audio_ext_error_message), outPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}


		String[] commandPramArr = new String[commandPram.size()];
		commandPramArr = commandPram.toArray(commandPramArr);

		return commandPramArr;
	} // end of buildCommand

	/**
	 * On each type selection, stores the label, re-reads the input path from the views and passes
	 * folder and name to setInputFolderAndInputFile with a null output folder, so only the input
	 * fields and output name are refreshed.
	 */
	public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			audioType = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "audioType: " + audioType);

			// Defaults are filled in first, but the next call replaces both values with the text
			// in the views.
			if (inputFilePath == null)
			{
				inputFolder = demoVideoFolder;
				inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
			}
			getInputFilePathAndWorkingFolderFromUI();

			// Only the name part is passed on; writing it back into the same views regenerates the
			// output name with the new extension.
			String fileName = FileUtils.getFileNameFromFilePath(inputFilePath);
			setInputFolderAndInputFile(inputFolder, fileName, null);

		}

		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * Only records the quality label; nothing is recomputed here.
	 */
	public class AudioQualitySelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			audioQuality = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "audioQuality: " + audioQuality);

		}

		public void onNothingSelected(AdapterView parent) {
		}
	}




	// This method is called after automatic or manual file selection
	public void setInputFolderAndInputFile(String folderPath , String fileName, String outFolderPath) {

		// A non-null output folder updates its label and is saved as a preference.
		if (outFolderPath != null) {
			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_sound);
			outputFolderView.setText(outFolderPath);
			Prefs.setOutputFolderPath(outFolderPath, getApplicationContext());
		}

		// The input fields and output name change only when both folder and name are non-null.
		if (!((folderPath==null)||(fileName==null))) {			
			TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
			workingFolderView.setText(folderPath);

			EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sound);
			inputFileNameEdit.setText(fileName);


			EditText outputFileEditText = (EditText)findViewById(R.id.output_file_name_edit_sound);	
			// Removes the last dot and everything after it: "clip.v1.mp4" becomes "clip.v1", and
			// "clip" stays "clip". With MP3 selected the output name becomes "clip.v1.mp3".
			String fName = inputFileNameEdit.getText().toString().replaceAll("\\.[^.]*$", "");
			Log.d("ffmpeg4android", "setting output file name: " + fName);

			// Requires audioType to be set by the type spinner; with null, equals would throw a
			// NullPointerException.
			if (audioType.equals("MP3"))
			{
				outputFileEditText.setText(fName + ".mp3");
			}
			else if (audioType.equals("OGG"))
			{
				outputFileEditText.setText(fName + ".ogg");
			}
			else if (audioType.equals("AAC"))
			{
				outputFileEditText.setText(fName + ".aac");
			}
			else if (audioType.equals("WMA"))
			{
				outputFileEditText.setText(fName + ".wma");
			}
			else //wav
			{
				outputFileEditText.setText(fName + ".wav");
			}

		}
	}

	/**
	 * Item ids 18, 36 and 5 are the ones handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		//noinspection ResourceType
		MenuItem item = menu.add(0, 18, 0, R.string.menu_help);
		item.setIcon(android.R.drawable.ic_menu_add);

		//noinspection ResourceType
		item = menu.add(3, 36, 3,R.string.menu_prefs);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		//noinspection ResourceType
		item = menu.add(4, 5, 4,R.string.menu_menu);
		item.setIcon(android.R.drawable.ic_menu_view);

		return true;
	}

	/**
	 * Id 36 opens Prefs, 18 shows help dialog 17, and 5 and the toolbar's main item open MainAct;
	 * returns true for these and defers any other id to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 36:
			startActivity(new Intent(this, Prefs.class));
			break;
		case 18:
			Log.d("ffmpeg4android", "EXTRACT_SOUND_MENU_HELP selected.");
			showDialog(17);
			break;
		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
		case R.id.menu_actionbar_main:
			Log.d("ffmpeg4android", "ActionBar main selected");
			startAct(MainAct.class);
			break;	

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void invokePreviewService(String commandStr) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}



	@Override
	protected void onResume() {
		super.onResume();
		// isVideoWizard is set to false on every resume, before showInterAdIfNeeded runs.
		isVideoWizard = false;
		showInterAdIfNeeded();
	}

}
