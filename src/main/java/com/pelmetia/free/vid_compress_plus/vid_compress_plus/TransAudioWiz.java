/*
 * Drives a screen that converts one audio file to MP3, OGG, WMA or WAV by building an ffmpeg
 * command line. The user picks an input file (through the system audio picker or a file chooser,
 * depending on a preference), an output folder, a target type and a quality from two spinners,
 * whose listeners keep the chosen labels in fields. The convert button calls buildCommand, which
 * reads the folder and file name back from the views, checks both paths, and returns either the
 * command or the "-1" marker; only a real command reaches runTranscodingBase. Play and share then
 * act on the output folder preference joined with outputFile.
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

public class TransAudioWiz extends BaseWizard {
    private static final String TAG = "ffmpeg4android";
    // returned by buildCommand when the command must not be run
    private static final String ILLIGAL_COMMAND = "-1";
    private static final int ERROR_DIALOG = 100;
    private static final int HELP_DIALOG = 21;
    private static final int MENU_HELP = 22;
    private static final int MENU_PREFS = 36;
    private static final int MENU_TO_MAIN = 5;

    /**
     * Holds the exact label chosen in the type spinner; buildCommand matches it against "MP3",
     * "OGG" and "WMA", and any other label produces WAV output.
     */
    private String audioType = null;
    /**
     * Holds the quality spinner label; buildCommand treats "Medium" and "High" specially, and any
     * other label selects the mono 64k settings.
     */
    private String audioQuality = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Prefs is created before the running check so the output folder lookups below have a
        // context.
        _prefs = new Prefs();
        _prefs.setContext(TransAudioWiz.this);
        
        // The static flag is shared across the app, so a second wizard opened while a job runs
        // closes itself before any layout is set.
        if (Prefs.transcodingIsRunning) {
        	Log.i(TAG,"Currently transcoding is running, not running.");
        	Toast.makeText(TransAudioWiz.this, this.getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
        setContentView(R.layout.trans_audio_wiz);
        
        TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_tra);
        outputFolderView.setText(_prefs.getOutFolder());
        
        TextView inputFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
        inputFolderView.setText(demoVideoFolder);
        
        // inputFolder starts as the inherited demo folder and is later overwritten by buildCommand
        // from the folder view's text.
        inputFolder = demoVideoFolder;
        
        inputFilePath = inputFolder+this.getResources().getString(R.string.input_file_name_audio_edit);
        
        selectButton = (Button) findViewById(R.id.select_button_tra);
        selectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// The preference picks between the platform's audio picker and the bundled file
            	// chooser; both report back under PICK_REQUEST_CODE.
            	boolean isAndroidPicker = Prefs.isAndroidSelector(TransAudioWiz.this);
            	Log.d(TAG, "isAndroidPicker: " + isAndroidPicker);
            	if (isAndroidPicker) {
            		Intent intent = new Intent();
            		intent.setAction(Intent.ACTION_PICK);     
            		intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");     
            		startActivityForResult(intent, PICK_REQUEST_CODE);
            		 
            	} else {
            		String pickPath = Prefs.getLastPickPath(TransAudioWiz.this);
            		if (pickPath == null) {
            			// With no remembered pick path, the chooser opens at the current input
            			// folder.
            			pickPath = inputFolder;
            		}
            		Log.d(TAG, "pickPath: " + pickPath);
            		Intent intent = new Intent(TransAudioWiz.this, FileChooserActivity.class);
            		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
            		// The case-insensitive pattern limits the chooser to files ending in one of
            		// the listed audio extensions, for example "Song.MP3".
            		intent.putExtra("regex_filename_filter", "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a)$");
            		
            		startActivityForResult(intent, PICK_REQUEST_CODE);
            	}
            }
        });
        
        Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
        selectButtonOutputFolder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Log.d(TAG,"==============================Select output folder button is clicked");
            	Intent intent = new Intent(TransAudioWiz.this, FileChooserActivity.class);
            	String pickPath = demoVideoFolder;
        		Log.d(TAG, "pickPath: " + pickPath);
        	
        		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
        		intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
        		// The static flag is set before launch so it is already in place when the result
        		// arrives under the same request code as a file pick.
        		Prefs.isFolderSelection = true;
        		startActivityForResult(intent, PICK_REQUEST_CODE);
            	
            }
        });
                
        convertButton = (Button) findViewById(R.id.convert_button_tra);
        convertButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// commandStr is an inherited field, so the built command stays available to
            	// runTranscodingBase after this call.
            	commandStr = buildCommand();   
            	
            	// check for -1
            	if (commandStr.equals(ILLIGAL_COMMAND)) {
            		Log.i(TAG,"Not invoking, command illigal");
            		// The button stays usable after a rejected command so the user can correct the
            		// input and try again.
            		convertButton.setEnabled(true);
            		return;
            	} else {
            		// Disabling before the run keeps a second tap from starting another
            		// transcoding with the same command.
            		convertButton.setEnabled(false);
            		
            	}
                
                runTranscodingBase();
            }
        });

        playButton = (Button) findViewById(R.id.play_button_tra);
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Log.d(TAG,"Play button is clicked");
            	// The path is the output folder preference concatenated directly with outputFile,
            	// which buildCommand set on the last conversion attempt.
            	String outputFileURL = _prefs.getOutFolder()+outputFile;
            	Log.d(TAG,"play outputFileURL: " + outputFileURL);
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setDataAndType(Uri.parse("file://" + outputFileURL), "audio/*");
            	startActivity(intent);
            }
            
        });
        // Play and share start disabled because both click handlers depend on outputFile, which
        // only buildCommand assigns.
        playButton.setEnabled(false);
        
        shareButton = (Button) findViewById(R.id.share_button_tra);
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Log.d(TAG,"Share button is clicked");
            	String outputFileURL = _prefs.getOutFolder()+outputFile;
            	Log.d(TAG,"outputFileURL: " + outputFileURL);
            	
        		ContentValues values = new ContentValues(4);
        		 values.put(MediaStore.Images.Media.TITLE, outputFile);
        		 // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000.
        		 values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        		 values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtentionFromFilePath(outputFile, 1)));
        		 values.put(MediaStore.Images.ImageColumns.DATA, outputFileURL);
        		 ContentResolver contentResolver = getContentResolver();
        		 Uri uri = FileUtils.insertToMediaStore(contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);   

        		// on 4.3 the insert may return null
        		 Log.d(TAG, "content uri: " + uri);
        		 if (uri == null) {
        			 Log.w(TAG, "content uri is null, 4.3 fix attempt 1");
        			 String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
        			 if (contentUriStr != null) {
        				 uri = Uri.parse(contentUriStr); // for 4.3 bug
        				 Log.d(TAG, "content uri(after fix 1): " + uri);
        			 }
        		 }
        		 
        		
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		if (uri == null) {
        			Log.w(TAG, "ContentResolver returned null, 4.3 bug, trying to recover...");
        			// for 4.3 bug 
        			uri = Uri.parse("file://" + outputFileURL);
        		}
        		
        		shareIntent.setType("audio/*");
        		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        		startActivity(Intent.createChooser(shareIntent, "Share using"));
            	
            }
            
        });
        shareButton.setEnabled(false);
        
        Spinner audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner_tra);
     // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> audioTypeAdapter = ArrayAdapter.createFromResource(
                this, R.array.audio_type_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        audioTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        audioTypeSpinner.setAdapter(audioTypeAdapter);
        // The listener copies each selection into audioType, which buildCommand reads at convert
        // time.
        audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());
        
        Spinner audioQualitySpinner = (Spinner) findViewById(R.id.audio_quality_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
           ArrayAdapter<CharSequence> audioQualityAdapter = ArrayAdapter.createFromResource(
                   this, R.array.audio_quality_array, android.R.layout.simple_spinner_item);
           // Specify the layout to use when the list of choices appears
           audioQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           // Apply the adapter to the spinner
           audioQualitySpinner.setAdapter(audioQualityAdapter);
           audioQualitySpinner.setOnItemSelectedListener(new AudioQualitySelectedListener());
        
        // inputFolder was set just above, so this rewrites the folder view with the same demo
        // folder value.
        if (inputFolder != null) {
            TextView inputfldr = (TextView) findViewById(R.id.working_folder_view_tra);
            inputfldr.setText(inputFolder);        	
        }
        
        
	}
	
	/**
	 * Returns the ffmpeg command, or ILLIGAL_COMMAND after showing ERROR_DIALOG. The output format
	 * comes from audioType and audioQuality. Example: folder "/sdcard/in/", file "song.mp3", OGG,
	 * Medium gives "ffmpeg -y -i /sdcard/in/song.mp3 -strict experimental -ar 44100 -ac 2 -ab 128k
	 * -f ogg" followed by a space, the output folder and "song.ogg".
	 */
	protected String buildCommand() {
		StringBuffer cmdStringBuff = new StringBuffer();
		
		cmdStringBuff.append("ffmpeg -y -i ");
		TextView inputFolderView = (TextView)findViewById(R.id.working_folder_view_tra);
		// The folder is read back from the view rather than the field, so a folder set through
		// setInputFolderAndInputFile is the one used.
		inputFolder = inputFolderView.getText().toString();
		cmdStringBuff.append(inputFolder);
		EditText editText = (EditText)findViewById(R.id.input_file_name_edit_tra);
		cmdStringBuff.append(editText.getText().toString());
		cmdStringBuff.append(" -strict experimental");
		
		// check input file
		String inputFilePathTmp = inputFolder+editText.getText().toString();
		long fileSizeInputFile = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePathTmp);
		// Any size below 100 is reported as a missing input file; a larger size is kept in
		// Prefs.inputFileSize.
		if (fileSizeInputFile<100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFilePathTmp));
			
			// Removing the dialog first forces showDialog to build it again, so it shows the newly
			// set error message instead of a cached one.
			removeDialog(ERROR_DIALOG);
			showDialog(ERROR_DIALOG);
			return ILLIGAL_COMMAND;
		} else {
			Prefs.inputFileSize  = fileSizeInputFile;
		}
		
		// input file - check that it's an audio file .mp3 .wav  .ogg .aac .aax .wma .m4a ..... 
		if (!FileUtils.isValidAudioExtension(inputFilePathTmp)) {
			String errMsg = String.format(getString(R.string.file_audio_ext_error_message), inputFilePathTmp);
			setFileErrorMessage(errMsg);
			removeDialog(ERROR_DIALOG);
			showDialog(ERROR_DIALOG);
			return ILLIGAL_COMMAND;
		}
		// file contains spaces cant use commands 
		if (FileUtils.isFileContainSpaces(inputFilePathTmp)) {
			String errMsg = String.format(getString(R.string.input_file_contains_spaces_message), inputFilePathTmp);
			setFileErrorMessage(errMsg);
			removeDialog(ERROR_DIALOG);
			showDialog(ERROR_DIALOG);
			return ILLIGAL_COMMAND;
		}
			
		// The base name is everything before the first dot, so "my.song.mp3" becomes "my" and the
		// output is "my" plus the new extension.
		String inputFileArr[] = editText.getText().toString().split("\\.");
		String outputFileNoExt = inputFileArr[0];
		Log.d(TAG, "setting output file name: " + outputFileNoExt);
		
		if (audioType.equals("MP3")) {
			outputFile = outputFileNoExt+".mp3";
			if (audioQuality.equals("Medium")) {
				cmdStringBuff.append(" -ar 44100 -ac 2 -ab 128k -f mp3");
			} else if (audioQuality.equals("High")) {
				cmdStringBuff.append(" -ar 44100 -ac 2 -ab 256k -f mp3");
			} else {
				// Any quality other than Medium or High falls back to mono, 64k.
				cmdStringBuff.append(" -ar 44100 -ac 1 -ab 64k -f mp3");
			}
			
		} else if (audioType.equals("OGG")) {
			outputFile = outputFileNoExt+".ogg";
			if (audioQuality.equals("Medium")) {
				cmdStringBuff.append(" -ar 44100 -ac 2 -ab 128k -f ogg");
			} else if (audioQuality.equals("High")) {
				cmdStringBuff.append(" -ar 44100 -ac 2 -ab 256k -f ogg");
			} else {
				cmdStringBuff.append(" -ar 44100 -ac 1 -ab 64k -f ogg");
			}
			
		} else if (audioType.equals("WMA")) {
			// For WMA only the file name is set; no rate, channel or format options are added, so
			// the format follows from the extension.
			outputFile = outputFileNoExt+".wma";

		} else {
			outputFile = outputFileNoExt+".wav";
			if (audioQuality.equals("Medium")) {
				cmdStringBuff.append(" -ar 44100 -ac 2 -ab 128k -f wav");
			} else if (audioQuality.equals("High")) {
				cmdStringBuff.append(" -ar 44100 -ac 2 -ab 256k -f wav");
			} else {
				cmdStringBuff.append(" -ar 44100 -ac 1 -ab 64k -f wav");
			}			
		}

		// Output folder and file name are joined with no separator added, so the folder preference
		// must already end with one.
		cmdStringBuff.append(" "+_prefs.getOutFolder()).append(outputFile);
		
		String filePath = _prefs.getOutFolder()+outputFile;
		
		// prevent the input and output paths to be the same 
		if (inputFilePathTmp.equals(filePath)) {
			String errMsg_output_file_input_file_are_the_same = this.getString(R.string.output_file_input_file_are_the_same); 
			setFileErrorMessage(errMsg_output_file_input_file_are_the_same);	
			removeDialog(ERROR_DIALOG);
			showDialog(ERROR_DIALOG);
			return ILLIGAL_COMMAND;
		}
		
		// The output path is checked with the same extension and space rules as the input.
		if (!FileUtils.isValidAudioExtension(filePath)) {
			String errMsg = String.format(getString(R.string.file_audio_ext_error_message), filePath);
			setFileErrorMessage(errMsg);
			removeDialog(ERROR_DIALOG);
			showDialog(ERROR_DIALOG);
			return ILLIGAL_COMMAND;
		}
		// file contains spaces cant use commands
		if (FileUtils.isFileContainSpaces(filePath)) {
			String errMsg = String.format(getString(R.string.output_file_contains_spaces_message), filePath);
			setFileErrorMessage(errMsg);
			removeDialog(ERROR_DIALOG);
			showDialog(ERROR_DIALOG);
			return ILLIGAL_COMMAND;
		}
		
		String commandStr = cmdStringBuff.toString();
		Log.d(TAG, "commandStr:" +commandStr);
		
		return commandStr;
	}

	/**
	 * Fills the views that buildCommand reads. Any null output folder is ignored, and the input
	 * folder and file name are applied only when both are given.
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolderStrArg,
			String inputFileStrArg, String outputFolderStr) {

        if (outputFolderStr != null) {
        	TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_tra);
            outputFolderView.setText(outputFolderStr);
        }
        if (inputFolderStrArg != null  && inputFileStrArg != null) {        
	        TextView inputfldr = (TextView) findViewById(R.id.working_folder_view_tra);
	        inputfldr.setText(inputFolderStrArg);
        	
	        EditText editText = (EditText)findViewById(R.id.input_file_name_edit_tra);
	        editText.setText(inputFileStrArg);
        }
        
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are added to separate groups and orders, so help, preferences and the main menu
        // appear in that order.
        menu.add(0, MENU_HELP,
                0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
        menu.add(3, MENU_PREFS, 3, R.string.menu_prefs).setIcon(
                        android.R.drawable.ic_menu_preferences);
        menu.add(4, MENU_TO_MAIN, 4, R.string.menu_menu).setIcon(
                android.R.drawable.ic_menu_view);

        return true;
    }
    
    /**
     * Returns true for the three items handled here and leaves any other id to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
            case MENU_HELP:
                {
                // Help
                Log.d(TAG, "TRANS_AUDIO_MENU_HELP selected.");
                showDialog(HELP_DIALOG);
                break;
                }
                
            case MENU_PREFS:
                {
                startActivity(new Intent(this, Prefs.class));
                
                break;
                }
            case MENU_TO_MAIN:
                {
                Log.d(TAG, "main wizards selected.");
                // startAct is given the main wizard class to open the main menu screen.
                startAct(MainAct.class);
                       
                break;
                }
           
        default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	/**
	 * Copies the selected row's text into audioType; onNothingSelected leaves the previous value
	 * unchanged.
	 */
	public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos,
	            long id) {
	    	audioType =  parent.getItemAtPosition(pos).toString();
	    	Log.d(TAG, "audioType: " +audioType);
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	}
	
	/**
	 * Copies the selected row's text into audioQuality, and like the type listener keeps the old
	 * value when nothing is selected.
	 */
	public class AudioQualitySelectedListener implements AdapterView.OnItemSelectedListener {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos,
	            long id) {
	    	audioQuality =  parent.getItemAtPosition(pos).toString();
	    	Log.d(TAG, "audioQuality: " +audioQuality);
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The inherited flag is reset on every resume so shared base code treats this screen as an
		// audio wizard.
		isVideoWizard = false;
	}
	
	/**
	 * Only writes a log line; nothing else is done with the given url.
	 */
	public void invokePreviewService(String url) {
		Log.i(TAG, "invokePreviewService not implemented");
	}
	

}
