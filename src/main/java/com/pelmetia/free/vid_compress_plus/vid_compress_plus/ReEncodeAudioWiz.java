/*
 * Screen for re-encoding the audio of a video with ffmpeg: the user picks an input file and output
 * folder, chooses an audio type from a spinner, and the convert button turns these into one
 * command string for the inherited runTranscodingBase. The spinner listener stores the type in
 * audioType and calls setInputFolderAndInputFile to refresh the input fields and suggest an output
 * name. buildCommand reads the working folder and file names back from the views, checks them and
 * returns "-1" whenever a check fails. The play and share buttons register the output in
 * MediaStore and hand it to other apps. buildCommand and setInputFolderAndInputFile read
 * audioType, which only the spinner listener sets, so a selection must have been reported first.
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

/**
 * 
 * Simple re-encode audio.  <p />
 *
 */
public class ReEncodeAudioWiz extends BaseWizard {

	/**
	 * Label of the selected spinner entry; buildCommand matches it against "MP3", "AAC" and "WMA",
	 * and the name suggestion also matches "OGG".
	 */
	private String audioType = null;
	
	/**
	 * Constructor
	 */
	public ReEncodeAudioWiz() {
	}
	
	/**
	 * Rebuilds inputFilePath by plain concatenation, so the working-folder text must end with a
	 * separator: "/sdcard/videos/" plus "in.mp4" gives "/sdcard/videos/in.mp4".
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		inputFolder = ((TextView)findViewById(R.id.working_folder_view_reen)).getText().toString().trim(); 
		String inputFileName = ((EditText) findViewById(R.id.input_file_name_edit_reen)).getText().toString().trim(); 
		inputFilePath = inputFolder + inputFileName; 
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // _prefs is created and given this context before anything reads the output folder from
        // it.
        super.onCreate(savedInstanceState);
        _prefs = new Prefs();
        _prefs.setContext(this);
        
        // The flag is static, so a transcode started from another screen also blocks this one; the
        // activity closes at once instead of building its views.
        if (Prefs.transcodingIsRunning) {
        	Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
        	Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
        	finish();
        } else {         	        
	        setContentView(R.layout.reencode_audio_wiz);
	        
	        // set the output folder        
	        TextView textView = (TextView) findViewById(R.id.output_folder_view_reen);
	        textView.setText(_prefs.getOutFolder());
	               
	        // set the working folder        
	        textView = (TextView) findViewById(R.id.working_folder_view_reen);
	        textView.setText(demoVideoFolder);
	        inputFolder = demoVideoFolder;
	        // Default input path, used until the user picks a file or edits the name field.
	        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
	        
	        // Add action to select button
	        selectButton = (Button) findViewById(R.id.select_button_compress);
	        selectButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	// Check for type of preference
	       			boolean isAndroidPicker = Prefs.isAndroidSelector(ReEncodeAudioWiz.this);
	       			
	       			Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
	       			// The system picker and the bundled file chooser are both started with
	       			// PICK_REQUEST_CODE, so the same result path receives either choice.
	       			if (isAndroidPicker) {
	       				// Create intent to Open Image applications like Gallery
			       		Intent intent = new Intent();
		        		intent.setAction(Intent.ACTION_PICK);
		        		intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");
		        		startActivityForResult(intent, PICK_REQUEST_CODE);
	       			} else {
	       				// Create intent to Open the filePicker
		        		Intent intent = new Intent(ReEncodeAudioWiz.this, FileChooserActivity.class);
		        		String pickPath = Prefs.getLastPickPath(ReEncodeAudioWiz.this);
		        		// Without a remembered pick path, the chooser opens in the current working
		        		// folder.
		        		if (pickPath == null)
		        			pickPath = inputFolder;
		        		Log.d("ffmpeg4android", "pickPath: "  + pickPath);
		        		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
		        		// Case-insensitive filter (?si) that lists only names ending in one of
		        		// these video extensions.
		        		intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
		        		startActivityForResult(intent, PICK_REQUEST_CODE);
	       			}
	            }
	        });
	        
	        // Add action to select button Output Folder
	        final Button selectOutputFolderButton = (Button) findViewById(R.id.select_button_output_folder);
	        selectOutputFolderButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
            		// Create intent to Open the filePicker
	        		Intent intent = new Intent(ReEncodeAudioWiz.this, FileChooserActivity.class);
	        		// The folder chooser always starts at the storage root, not at the last pick
	        		// path.
	        		String pickPath = sdcardRootPath;
	        		Log.d("ffmpeg4android", "pickPath: "  + pickPath);
	        		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
	        		intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
	        		// Both choosers share one request code; this static flag is what this class
	        		// sets to mark the request as a folder pick, before the chooser starts.
	        		Prefs.isFolderSelection = true;
	        		startActivityForResult(intent, PICK_REQUEST_CODE);
	            }
	        });
	        
	        // Add action to convertButton
	        convertButton = (Button) findViewById(R.id.convert_button_reen);
	        convertButton.setOnClickListener(new View.OnClickListener() {
	       		public void onClick(View v) {
	       		    
	       			// The stored commandStr is "-1" after any failed check; buildCommand has
	       			// already shown the error dialog in that case.
	       			commandStr = buildCommand();
	       				    			
		    		if (commandStr.equals("-1")) {
		    			Log.i("ffmpeg4android", "Not invoking, command illigal");
		    			convertButton.setEnabled(true);
		    		} else {
		    			// Disabled so the same command cannot be started twice while it runs.
		    			convertButton.setEnabled(false);
		    			runTranscodingBase();
		    		}
	            }
	        });

	        // Add action to playButton
	        playButton = (Button) findViewById(R.id.play_button_reen);
	        playButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Log.d("ffmpeg4android", "Play button is clicked");
	            	String outputFileURL = _prefs.getOutFolder() + outputFile;
	            	
	            	// Registers the output file in MediaStore to get a content Uri; DATE_ADDED is
	            	// in seconds, hence the division of the millisecond clock by 1000.
	            	ContentValues content = new ContentValues(4);
	     			content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
	     			content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
	     			content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	     			content.put(MediaStore.Video.Media.DATA, outputFileURL);
	     			Uri movieContentUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	     			Log.d("ffmpeg4android", "content uri: " + movieContentUri);
	     			// If the insert gives no Uri, the existing MediaStore entry for the same path
	     			// is looked up instead.
	     			if (movieContentUri == null) {
	     				Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
	     				// lets try to get the content Uri using FileUtils
	     				String movieContentFixStr  = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	     				if (movieContentFixStr != null) {
	     					movieContentUri = Uri.parse(movieContentFixStr);
	     					Log.d("ffmpeg4android", "content uri(after fix 1): " + movieContentUri);
	     				}
	     			}
	     			
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	     			boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
	     			if ((movieContentUri == null) || isKitkatOrAbove) {
	     				Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
	     				movieContentUri = Uri.parse("file://" + outputFileURL);
	     				Log.d("ffmpeg4android", "content uri(after fix 2): " + movieContentUri);
	     			}

	     			intent.setDataAndType(movieContentUri, "video/mp4");
	     			startActivity(intent);
	            }
	        });
	        // Play and share start disabled because no output file exists yet.
	        playButton.setEnabled(false);
	     	     
	        // Add action to shareButton
	        shareButton = (Button) findViewById(R.id.share_button_reen);
	        shareButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Log.d("ffmpeg4android", "Share button is clicked");
	            	String outputFileURL = _prefs.getOutFolder() + outputFile;
	            	Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
	            	
	            	ContentValues content = new ContentValues(4);
	     			content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
	     			content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
	     			content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	     			content.put(MediaStore.Video.Media.DATA, outputFileURL);
	     			Uri movieContentUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	     			Log.d("ffmpeg4android", "content uri: " + movieContentUri);
	     			if (movieContentUri == null) {
	     				Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
	     				// lets try to get the content Uri using FileUtils
	     				String movieContentFixStr  = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	     				if (movieContentFixStr != null) {
	     					movieContentUri = Uri.parse(movieContentFixStr);
	     					Log.d("ffmpeg4android", "content uri(after fix 1): " + movieContentUri);
	     				}
	     			}
	     	     			
	     			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                
	  			  	// ContentResolver may return null in some Android 4.3 devices.
	                if (movieContentUri == null) {
	                	Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
	                	movieContentUri = Uri.parse("file://" + outputFileURL);
	                }
	     			shareIntent.setType("video/*");
	     			shareIntent.putExtra(Intent.EXTRA_STREAM, movieContentUri);
	     			startActivity(Intent.createChooser(shareIntent, "Share using"));
	     			
	            }
	        });
	        shareButton.setEnabled(false);
	                         
	        // Add action to Audio Type Spinner
	        
	        Spinner audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner_reen);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.audio_type_reencode_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioTypeSpinner.setAdapter(adapter);
			audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());
	        
	        if (inputFolder != null){
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
				workingFolderView.setText(inputFolder);
			}		 	
        }
    }
    
  
    
    /**
     * Returns either the full ffmpeg command or the sentinel "-1". The input path is checked for
     * size, extension and spaces, the codec options are appended, then the output path is checked;
     * each failure sets the message, recreates dialog 100 and returns early. Paths go into the
     * space-separated command unquoted, which is why spaces are rejected.
     */
    protected String buildCommand() {
	
       StringBuffer sb = new StringBuffer();
       sb.append("ffmpeg -y -i ");
       
       TextView textView = (TextView) findViewById(R.id.working_folder_view_reen);       
       inputFolder = textView.getText().toString();
       EditText editText = (EditText) findViewById(R.id.input_file_name_edit_reen);
       sb.append(inputFolder);
       sb.append(editText.getText().toString());
       sb.append(" -strict experimental");
       String inputFileStr = inputFolder + editText.getText().toString();
       
       // check that the input file exists and is not empty
       long inputVideoSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFileStr);
       // Anything under 100 bytes, including an empty file, counts as not found.
       if (inputVideoSize < 100) {
	       	this.setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFileStr));
	       	// removeDialog before showDialog makes the dialog rebuild with the new message instead
	       	// of reusing an earlier one.
	       	removeDialog(100);
	   		showDialog(100);
       	return "-1";
       } else {
           	// The size is stored in shared prefs even though later checks may still reject the
           	// command.
           	Prefs.inputFileSize = inputVideoSize;
       }
       
       if (!FileUtils.isValidVideoExtension(inputFileStr)) {
       	this.setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFileStr));
       	removeDialog(100);
   		showDialog(100);
       	return "-1";
       }
       
       if (FileUtils.isFileContainSpaces(inputFileStr)) {
       	this.setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), inputFileStr));
       	removeDialog(100);
   		showDialog(100);
       	return "-1";
       }
       
       // The MP3 and AAC branches later append "-vcodec mpeg4"; ffmpeg takes the later value, so
       // only WMA and unmatched types keep the video stream copied.
       sb.append(" -vcodec copy");
       
       // re-encode MP3
       if (audioType.equals("MP3")) {
    	   Log.d("ffmpeg4android", "Re-encoding MP3");
    	   // MP3 through libmp3lame at 64 kbit/s, stereo, 22050 Hz, with the video re-encoded as
    	   // MPEG-4.
    	   sb.append(" -acodec libmp3lame -ab 64k -ac 2 -b 1200000 -ar 22050 -vcodec mpeg4");
       }
       // re-encode AAC
       else if (audioType.equals("AAC")) {
    	   Log.d("ffmpeg4android", "Re-encoding AAC");
    	   // Notice the -ab 48000 value
    	   sb.append(" -ab 48000 -ac 2 -b 2097152 -ar 22050 -vcodec mpeg4");
       } 
       // re-encode WMA
       else if (audioType.equals("WMA")) {
    	   Log.d("ffmpeg4android", "Re-encoding WMA");
    	   // WMA version 1 at 128 kbit/s; the matching suggestion in setInputFolderAndInputFile
    	   // uses an .asf name.
    	   sb.append(" -acodec wmav1 -ab 128k -ac 2 -b 1200000 -ar 22050");
       }
              
       sb.append(" " + _prefs.getOutFolder());
       // outputFile is stored before the output checks, so play and share use this name even if a
       // later check fails.
       this.outputFile = ((EditText) findViewById(R.id.output_file_name_edit_reen)).getText().toString();
       sb.append(outputFile);
       String outputFileStr = _prefs.getOutFolder() + outputFile;
       
       // Check if input file does not equal the output file
       if (inputFileStr.equals(outputFileStr)) {
           this.setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
       	   removeDialog(100);
       	   showDialog(100);           	
       	   return "-1";
      }
       
       // extra check on the output file extension
       if (!FileUtils.isValidVideoExtension(outputFileStr)) {
       	this.setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), outputFileStr));
       	removeDialog(100);
   		showDialog(100);
       	return "-1";
       }
       
       if (FileUtils.isFileContainSpaces(outputFileStr)) {
       	this.setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFileStr));
       	removeDialog(100);
   		showDialog(100);
       	return "-1";
       }
       String commandStr = sb.toString();
       Log.d("ffmpeg4android","commandStr:"+commandStr);
       
       return commandStr;
    }
    
    /**
     * Saves the chosen audio type, then reapplies the current input fields so the suggested output
     * name follows the new type.
     */
    public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                View view, int pos, long id) {
        	audioType = parent.getItemAtPosition(pos).toString();
        	
        	Log.d("ffmpeg4android", "audioType: " + audioType);
        	// Gives a default path when nothing was picked; the next call then rereads folder and
        	// name from the views.
        	if (inputFilePath == null) { // this could happen when launching app and nothing choosed

    			inputFolder = demoVideoFolder;
    			inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
    		}
    		
        	// update the TextViews
        	getInputFilePathAndWorkingFolderFromUI();
    		// Only the file name is passed on, so the name field is rewritten with its own current
    		// value along with the output suggestion.
    		String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
			setInputFolderAndInputFile(inputFolder, inputFileName, null);
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
          // Do nothing.
        }
    }
    
    /**
     * Called when a file was selected<p/>
     * it also updates the input / output text fields<br/>
     * and suggests an output file name according to the audio type
     */
    @Override
    public void setInputFolderAndInputFile(final String inputFolderPath, final String fileName, String outputFolder) {
    	
    	// set the output folder only when given
    	if (outputFolder != null) {
    		TextView textView = (TextView) findViewById(R.id.output_folder_view_reen);
        	textView.setText(outputFolder);
    	}

    	// Both folder and name are needed; with either null, only the output folder is updated.
    	if ((inputFolderPath != null) && (fileName != null)){
	    	TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
	    	workingFolderView.setText(inputFolderPath);
	    			    	
	        EditText inputFileNameLabel = (EditText)findViewById(R.id.input_file_name_edit_reen);
	        inputFileNameLabel.setText(fileName);
	        
	        EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
	        // Keeps the text before the first dot: "my.clip.mov" suggests "my.mp4", and a name
	        // starting with a dot leaves an empty base.
	        String[] fileParseNameParts =  (inputFileNameLabel.getText().toString()).split("\\."); 
	        String fileNameSuggesstion = fileParseNameParts[0];	
	    	Log.d("ffmpeg4android", "setting output file name: " + fileNameSuggesstion);
	    	// WMA output gets .asf; every other type, including unlisted ones, gets .mp4.
	    	if (audioType.equals("MP3")) {
	    		outputFileNameEdit.setText(fileNameSuggesstion + ".mp4");
	    	} else if (audioType.equals("OGG")) {
	    		outputFileNameEdit.setText(fileNameSuggesstion + ".mp4"); 	
	    	} else if (audioType.equals("AAC")) {
	    		outputFileNameEdit.setText(fileNameSuggesstion + ".mp4"); 	
	    	} else if (audioType.equals("WMA")) {
	    		outputFileNameEdit.setText(fileNameSuggesstion + ".asf");
	    	} else {
	    		outputFileNameEdit.setText(fileNameSuggesstion + ".mp4");    	
	    	}
        
    	}
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
                super.onCreateOptionsMenu(menu);
                
                // Menu ids here must match the switch in onOptionsItemSelected: 24 is help, 36 is
                // preferences, 5 is the main menu.
                menu.add(0, 24, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
                menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
                menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
                
                return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    // Handled ids return true; other ids go to the superclass.
    switch (item.getItemId()){
            case 36:
            	startActivity( new Intent(this, Prefs.class));
            	break;
            case 24:
                    Log.d("ffmpeg4android", "SEG_MENU_HELP selected.");
                    // Help opens dialog 23, which this class does not create itself.
                    showDialog(23);
                    break;
            case 5:
        		Log.d("ffmpeg4android", "main wizards selected.");
        		startAct(MainAct.class);
                break;

        default: return super.onOptionsItemSelected(item);
    }
    return true;
    }
    
    // Starting the preview services
    public void invokePreviewService(String out) { 
    	// Only logs; nothing is previewed from this screen.
    	Log.i("ffmpeg4android", "invokePreviewService not implemented");
    } 

    @Override
    protected void onResume() {
    	// Only calls the superclass; no screen state is refreshed on resume.
    	super.onResume();

    }
}
