/*
 * Turns a stretch of a video into a numbered series of still images by building one ffmpeg command
 * line from the fields of an Android wizard screen. onCreate wires the buttons. Select and
 * output-folder start a chooser for a result. Convert passes buildCommand's string to
 * runTranscodingBase. Play and share open the first extracted image. buildCommand checks the input
 * file, fps, time span, start time and output name in turn, and on the first failure it shows
 * dialog 100 and returns "-1". onResume fills the start time and input file from extras sent back
 * after callPrevAct opens the preview screen with the current input path.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;

public class ExtractPicWizard extends BaseWizard {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// The static flag is checked before any layout is set, so when a job is running the screen
		// closes without touching any view.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running." );
			Toast toast = Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG);
			toast.show();
			finish();
		} else {
			
			setContentView(R.layout.extract_pic_wizard);
			// The preview button is only hidden below ICS; it still gets its click listener
			// further down.
			if (! Prefs.isICSOrAbove()) {
				Button prevButton = (Button) findViewById(R.id.prev_button1);
				prevButton.setVisibility(View.GONE);
			}
			
			final TextView fpsV = (TextView) findViewById(R.id.fps_view);
			final EditText fpsE = (EditText) findViewById(R.id.fps_edit);
			final TextView time_span_view = (TextView) findViewById(R.id.time_span_view);
			final EditText time_span_edit = (EditText) findViewById(R.id.time_span_edit);
			
			// The toggle only shows or hides the fps and time span fields, and buildCommand
			// validates whatever they hold even while they are hidden.
			final ToggleButton advanced = ((ToggleButton) findViewById(R.id.toggleAdvacedButton1));
			advanced.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("ffmpeg4android","==============================advanced button is clicked");
					if (advanced.isChecked()) {
						fpsV.setVisibility(View.VISIBLE);
						fpsE.setVisibility(View.VISIBLE);
						time_span_view.setVisibility(View.VISIBLE);
						time_span_edit.setVisibility(View.VISIBLE);
					} else {
						fpsV.setVisibility(View.GONE);
						fpsE.setVisibility(View.GONE);
						time_span_view.setVisibility(View.GONE);
						time_span_edit.setVisibility(View.GONE);
					}
				}
			});
			
			TextView output_folder_view = (TextView) findViewById(R.id.output_folder_view_pic);
			output_folder_view.setText(_prefs.getOutFolder());
	
			TextView working_folder_view = (TextView) findViewById(R.id.working_folder_view_pic);
			working_folder_view.setText(demoVideoFolder);
			inputFolder = demoVideoFolder;
			inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
			
			selectButton = (Button) findViewById(R.id.select_button_pic);
			selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","==============================Select button is clicked");
					boolean isAndroidPicker = Prefs.isAndroidSelector(ExtractPicWizard.this);
					Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker);			
					if (isAndroidPicker) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						File dir = new File("/sdcard");
						Uri data = Uri.fromFile(dir);
						// This will make sure only video/* mime type is shown in the open dialog.
						intent.setDataAndType(data, "video/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					} else {
						Intent intent = new Intent(
								ExtractPicWizard.this,
								FileChooserActivity.class);
						
						// last file list will start from here
						String pickPath = Prefs.getLastPickPath(ExtractPicWizard.this);
						if (pickPath == null) {
							pickPath = inputFolder;
						}
						Log.d("ffmpeg4android","pickPath: " + pickPath);
						
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));	
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					}
				}
			});
			
			
			Button outputFolderButton = (Button) findViewById(R.id.select_button_output_folder);
			outputFolderButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","==============================Select output folder button is clicked");
					Intent intent = new Intent(
							ExtractPicWizard.this,
							FileChooserActivity.class);
					
					String pickPath = sdcardRootPath;
					Log.d("ffmpeg4android","pickPath: " + pickPath);
					
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));	   
					intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				       
					// The folder chooser reuses PICK_REQUEST_CODE, the same code as the video
					// picker, so this static flag is set before launching to mark the request as a
					// folder selection.
					Prefs.isFolderSelection = true;
					
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
			});
			
			convertButton = (Button) findViewById(R.id.convert_button_pic);
			convertButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					commandStr = buildCommand();
					// "-1" is buildCommand's failure sentinel. On failure the button stays enabled
					// so the user can correct the form. On success it is disabled before the job
					// starts, so a second tap cannot launch another run.
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android","Not invoking, command illigal" );
						convertButton.setEnabled(true);
						return;
					}
					convertButton.setEnabled(false);
					runTranscodingBase();
				}
			});
	
			playButton = (Button) findViewById(R.id.play_button_pic);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","Play button is clicked");
					// After a successful buildCommand, outputFile holds the first frame's name,
					// such as "pic001.jpg", not the pattern the user typed.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL);
			        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			        intent.setDataAndType(Uri.parse("file://" + outputFileURL), "image/*");
			        startActivity(intent);
				}
			});
			// Play and share start disabled here and are not enabled anywhere on this screen.
			playButton.setEnabled(false);
	
			shareButton = (Button) findViewById(R.id.share_button_pic);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","Share button is clicked");
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
					Uri outputFileUri = Uri.parse("file://" + outputFileURL);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
				    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(outputFileUri.toString()));
					shareIntent.setType("image/jpg");
					
					startActivity(Intent.createChooser(shareIntent, ""));
				}
			});
			shareButton.setEnabled(false);
			
			
			Button previewButton = (Button) findViewById(R.id.prev_button1);
			previewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callPrevAct();
				}
			});
	
			if (inputFolder != null) {
				working_folder_view = (TextView) findViewById(R.id.working_folder_view_pic);
				working_folder_view.setText(inputFolder);
			}
		}
		
	} // end of onCreate

	/**
	 * Each failure sets the message and then calls removeDialog before showDialog. This makes
	 * dialog 100 be created again with the new text instead of reusing the one built for an
	 * earlier error.
	 */
	protected String buildCommand() {
		// ffmpeg command creation, one string that contains all the options.
		StringBuffer sb = new StringBuffer();
		String pattern;
		String timeStampStr;
		
		boolean isFast = ((CheckBox) findViewById(R.id.fast_checkbox)).isChecked();
		
		// The folder comes from the label that setInputFolderAndInputFile updates. It is joined to
		// the file name with no separator added, so it must end with one for the path to be
		// correct.
		inputFolder = ((TextView) findViewById(R.id.working_folder_view_pic)).getText().toString();
		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_pic);
		String inputFilePath = inputFolder + inputFileName.getText().toString();
		// Checking if input file exist and not empty.
		long fileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		
		// A size under 100 bytes counts as missing or unusable. A larger size is kept in the
		// static Prefs.inputFileSize.
		if (fileSize < 100L) {
			setFileErrorMessage(String.format(getString(R.string.file_video_general_error_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		} else {
			Prefs.inputFileSize = fileSize;
		}
		
		if (! FileUtils.isValidVideoExtension(inputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";		
		}
		
		// The command is a single space-separated string, so a space inside the path would break
		// it into separate arguments.
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		EditText etFPS = (EditText) findViewById(R.id.fps_edit);
		EditText etSpan = (EditText) findViewById(R.id.time_span_edit);
		
		String fps = etFPS.getText().toString().trim();
		String span = etSpan.getText().toString().trim();
		
		// Capping the digits at nine keeps parseInt below its overflow limit, since 999999999 is
		// less than 2147483647. An empty or non-numeric field becomes 0.
		int _fps = fps.matches("\\d{1,9}") ? Integer.parseInt(fps) : 0; // not a number: refused below
		int _span = span.matches("\\d{1,9}") ? Integer.parseInt(span) : 0;
		
		if (_fps > 30 || _fps < 1) {
			setFileErrorMessage("FPS value should be between 1 and 30");
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		if (_span > 30 || _span < 1) {
			setFileErrorMessage("Time span value should be between 1 and 30");
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// With the span held to 1..30, it always fits in two digits: 7 gives "00:00:07" and 25
		// gives "00:00:25".
		if (_span > 9) {
			timeStampStr = "00:00:" + _span;	
		} else {
			timeStampStr = "00:00:" + "0" + _span;
		}
		
		EditText picTimeStamp = (EditText) findViewById(R.id.pic_time_select_edit);
		String picTimeStampStr = picTimeStamp.getText().toString().trim();
		
		// The value is already trimmed, so this rejects only whitespace inside it, and (?s) lets
		// it match line breaks too.
		if (picTimeStampStr.matches("(?s).*\\s.*")) {
			setFileErrorMessage("Time stamp value should not contain spaces");
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// ffmpeg seeks before decoding when -ss comes before -i, which is the fast branch. After
		// -i it decodes from the start and discards frames up to the time. In both branches -an
		// drops audio, -r sets the output frame rate and -t the duration, so 5 fps over 3 seconds
		// gives about 15 images.
		if (isFast) {
			sb.append("ffmpeg -ss " + picTimeStampStr + " -y -i ");
			sb.append(inputFolder);
			sb.append(inputFileName.getText().toString());
			sb.append(" -strict experimental");
			sb.append(" -an -r "+_fps+" -t "+timeStampStr);
		} else {
			sb.append("ffmpeg -y -i ");
			sb.append(inputFolder);
			sb.append(inputFileName.getText().toString());
			sb.append(" -strict experimental");
			sb.append(" -an -r "+_fps+" -ss "+picTimeStampStr+" -t "+timeStampStr);
		}
		
		// The output folder is followed directly by the file pattern at the end, so it also needs
		// a trailing separator.
		sb.append(" " + _prefs.getOutFolder());
	
		EditText outputFileEdit = (EditText) findViewById(R.id.output_file_name_edit_pic);

		this.outputFile = outputFileEdit.getText().toString();
		String outputFilePath = _prefs.getOutFolder() + this.outputFile;
		String[] splitFileArr;
		String fileName, fileExten;
		if (!FileUtils.isValidPicExtension(outputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.file_pic_ext_error_message), outputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";		
		}
		
		// check that the output file contains no spaces in the name.
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFilePath));
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// The lookahead splits only at the last dot. "my.clip.png" gives ["my.clip", "png"], the
		// pattern "my.clip%03d.png" and the first frame "my.clip001.png". A name with no dot, such
		// as "frame", gets ".jpg": pattern "frame%03d.jpg" and first frame "frame001.jpg".
		splitFileArr = this.outputFile.split("\\Q.\\E(?=[^.]*$)"); // at the last dot
		if (splitFileArr.length > 1) { // request with file type 
			fileName = splitFileArr[0];
			fileExten = splitFileArr[1];
			// %03d makes ffmpeg number the images with three digits starting at 001, which is why
			// outputFile is set to the 001 name.
			pattern = fileName+"%03d." + fileExten;
			this.outputFile = fileName+ "001." + splitFileArr[1];
		} else {
			fileName = splitFileArr[0];
			pattern = fileName+"%03d.jpg";
			this.outputFile = fileName+ "001.jpg";
		}

		String command = sb.append(pattern).toString();
		Log.d("ffmpeg4android", "commandStr:" + command);
		return command;
	}

	/**
	 * A null outFolder leaves the output label as it is. The input folder and file name are
	 * applied only when both are given. onResume calls this with a null outFolder.
	 */
	@Override
	public void setInputFolderAndInputFile(String folder, String fileName,
			String outFolder) {
		
		if (outFolder != null) {
			TextView output_folder_view = (TextView) findViewById(R.id.output_folder_view_pic);
			output_folder_view.setText(outFolder);
		}
		if (folder != null && fileName != null) {
			TextView fileFolder_view = (TextView) findViewById(R.id.working_folder_view_pic);
			fileFolder_view.setText(folder);
			EditText fileName_view = (EditText) findViewById(R.id.input_file_name_edit_pic);
			fileName_view.setText(fileName);
			
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item ids 20, 36 and 5 must match the cases in onOptionsItemSelected.
		menu.add(0, 20, Menu.NONE, R.string.menu_help)
		.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.FIRST+2, 36, 3, R.string.menu_prefs)
		.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.FIRST+3, 5, 4, R.string.menu_menu)
		.setIcon(android.R.drawable.ic_menu_view);
		
		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help opens dialog 19. Any other id falls through to the superclass.
		switch (item.getItemId()) {
		
		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);		                
			break;
		case 36:
			Intent prefs = new Intent(ExtractPicWizard.this, Prefs.class);
	        startActivity(prefs);
			break;
		case 20:
			Log.d("ffmpeg4android", "EXTRACT_PIC_MENU_HELP selected.");
			showDialog(19);
			break;
		default: return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		
		// The default start time applies when the extras carry endTimeStr but no startTimeStr.
		String startTimeStr = "00:00:00";
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			// When neither time extra is present, nothing on the form is changed.
			if (getIntent().getExtras().getString("startTimeStr") == null && getIntent().getExtras().getString("endTimeStr") == null) {
				// this is the internal picker time null case.
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			} else {
				// startTime comes from Preview images selector
				if (getIntent().getExtras().getString("startTimeStr") != null) {
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				} else {
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				}
				
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr);
				EditText picTimeStamp = (EditText) findViewById(R.id.pic_time_select_edit);
				picTimeStamp.setText(startTimeStr);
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
				// If either extra is absent, the field keeps the value it already had, so the file
				// name is taken from the earlier inputFilePath.
				String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				Log.d("ffmpeg4android","getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
				setInputFolderAndInputFile(inputFolder, inputFileName, null);
				getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
			}
		}
		
	}


	
	/**
	 * This method gets the input file name from the UI
	 * builds inputFilePath and inputFolder
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		// The folder and the file name are both trimmed before being joined into inputFilePath.
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
		inputFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameET = (EditText) findViewById(R.id.input_file_name_edit_pic);
		String inputFileName = inputFileNameET.getText().toString().trim();
		inputFilePath = inputFolder + inputFileName;
	}

	/**
	 * Calls the preview activity
	 */
	private void callPrevAct() {
		getInputFilePathAndWorkingFolderFromUI();	
		Log.d("ffmpeg4android", "starting preview.");
		// The path and folder are sent under the same keys, "inputFilePath" and "inputFolder",
		// that onResume reads back.
		Intent previewImagesAct = new Intent(ExtractPicWizard.this, VideoplayerActivitySnaps.class);
		previewImagesAct.putExtra("inputFilePath",inputFilePath);
		previewImagesAct.putExtra("inputFolder",inputFolder);
		startActivity(previewImagesAct);

	}
	
	
	
	/**
	 * It only logs; nothing is returned to this screen.
	 */
	public void invokePreviewService(String commandStr) {
		// Not implementing returning the custom preview picture.
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}



}
