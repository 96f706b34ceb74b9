/*
 * Replaces the audio track of a video with a chosen sound file by building an ffmpeg command line
 * and passing it to the inherited transcoding runner. Picks come back through
 * setInputFolderAndInputFile, which fills either the video fields or the sound fields depending on
 * the static Prefs.seconderySelectorFlag that the sound button sets. To trim the sound,
 * startAudioSegmentWiz saves the current video choice in static Prefs fields and opens
 * AudioSegmentWiz. When this activity resumes with an inputFilePath extra, onResume copies that
 * audio into the secondary folder and restores the saved video fields. Play and share register the
 * output in MediaStore before handing it to other apps.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.utils.CopyFileBackground;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;

/**
 * Sound replace wizard
 */
public class SoundReplaceWiz extends BaseWizard {
	
	// Members
	private String secondaryWorkingFolder = demoVideoFolder;
	/**
	 * Default sound name, joined directly to secondaryWorkingFolder. buildCommand checks this
	 * path, so until a sound is picked the file must already exist under that name.
	 */
	private String secondaryInputFile = "in.mp3";
	/**
	 * Set only when a video is picked through setInputFolderAndInputFile. startAudioSegmentWiz
	 * saves it so onResume can put the video name back after the audio wizard returns.
	 */
	private String inputFileNameVideo = "in.mp4"; // used for remember the input video in audio seg activity
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	// Must be created before anything below reads the output folder through _prefs.
    	_prefs = new Prefs();
    	_prefs.setContext(this);
    	
    	// The static flag is checked before setContentView, so an activity that finishes here
    	// never inflates its layout or wires its buttons.
    	if (Prefs.transcodingIsRunning) {
    		Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
    		Toast.makeText(this, this.getString(R.string.trascoding_running_background_message), 
					   Toast.LENGTH_LONG).show();
    		finish();
    		return;
    	}
    	
    	setContentView(R.layout.sound_replace_wiz);
    	
    	((TextView) findViewById(R.id.output_folder_view_sr)).setText(_prefs.getOutFolder());
    	
    	((TextView) findViewById(R.id.working_folder_view_sr)).setText(demoVideoFolder);
		inputFolder = demoVideoFolder;
		// This sets the field. buildCommand declares a local of the same name, so it never checks
		// this value.
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
		
    	Button audioCutButton = (Button) findViewById(R.id.audio_cut_button_sr);
		audioCutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Audio Cut button is clicked");
				startAudioSegmentWiz();
			}
		});
		
		
		selectButton = (Button) findViewById(R.id.select_button_sr);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================" + "Select button is clicked");
				
				boolean isAndroidPicker =  Prefs.isAndroidSelector(SoundReplaceWiz.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
			
				if (isAndroidPicker) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					// The system picker is given a file URI for /sdcard with a video MIME type.
					intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} else {

					Intent intent = new Intent(SoundReplaceWiz.this, FileChooserActivity.class);
					
					final String pickPath;
					// When no last pick path is stored, the chooser opens at inputFolder.
					final String lastPickPath = Prefs.getLastPickPath(SoundReplaceWiz.this);
					
					if (lastPickPath == null) {
						pickPath = inputFolder;
						
					} else {
						pickPath = lastPickPath;
					}
					
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					// (?si) makes the match case-insensitive, so "Clip.MP4" passes. The $ anchor
					// rejects "clip.mp4.txt" because the extension must end the name.
					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
			}
		});
		
		Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
		selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================" + "Select output folder button is clicked");
				
				Intent intent = new Intent(SoundReplaceWiz.this, FileChooserActivity.class);
				final String pickPath;
				pickPath = sdcardRootPath;
				
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
				intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				// This uses the same PICK_REQUEST_CODE as the file pickers. The static
				// Prefs.isFolderSelection set next is the only thing here that marks the request
				// as a folder pick.
				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				Prefs.isFolderSelection = true;
				startActivityForResult(intent, PICK_REQUEST_CODE);
				
			}
		});
		
		selectSoundButton = (Button) findViewById(R.id.select_sound_button_sr);
		selectSoundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "selectSoundButton clicked.");
				// This flag is cleared only in setInputFolderAndInputFile, and only when both the
				// folder and the file are non-null.
				Prefs.seconderySelectorFlag = true;
				boolean isAndroidPicker =  Prefs.isAndroidSelector(SoundReplaceWiz.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker) { 
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					// The system picker is pointed at the external audio collection and accepts
					// any MIME type.
					intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} else {
					Intent intent = new Intent(SoundReplaceWiz.this, FileChooserActivity.class);
					final String pickPath;
					final String lastPickPath = Prefs.getLastPickPath(SoundReplaceWiz.this);
					
					if (lastPickPath == null) {
						pickPath = inputFolder;
						
					} else {
						pickPath = lastPickPath;
					}
					
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					// Same chooser as the video button, but it is filtered to audio extensions and
					// matched case-insensitively.
					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a)$");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}

				
			}
		});
		
		convertButton = (Button) findViewById(R.id.convert_button_sr);
		convertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commandStr = buildCommand();
				
				// "-1" is the failure value from buildCommand. By then buildCommand has already
				// shown the error dialog, so this branch only logs and keeps the button usable.
				if (commandStr.equals("-1")) {
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
				} else {
					// The button is disabled while transcoding. Nothing in this class enables it
					// again after a successful start.
					convertButton.setEnabled(false);
					runTranscodingBase();
				}
			}
		});
		
		playButton = (Button) findViewById(R.id.play_button_sr);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Play button is clicked");
      	      	// outputFile is assigned in buildCommand, so this path is the one from the latest
      	      	// convert attempt.
      	      	String outputFileURL = _prefs.getOutFolder() + outputFile;
      	      	Uri videoURI;
      	      	
      	      	ContentValues content = new ContentValues(4);
      	    	content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
      	    	// MediaStore dates are in seconds, so the milliseconds are divided by 1000. For
      	    	// example, 5500 ms becomes 5.
      	    	content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
      	    	content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      	    	content.put(MediaStore.Video.Media.DATA, outputFileURL);
      	    	// If the insert returns null, the code next looks up an existing content URI for
      	    	// the same file path.
      	    	videoURI = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
      	    	Log.d("ffmpeg4android", "content uri: " + videoURI);
      	    	
      	    	// work around for 4.3
      	    	if (videoURI == null) {
      	    		Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
      	    		String contentUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
      	    		if (contentUri != null) {
      	    			videoURI = Uri.parse(contentUri);
      	    			Log.d("ffmpeg4android", "content uri(after fix 1): " + videoURI);
      	    		}
      	    	}
      	    	
      	  Intent intent = new Intent(Intent.ACTION_VIEW);
      	  boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
      	  
      	  if (videoURI == null || isKitkatOrAbove) {
      		Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
	  		videoURI = Uri.parse("file://" + outputFileURL);
	  		Log.d("ffmpeg4android", "content uri(after fix 2): " + videoURI); 	    		
      	  }
      	  intent.setDataAndType(videoURI, "video/mp4");
	  
	      startActivity(intent);
			}
		});
		// Both play and share start disabled. This class only ever disables them.
		playButton.setEnabled(false);
		
		shareButton = (Button) findViewById(R.id.share_button_sr);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Share button is clicked");
	  	    	String outputFileURL = _prefs.getOutFolder() + outputFile;
	  	    	Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
	  	    	
	  	    	Uri videoURI;
	  	    	
	  	    	ContentValues content = new ContentValues(4);
	  	    	content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
	  	    	content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
	  	    	content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	  	    	content.put(MediaStore.Video.Media.DATA, outputFileURL);
	  	    	videoURI = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	  	    	Log.d("ffmpeg4android", "content uri: " + videoURI);
	  	    	
	  	    	// work around for 4.3
	  	    	if (videoURI == null) {
	  	    		Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
	  	    		String contentUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	  	    		if (contentUri != null) {
	  	    			videoURI = Uri.parse(contentUri);
	  	    			Log.d("ffmpeg4android", "content uri(after fix 1): " + videoURI);
	  	    		}
	  	    	}
	  	    	
			   Intent shareIntent = new Intent(Intent.ACTION_SEND);
			   if (videoURI == null) {
				   Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
				   videoURI = Uri.parse("file://" + outputFileURL);
			   }
			   shareIntent.setType("video/*");
			   shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
			   startActivity(Intent.createChooser(shareIntent, "Share using"));
			}
		});
		
		shareButton.setEnabled(false);
		
    	// This repeats the folder text set above. It is skipped when inputFolder is null.
    	if (inputFolder != null) {
    		((TextView) findViewById(R.id.working_folder_view_sr)).setText(inputFolder);
    	}

	}
	

	/**
	 * Builds the FFMPEG command that replaces the audio track of the input video
	 * with the selected sound file.
	 * 
	 * @return The FFMPEG command, or "-1" if validation failed.
	 */
	protected String buildCommand() {

		// The checkbox is read first and chooses between the two codec argument sets below.
		boolean reEncodeAudio = ((CheckBox) findViewById(R.id.reencode_checkbox_sr)).isChecked();
		
		StringBuffer sb = new StringBuffer();
		// -y makes ffmpeg overwrite an existing output file without asking.
		sb.append("ffmpeg -y -i ");
		
		// Create the input path
		inputFolder = ((TextView) findViewById(R.id.working_folder_view_sr)).getText().toString();
		// The folder is re-read from the view, so a folder set by a pick or by onResume reaches
		// the command. Folder and file name are joined directly, so the folder text must end with
		// a separator.
		sb.append(inputFolder);
		
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_sr);
		sb.append(inputFileNameEdit.getText().toString());
		
		String inputFilePath = inputFolder + inputFileNameEdit.getText().toString();
		
		// check input file exists, or not zero
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath); 
		// Anything under 100 bytes counts as missing, so a 50-byte file fails like an absent one.
		// removeDialog drops the cached dialog 100 so showDialog rebuilds it with the new message.
		if (size < 100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		} else {
			FileUtils.appendToFile(vkLogPath, "inputFile : " + inputFilePath + " size: " + size);
			// Prefs.inputFileSize is static and is set only when the video passes this check.
			Prefs.inputFileSize = size;
		}
		
		// Check for secondary (audio) inputfile
		String secondaryFilePath = secondaryWorkingFolder + secondaryInputFile;
		// The sound path comes from the fields, not from the sound EditText. Typing in that box
		// has no effect on the command.
		size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(secondaryFilePath); 
		if (size < 100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), secondaryFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		} else {
			FileUtils.appendToFile(vkLogPath, "secondaryFilePath : " + secondaryFilePath + " size: " + size);
		}
		
		// check input file type
		if (!FileUtils.isValidVideoExtension(inputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		//check secondery file for audio file type
		if (!FileUtils.isValidAudioExtension(secondaryFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), secondaryFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// we don't support spaces in file name yet. 
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		//we don't support spaces in file name yet. 
		if (FileUtils.isFileContainSpaces(secondaryFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), secondaryFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// Second input, with index 1. The -strict experimental flag follows.
		sb.append(" -i " + secondaryFilePath);
		sb.append(" -strict experimental");
		
		if (! reEncodeAudio) {
			// 0:0 is the first stream of the video input and 1:0 the first stream of the sound
			// input. Both are copied without re-encoding. With -shortest, a 60 s video and a 45 s
			// sound give a 45 s output.
			sb.append(" -map 0:0 -map 1:0 -codec copy -shortest");
		} else {
			Log.d("ffmpeg4android", "re-encode audio");
			// Re-encoding sets video to mpeg4 at 15496k and audio to 128k, 2 channels, 22050 Hz.
			sb.append(" -map 0:0 -map 1:0 -vcodec mpeg4 -vb 15496k -ab 128k -ac 2 -ar 22050 -shortest");
		}
		
		// Create the output path
		sb.append(" " + _prefs.getOutFolder());
		
		EditText outFname = (EditText) findViewById(R.id.output_file_name_edit_sr);
		// The field is assigned before the output checks, so play and share use this name even if
		// validation fails below.
		outputFile = outFname.getText().toString();
		sb.append(outputFile);
		
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		
		// Checks for input and output file paths be the same
		if (inputFilePath.equals(outputFilePath)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// Validates output file type
		if (!FileUtils.isValidVideoExtension(outputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), outputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// Output file paths cannot including spaces
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		String command = sb.toString();		
		Log.d("ffmpeg4android", "commandStr:" + command);
		
		return command;
	}
	
	

	@Override
	public void setInputFolderAndInputFile(String inputFolder, String inputFile, String outputFolder) {
		
		// A null output folder leaves the output view unchanged.
		if (outputFolder != null) {
			((TextView) findViewById(R.id.output_folder_view_sr)).setText(outputFolder);
		}
		// Resets the edit text and text view according to path from the intent  
		if (inputFolder != null && inputFile != null) {
			 
			// The flag decides whether the pick fills the video fields or replaces the sound name
			// and folder.
			if (!Prefs.seconderySelectorFlag) {	
				((TextView) findViewById(R.id.working_folder_view_sr)).setText(inputFolder);
				((EditText) findViewById(R.id.input_file_name_edit_sr)).setText(inputFile);
				inputFileNameVideo = inputFile;
			} else {
				Log.i("ffmpeg4android", "setting secondary input file : " + inputFolder + inputFile);
				((EditText) findViewById(R.id.input_sound_file_name_edit_sr)).setText(inputFile);
				secondaryInputFile = inputFile;
				secondaryWorkingFolder = inputFolder;
			}
			
			EditText outFile = (EditText) findViewById(R.id.output_file_name_edit_sr);
			EditText inFile = (EditText) findViewById(R.id.input_file_name_edit_sr);
			// The regex strips only the last extension, so "clip.final.mov" becomes
			// "clip.final.mp4". The video name field is used even after a sound pick, so picking a
			// sound also resets the output name.
			String inFileName = inFile.getText().toString().replaceAll("\\.[^.]*$", "");
			Log.d("ffmpeg4android", "setting output file name: " + inFileName);
			outFile.setText(inFileName + ".mp4");
			
			// Resetting here makes the next pick count as a video pick again.
			Prefs.seconderySelectorFlag = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item ids 30, 36, 37 and 5 are the ones handled in onOptionsItemSelected.
		menu.add(0, 30, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(4, 37, 4, R.string.startAudioSegmentWiz).setIcon(android.R.drawable.ic_media_play);
  	    menu.add(5, 5, 5, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);

		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled ids return true after their action; any other id goes to the superclass.
		switch (item.getItemId()) {
        case 5: {
        	Log.d("ffmpeg4android","main wizards selected.");
			startAct(MainAct.class);
			break;
		}
		case 36: {
			startActivity(new Intent(this, Prefs.class));
			break; 
		}
		
		case 30: {
			// This opens dialog id 29 for help.
			showDialog(29);
			break; 
		}
		
		case 37: {
			startAudioSegmentWiz();
			break; 
		}
        default: return super.onOptionsItemSelected(item);
        }
		return true; 
    }


	@Override 
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android","SoundReplaceWiz onResume()");
		
		// This runs only when the current intent carries an inputFilePath extra.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("inputFilePath") != null) {
			String inputFilePathFromAudioSeg = getIntent().getExtras().getString("inputFilePath");
			Log.d("ffmpeg4android", "inputFilePathFromAudioSeg: " + inputFilePathFromAudioSeg);
			// The copy's name is "soundCutOutput." followed by the extension returned for the
			// source path.
			String audioDestName = "soundCutOutput" + "." + 
									FileUtils.getExtentionFromFilePath(inputFilePathFromAudioSeg, 1);
			// The copy goes into the secondary folder, so buildCommand checks this destination
			// from now on.
			String audioDestPath = secondaryWorkingFolder + audioDestName;
			CopyFileBackground copyFileBackground = new CopyFileBackground(SoundReplaceWiz.this);
			String inputParams[] = {inputFilePathFromAudioSeg, audioDestPath, "fileCopy"};
			// The copy runs in the background. secondaryInputFile and the sound text are switched
			// at once, before the copy finishes.
			copyFileBackground.execute(inputParams);
			secondaryInputFile = audioDestName;
			((EditText) findViewById(R.id.input_sound_file_name_edit_sr)).setText(audioDestName);
			
			//clean intent data
			setIntent(null);
			// The video name and folder come back from the static values saved in
			// startAudioSegmentWiz.
			Log.d("ffmpeg4android", "inputFilePath + workingFolder onResume: " + Prefs.inputFileSoundReplace + " " + Prefs.workingFolderSoundReplace);
			((EditText) findViewById(R.id.input_file_name_edit_sr)).setText(Prefs.inputFileSoundReplace);
			((TextView) findViewById(R.id.working_folder_view_sr)).setText(Prefs.workingFolderSoundReplace);
		}
		
	}
	
	/**
	 * Starts a new activity/wizard
	 * 
	 * @param cls The new activity class to run
	 */
	@Override
	protected void startAct(Class cls) {
		// This is a plain launch with no extras.
		Intent intent = new Intent(this, cls);
		Log.d("ffmpeg4android", "Starting act:" + cls);
		startActivity(intent);
	}
	
	@Override
	protected void onStop() {
		Log.d("ffmpeg4android","Sound Replace onStop()");
		super.onStop();
	}
	
	/**
	 * Saves the current video selection and opens the audio segment wizard on the secondary audio file.
	 */
	private void startAudioSegmentWiz() {
		// The flag is stored through the application context, so it outlives this activity.
		Prefs.setIsInSoundReplace(getApplicationContext(), true);
		Prefs.inputFileSoundReplace = inputFileNameVideo;
		// inputFolder holds the folder last read by buildCommand, or the default set in onCreate.
		Prefs.workingFolderSoundReplace = inputFolder;
		Log.i("ffmpeg4android","saving for later Prefs.inputFIleSoundReplace: " + Prefs.inputFileSoundReplace);
		Log.i("ffmpeg4android","saving for later Prefs.workingFolderSoundReplace: " + Prefs.workingFolderSoundReplace);
		Intent intent = new Intent(this, AudioSegmentWiz.class);
		intent.putExtra("workingFolder", secondaryWorkingFolder);
		// AudioSegmentWiz receives the current sound file as its input path and its folder as the
		// working folder.
		intent.putExtra("inputFilePath", secondaryWorkingFolder + secondaryInputFile);
		startActivity(intent);
	}
	
	/**
	 * This only logs and starts no service.
	 */
	public void invokePreviewService(String previewToolWorkingFolder) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented"); 
	}

	


}
