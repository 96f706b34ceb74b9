/*
 * An Android wizard screen that cuts a time range out of an audio file by building an ffmpeg
 * command line and passing it to the transcoding run inherited from BaseWizard. onCreate wires the
 * buttons, and file or folder picks come back through setInputFolderAndInputFile, which fills the
 * input name and suggests an output name. The preview buttons open SoundplayerActivity with the
 * file currently shown. When this activity is started with startTimeStr and endTimeStr extras,
 * onResume copies them into the time fields once and restores the file. buildCommand checks the
 * input and output paths and returns "-1" on any failure, which the run button treats as a stop.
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
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.DateUtils;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.text.ParseException;

/**
 * Fields used here without a declaration, such as inputFilePath, inputFolder, outputFile,
 * commandStr, _prefs and the buttons, are inherited from BaseWizard.
 */
public class AudioSegmentWiz extends BaseWizard {
	 
   /**
    * Set by callPrevAct when a preview is opened while sound replace is active. onStop reads it
    * and clears it, so leaving for the preview keeps that mode, while any other stop ends it.
    */
   private boolean callingPrevFromSegmentStillInSoundReplace = false;

   /**
    * Records the folder most recently passed to setInputFolderAndInputFile.
    */
   private String _workingFolder = "";
   /**
    * Full path of the current input. onCreate sets it to the demo file, setInputFolderAndInputFile
    * sets it to folder plus name, and callPrevAct rebuilds it from the views before sending it to
    * the preview.
    */
   private String  _inputFilePath= "";
   /**
    * Function is not supported in this wizard
    */
   protected void invokeService() {
	   Log.i("ffmpeg4android", "invokeService empty called");
   }
   
   @Override
   public void onCreate(Bundle icicle) {
	
	   super.onCreate(icicle);
	   // Values from the launching intent. When the layout is built, the branch below replaces
	   // both with the demo folder and file.
	   if (getIntent().getExtras() != null){
		   inputFilePath = getIntent().getExtras().getString("inputFilePath");
		   inputFolder = getIntent().getExtras().getString("inputFolder");
		   Log.d("ffmpeg4android", "inputFilePath from intent: " + inputFilePath);
	   }
	   //Set default preferences
	   _prefs = new Prefs();
	   // The context must be set before getOutFolder is read for the output folder view.
	   _prefs.setContext(this);
	   
	   // Ignore if transcoding is running
	   if (Prefs.transcodingIsRunning) 
		   {
			 	// While a transcode is running, no layout is set and the activity finishes, so
			 	// none of the view lookups below run.
			 	Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			    Toast toast = Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG);
			    toast.show();
			    finish();
		   }
		else
		   {
		
				   setContentView(R.layout.audio_segment_wiz);
				   
				   final TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_seg);
				   outputFolderView.setText(_prefs.getOutFolder());

				   final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_seg);
				   inputFolder = BaseWizard.demoVideoFolder;
				   // The default input is the demo folder plus a resource file name. inputFilePath
				   // also serves as the chooser's start path when no last pick path is stored.
				   _inputFilePath = inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_audio_edit);
				   workingFolderView.setText(BaseWizard.demoVideoFolder);
			
				   
				   // select a file button, using inner class
				   selectButton = (Button)findViewById(R.id.select_button_seg);
				   selectButton.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		
				            		// A preference chooses between the system media picker and the
				            		// bundled file chooser. Both return under PICK_REQUEST_CODE.
				            		boolean isAndroidPick = Prefs.isAndroidSelector(AudioSegmentWiz.this);
									Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPick);
				            		if (isAndroidPick == true) {
				            			Intent pickAudio = new Intent();
										pickAudio.setAction(Intent.ACTION_PICK);
										// Picks from the audio media table with any MIME type.
										pickAudio.setDataAndType(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
								        startActivityForResult(pickAudio, PICK_REQUEST_CODE);
				            		} else {
				            			Intent intent = new Intent(AudioSegmentWiz.this, FileChooserActivity.class);
				            			String pickPath = Prefs.getLastPickPath(AudioSegmentWiz.this);
				    					// Falls back to the default input path when no earlier
				    					// pick has been recorded.
				    					if (pickPath == null) {
				    						pickPath = inputFilePath;
				    					}
				    					Log.d("ffmpeg4android", "pickPath: " + pickPath);
				    					intent.putExtra("rootpath",
				    					        (Parcelable) new LocalFile(pickPath));
				    					// A case-insensitive filter on the file name's ending, so
				    					// "Song.MP3" is listed and "clip.mp4" is not.
				    					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a)$");
				    					startActivityForResult(intent, PICK_REQUEST_CODE);
				            		}
				            	}
				            });
				   
				   final Button outFolderSelectButton = (Button)findViewById(R.id.select_button_output_folder);
				   outFolderSelectButton.setOnClickListener(new View.OnClickListener() {
					            	public void onClick(View v) {
					            		
					            		Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
					            		Intent intent = new Intent(AudioSegmentWiz.this, FileChooserActivity.class);
										// The folder chooser always starts at the sdcard root and
										// lists directories only.
										String pickPath = sdcardRootPath;
										Log.d("ffmpeg4android", "pickPath: " + pickPath);
										intent.putExtra("rootpath",
										        (Parcelable) new LocalFile(pickPath));
										intent.putExtra(FileChooserActivity._FilterMode,
										        IFileProvider.FilterMode.DirectoriesOnly);
										// Both choosers use the same request code, so this static
										// flag is what marks the request here as a folder pick.
										Prefs.isFolderSelection = true;
										startActivityForResult(intent, PICK_REQUEST_CODE);
					            	}
					            });
				   
				   
				   // Run button
				   convertButton = (Button)findViewById(R.id.convert_button_seg);
				   convertButton.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		
				            		commandStr = buildCommand();
				            		// "-1" is buildCommand's failure value, and it has already
				            		// shown its error dialog. The button stays enabled so the user
				            		// can correct the fields and retry.
				            		if (commandStr.equals("-1")) {
				            			Log.i("ffmpeg4android", "Not invoking, command illigal");
				            			convertButton.setEnabled(true);
				            			return;
				            		}
				            		
				            		// Disabled before the run starts. runTranscodingBase runs the
				            		// command stored in the inherited commandStr.
				            		convertButton.setEnabled(false);
									runTranscodingBase();
				            	}
				            });
				   
				   // Play button
				   playButton = (Button)findViewById(R.id.play_button_seg);
				   playButton.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		Log.d("ffmpeg4android", "Play button is clicked");
				            		
				            		Log.d("ffmpeg4android", "Play button is clicked");
				            		// outputFile is the name last set by buildCommand, so this
				            		// plays the latest cut.
				            		String outputFileURL = _prefs.getOutFolder() + outputFile; 
				            		Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL);
				            		Intent viewIntent = new Intent(Intent.ACTION_VIEW); 
									viewIntent.setDataAndType(Uri.parse("file://" + outputFileURL), "audio/*");
									startActivity(viewIntent);
				            	}
				            });
				   // Disabled at creation, before any output file has been produced.
				   playButton.setEnabled(false);
				   
				   // Share button
				   shareButton = (Button)findViewById(R.id.share_button_seg);
				   shareButton.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		Log.d("ffmpeg4android", "Share button is clicked");
				            		// outputFolder already has '/' at the end 
				            		String outputFileURL = _prefs.getOutFolder() + outputFile;  
				   			    	Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
				   			    	
				   			    	// Register the file with the media store to get a content uri for sharing
				   			    	 ContentValues content = new ContentValues(4);
				   			    	 // The Video column constants name the common MediaColumns
				   			    	 // keys, so they also apply to the audio table. DATE_ADDED is
				   			    	 // in seconds, hence the division of milliseconds by 1000.
				   			    	 content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
				   			    	 content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
				   			    	 // The MIME type is looked up from the output file's extension
				   			    	 // through the platform MimeTypeMap.
				   			    	 content.put(MediaStore.Video.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtentionFromFilePath(outputFile, 1)));
				   			    	 content.put(MediaStore.Video.Media.DATA, outputFileURL);
				   			    	 ContentResolver resolver = AudioSegmentWiz.this.getContentResolver();
				   			    	 Uri uri = FileUtils.insertToMediaStore(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
				   			    	 Log.d("ffmpeg4android", "content uri: " + uri);
				   			    	 // If the insert gives no URI, this looks up an existing
				   			    	 // content URI for the same path.
				   			    	 if (uri == null) {
				   			    		Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
				   			    		String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
				   			    		if (contentUriStr != null) {
				   			    			uri = Uri.parse(contentUriStr);
				   			    			Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
				   			    		}
				   			    	 }
				   			    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
				   			    	if (uri == null) {
				   			    		Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
				   			    		uri = Uri.parse("file://" + outputFileURL);
				   			    	} 
				   			    	shareIntent.setType("audio/*");
				   			    	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				   			    	AudioSegmentWiz.this.startActivity(Intent.createChooser(shareIntent, "Share using"));
				            	}
				            });
				   // Disabled at creation, like the play button.
				   shareButton.setEnabled(false);
				   
				   // Prev button
				   final Button prevButton1 = (Button)findViewById(R.id.prev_button1);
				   prevButton1.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		
				            		// Both preview buttons run the same handler.
				            		callPrevAct();
				            	}
				            });
				   
				   // Prev button
				   final Button prevButton2 = (Button)findViewById(R.id.prev_button2);
				   prevButton2.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		
				            		callPrevAct();
				            	}
				            });
				   findViewById(R.id.back_to_sound_replace_button).setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
				            		// Opens the sound replace wizard with the last cut as its
				            		// input. onResume makes this button visible only while Prefs
				            		// reports sound replace as active.
				            		startActivity(new Intent(AudioSegmentWiz.this, SoundReplaceWiz.class).putExtra("inputFilePath", _prefs.getOutFolder() + outputFile));
				            	}
				            });
				   
				   // Shows inputFolder in the working folder view. buildCommand reads the folder
				   // back from this view.
				   if (inputFolder != null){
					   final TextView workingFolderTxt = (TextView)findViewById(R.id.working_folder_view_seg);
					   workingFolderTxt.setText(inputFolder);
				   }
		
		}
   }
   
   
   @Override
	protected void onStop() {
		super.onStop();
	   
		// The false branch covers every stop not caused by callPrevAct and clears the sound
		// replace state. The true branch is taken once and then re-arms the flag.
		if (callingPrevFromSegmentStillInSoundReplace == false) {
			Log.i("ffmpeg4android", "AudioSegment onStop() Finish in sound replace");
			Prefs.setIsInSoundReplace(getApplicationContext(), false);
		} else {
			Log.i("ffmpeg4android", "stopping because of preview, so still in sound replace.");
			callingPrevFromSegmentStillInSoundReplace = false;
		}
		
	}





	/**
    *
    * @return commandStr for the ffmpeg
    */
   protected String buildCommand() {
	     // A local value that shadows the inherited field. The run button stores the return value
	     // in that field.
	     String commandStr = "";
	    
	   	 StringBuffer mediaConvertCommand = new StringBuffer();
	   	 
			 // -y lets ffmpeg overwrite an existing output, and -i introduces the input path.
			 mediaConvertCommand.append("ffmpeg -y -i ");
			 
			// get folder name
		     inputFolder = ((TextView)findViewById(R.id.working_folder_view_seg)).getText().toString();
	    	 
	    	 mediaConvertCommand.append(inputFolder);
			 
			 EditText fileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_seg);
			 
			 mediaConvertCommand.append(fileNameEdit.getText().toString());
			 
			 // Allows ffmpeg encoders that are marked experimental.
			 mediaConvertCommand.append(" -strict experimental");

		 
		 String inputFileStr = inputFolder + fileNameEdit.getText().toString();
				 
	   	 long fileLength = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFileStr);
	   	 // An input smaller than 100 bytes is rejected. Otherwise its size is stored in the static
	   	 // Prefs.inputFileSize for the run.
	   	 if (fileLength < 100) {
	   		 setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFileStr));
	   		 // Removing the managed dialog before showing it makes the activity build it again, so
	   		 // it picks up the new error message.
	   		 removeDialog(100);
	   		 showDialog(100);
	   		 return "-1";
	   	 } else { // update input file size preference
	   		 Prefs.inputFileSize = fileLength;
	   	 }
	   	 
	   	 // check audio format, to prevent video command run
	   	 if (FileUtils.isValidAudioExtension(inputFileStr) == false) {
		   		 setFileErrorMessage(String.format(getString(R.string.file_audio_ext_error_message), inputFileStr));
		   		 removeDialog(100);
		   		 showDialog(100);
		   		 return "-1";
	   	 }
				 
		 // The binary cant handle file path with space in it.
		 if (FileUtils.isFileContainSpaces(inputFileStr)) {
			 setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), inputFileStr));
	   		 removeDialog(100);
	   		 showDialog(100);
	   		 return "-1";
		 }
		 
		 
		 String startTimeStr = ((EditText)findViewById(R.id.start_time_edit)).getText().toString().trim();
		 String endTimeStr   = ((EditText)findViewById(R.id.end_time_edit)).getText().toString().trim();
		 
		 // If DateUtils throws ParseException, this one-second default stays. A badly typed time
		 // then gives a one-second cut rather than an error.
		 String durationTimeStr = "00:00:01";
		 
		 try {
			 durationTimeStr = DateUtils.startEnd2Duration(startTimeStr, endTimeStr);
		 } catch (ParseException e) {
			 Log.e("ffmpeg4android", "failed to get duration from: " + startTimeStr + " " + endTimeStr + " using default");
		 }
		
		 
		 CheckBox copyOrReencodeCheckBox = (CheckBox)findViewById(R.id.re_encode_audio_checkbox);
		 
		 // When checked, audio is re-encoded as stereo (-ac 2) at a 22050 Hz sample rate (-ar)
		 // with a 48000 bit/s audio bitrate (-ab). When unchecked, the audio stream is copied
		 // unchanged.
		 if (copyOrReencodeCheckBox.isChecked()) {
			// STEREO CUSTOM
				Log.d("ffmpeg4android", "Re-encoding audio");
				mediaConvertCommand.append(" -ab 48000 -ac 2 -b 2097152 -ar 22050");
		 } else {
			Log.d("ffmpeg4android", "not using Re-encoding audio");
			mediaConvertCommand.append(" -acodec copy");
		 }
		 
		 // -ss sets the start and -t the length. Placed after the input, they act as output
		 // options.
		 mediaConvertCommand.append(" -ss " + startTimeStr + " -t " + durationTimeStr);
		 
		 // The output folder from Prefs is joined to the file name directly, relying on its
		 // trailing '/'.
		 mediaConvertCommand.append(" " + _prefs.getOutFolder());
		 
		 fileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_seg);
		 // outputFile is updated here even if a later check fails. The play, share and back
		 // buttons use this value.
		 outputFile = fileNameEdit.getText().toString();
		 mediaConvertCommand.append(outputFile);
	   	 
		 String  outputFileFullPath = _prefs.getOutFolder() + outputFile;
		 
		 
		 // Check if file is different
		 if (inputFileStr.equals(outputFileFullPath)) {
			 setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
	   		 removeDialog(100);
	   		 showDialog(100);
	   		 return "-1";
		 }
		 
		 // Check if file is different
		 if (inputFileStr.equals(outputFileFullPath)) {
			 setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
	   		 removeDialog(100);
	   		 showDialog(100);
	   		 return "-1";
		 }
		 
		 // The output needs an audio extension too, because ffmpeg picks the output format from
		 // it.
		 if (FileUtils.isValidAudioExtension(outputFileFullPath) == false) {
	   		 setFileErrorMessage(String.format(getString(R.string.file_audio_ext_error_message), outputFileFullPath));
	   		 removeDialog(100);
	   		 showDialog(100);
	   		 return "-1";
		 }
			 
		 // The binary cant handle file path with space in it.
		 if (FileUtils.isFileContainSpaces(outputFileFullPath)) {
			 setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFileFullPath));
	   		 removeDialog(100);
	   		 showDialog(100);
	   		 return "-1";
		 }

	   	 // The command is stored only after every check has passed. Example: "ffmpeg -y -i
	   	 // /sdcard/in/a.mp3 -strict experimental -acodec copy -ss 00:00:05 -t <length>
	   	 // /sdcard/out/a_cut.mp3".
	   	 commandStr = mediaConvertCommand.toString();
	   	 
	   	 Log.d("ffmpeg4android", "commandStr:" + commandStr);
	   	 

	   	 return commandStr;
   }
	
   
   @Override
   public void setInputFolderAndInputFile(String inputFolderStr, String inputFileNameStr, String outputFolderStr){
	      

		   // A null output folder leaves the shown output folder unchanged, as in the call from
		   // onResume.
		   if (outputFolderStr != null) {
			   // Reset the output folder the user picked
			   final TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_seg);
			   outputFolderView.setText(outputFolderStr);
		   }
		   
		   // Both the folder and the name are needed; with either null, the input views stay as
		   // they are.
		   if (inputFolderStr != null && inputFileNameStr != null) {
			   _workingFolder = inputFolderStr;
			   _inputFilePath = inputFolderStr + inputFileNameStr;
			   final TextView workingFolderTextView = (TextView)findViewById(R.id.working_folder_view_seg);
			   workingFolderTextView.setText(inputFolderStr);
			   final EditText inputFileNameEditText = (EditText)findViewById(R.id.input_file_name_edit_seg);
			   inputFileNameEditText.setText(inputFileNameStr);
			   
			   final EditText outputFileNameEditText = (EditText)findViewById(R.id.output_file_name_edit_seg);
			   // Strips only the last extension, so "song.final.ogg" becomes "song.final". A name
			   // with no dot is left unchanged.
			   String outputFileNameGuess = inputFileNameEditText.getText().toString().replaceAll("\\.[^.]*$", "");
			   // With no dot, lastIndexOf gives -1, so the whole name becomes the extension. For
			   // example "song" gives "song", which falls to the default and yields "song.mp3".
			   String inputExt = inputFileNameStr.substring(inputFileNameStr.lastIndexOf(".") + 1);
			   inputExt = inputExt.toLowerCase();
			   Log.d("ffmpeg4android", "setting output file name: " + outputFileNameGuess);
			   // Only mp3, ogg, wma and wav keep their extension. Others, for example "talk.m4a",
			   // get ".mp3" and become "talk.mp3".
			   if (inputExt.equalsIgnoreCase("mp3")) {
				   outputFileNameEditText.setText(outputFileNameGuess + ".mp3");
			   }
			   else if (inputExt.equalsIgnoreCase("ogg")) {
				   outputFileNameEditText.setText(outputFileNameGuess + ".ogg");
			   }
			   else if (inputExt.equalsIgnoreCase("wma")) {
				   outputFileNameEditText.setText(outputFileNameGuess + ".wma");
			   }
			   else if (inputExt.equalsIgnoreCase("wav")) {
				   outputFileNameEditText.setText(outputFileNameGuess + ".wav");
			   }
			   else {
				   // any other extension defaults to mp3
				   outputFileNameEditText.setText(outputFileNameGuess + ".mp3");
			   }
			   
		   }
	   }
   
   
   @Override
   protected void onResume() {
   	super.onResume();
   	
	   
	   Log.d("ffmpeg4android", "AudioSegment onResume()");
	   
	   isVideoWizard = false;
	   
	   // Only makes the back button visible. Nothing here hides it again.
	   if (Prefs.getIsInSoundReplace(getApplicationContext()) == true) {
	   		// show back button
	   		Log.d("ffmpeg4android", "Audio Segment In sound replace, onResume, setting back button Visible");
	   		Button backToSoundReplaceButton = (Button)findViewById(R.id.back_to_sound_replace_button);
	   		backToSoundReplaceButton.setVisibility(View.VISIBLE);
	   }
	   
   	
	   // These defaults are used only when exactly one of the two time extras is missing.
	   String startTimeStr = "00:00:00";
   	   String endTimeStr = "00:00:01";
   	   try {
   		   if (getIntent() != null && getIntent().getExtras() != null) {
   			   
   			   
	   		   // With neither extra present, the fields keep whatever the user typed.
	   		   if (getIntent().getExtras().getString("startTimeStr") == null &&
	   				   getIntent().getExtras().getString("endTimeStr") == null) {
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
					final EditText startTimeEditView = (EditText)findViewById(R.id.start_time_edit);	
					startTimeEditView.setText(startTimeStr);
					
					final EditText endTimeEditView = (EditText)findViewById(R.id.end_time_edit);
					endTimeEditView.setText(endTimeStr);
					
					// returned with start and end times, showing back the last picked file and folder.
					
					if (getIntent().getExtras().getString("inputFolder") != null){
						inputFolder = getIntent().getExtras().getString("inputFolder");
					} else {
						Log.w("ffmpeg4android", "inputFolder is null after preview");
					}
					
					if (getIntent().getExtras().getString("inputFilePath") != null){
						inputFilePath = getIntent().getExtras().getString("inputFilePath");
					} else {
						Log.w("ffmpeg4android", "intputFilePath is null after preview");
					}
					
					// Rebuilds the input views from the restored path. This also replaces any
					// typed output name with a fresh suggestion.
					String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
					Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
					setInputFolderAndInputFile(inputFolder, inputFileName, null);
					getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
					getIntent().removeExtra("endTimeStr");
				
	   		   }
			   
   		   }
   	   
   	   } catch (Throwable t) {
		   Log.e("ffmpeg4android", "onResume failed, setting default start/end values");
		   
	   } 
   }
   
   
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		   
		   // The item ids 32, 36 and 5 must match the cases in onOptionsItemSelected.
		   menu.add(0, 32, 0, R.string.menu_help).setIcon(
                   android.R.drawable.ic_menu_add);
		   menu.add(3, 36, 3, R.string.menu_prefs).setIcon(
                   android.R.drawable.ic_menu_preferences);
		   menu.add(4, 5, 4, R.string.menu_menu).setIcon(
                   android.R.drawable.ic_menu_view);
		
		return true;
	}

	
	 /* Handle item selection */
    public boolean onOptionsItemSelected(MenuItem item) { 
        // Ids not handled below are passed to the superclass.
        switch (item.getItemId()) { 
        
	        case 36: 
	        	Intent settingsActivity = new Intent(this, Prefs.class);
	            startActivity(settingsActivity);
	            return true;
            
	        case 32:
	        	Log.d("ffmpeg4android", "SEG_MENU_HELP selected.");
	        	showDialog(31);
	        	return true; 
	        	
	        case 5:
	        	
	        	Log.d("ffmpeg4android", "main wizards selected.");
	        	startAct(MainAct.class);
	        	return true;
        } 
        return super.onOptionsItemSelected(item); 
    } 
    
    
    private void callPrevAct() {
   	 
    	// Arms the flag before startActivity so that the onStop caused by the preview keeps sound
    	// replace active.
    	if (Prefs.getIsInSoundReplace(getApplicationContext()) == true) {
    		callingPrevFromSegmentStillInSoundReplace = true;
    	}
    	
   	 // The preview intent replaces this activity's own intent. It has no time extras, so a later
   	 // onResume takes the "both null" branch and keeps the fields.
   	 setIntent(null);
		// Built from the views rather than the field, so a name typed by hand is the one
		// previewed.
		_inputFilePath = ((TextView)findViewById(R.id.working_folder_view_seg)).getText().toString()
				+ ((EditText)findViewById(R.id.input_file_name_edit_seg)).getText().toString(); // the file shown, also when typed
		Intent preview = new Intent(this, SoundplayerActivity.class);
		preview.putExtra("inputFilePath", _inputFilePath);
		preview.putExtra("inputFolder", inputFolder);
		Log.d("ffmpeg4android", "starting sound preview, inputFilePath: " + inputFilePath + " inputFolder: " +inputFolder);
		setIntent(preview);
	   	 startActivity(preview);
    }
    
    
    /**
     * Only logs; this wizard previews through callPrevAct instead.
     */
    public void invokePreviewService(String mediaFilePath){
    	Log.i("ffmpeg4android", "invokePreviewService not implemented");
    }
   
}
