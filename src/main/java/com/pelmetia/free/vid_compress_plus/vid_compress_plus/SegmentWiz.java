/*
 * Trims a segment out of a video file: it builds an ffmpeg argument array from the form fields and
 * hands it to the inherited transcoding runner. onCreate wires the buttons. The pickers fill the
 * input and output fields through setInputFolderAndInputFile, the convert button calls
 * buildCommand and then runTranscodingBase, and the play and share buttons register the produced
 * file with MediaStore and then open or send it. The fields inputFolder, inputFilePath,
 * outputFile, commandStringArr and _prefs come from BaseWizard and carry state between these
 * steps; in this class outputFile is written only by buildCommand. callPrevAct opens the preview
 * player, and onResume copies the start time, end time and input path from the intent extras back
 * into the form.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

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

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * <br>
 * Cuts a segment out of a video with FFmpeg <br>
 * <p/>
 * <b>You can pick your input folder </b><br>
 * <b>You can specify your input and output file names </b><br>
 * <b>You can select your output folder </b><br>
 */
public class SegmentWiz extends BaseWizard {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// _prefs is created for each activity instance and given this activity as context. Its
		// getOutFolder() supplies the output folder shown here and the prefix of every output path
		// in buildCommand, play and share.
		_prefs = new Prefs();
		_prefs.setContext(this);

        // The static flag is checked before setContentView, so when the activity finishes here no
        // layout is inflated and no listener is registered. The return is needed because finish()
        // does not stop the rest of onCreate from running.
        if (Prefs.transcodingIsRunning) {
            Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

		setContentView(R.layout.segment_wiz);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// output folder view
		TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_seg);
		outputFolderView.setText(_prefs.getOutFolder());

		// working folder view defaults
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
		workingFolderView.setText(demoVideoFolder);

        // inputFilePath defaults to demoVideoFolder plus a string resource name. buildCommand
        // validates a local path read from the form instead, and callPrevAct overwrites this field
        // from the form.
        inputFolder = demoVideoFolder;
        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

		selectButton = (Button) findViewById(R.id.select_button_seg);
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("ffmpeg4android","==============================Select button is clicked");
                boolean isAndroidPicker = Prefs.isAndroidSelector(SegmentWiz.this);
                Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker);


                if (isAndroidPicker) {
                    Intent intent = new Intent();

                    intent.setAction(Intent.ACTION_PICK);

                    intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");
                    startActivityForResult(intent, PICK_REQUEST_CODE);
                }
				//
				// Opening an internal SD card picker
                //
				else {
					Intent intent = new Intent(SegmentWiz.this, FileChooserActivity.class);
					
					// The internal chooser opens at the last picked path stored in Prefs and falls
					// back to the current input folder when none is stored.
					String pickPath = Prefs.getLastPickPath(SegmentWiz.this);
                    if (pickPath == null) {
                        pickPath = inputFolder;
                    }
					Log.d("ffmpeg4android","pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					// The case-insensitive, dot-all regex shows only names ending in one of the
					// listed extensions. For example, clip.MP4 matches while clip.mp4.txt does
					// not.
					intent.putExtra("regex_filename_filter",
							"(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
			}
			
			
		});
		
		Button outSelectButton = (Button) findViewById(R.id.select_button_output_folder);
		outSelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("ffmpeg4android","==============================Select output folder button is clicked");
				Intent intent = new Intent(SegmentWiz.this, FileChooserActivity.class);
				// The output chooser always starts at sdcardRootPath and lists directories only.
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android","pickPath: " + pickPath);
				intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				// This launch reuses PICK_REQUEST_CODE, so the static Prefs.isFolderSelection flag
				// is what sets this request apart from an input-file pick. It has to be set before
				// startActivityForResult.
				Prefs.isFolderSelection = true;
				startActivityForResult(intent, PICK_REQUEST_CODE);
			}
			
			
		});
		

		
		convertButton = (Button) findViewById(R.id.convert_button_seg);
		convertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// buildCommand returns null only after it has shown an error dialog; in that case
				// the button stays enabled and nothing runs. Otherwise the button is disabled
				// before runTranscodingBase is called, with the array now stored in
				// commandStringArr.
				commandStringArr = buildCommand();
				if (commandStringArr == null) {
                    Log.i("ffmpeg4android","Not invoking, command illegal");
					convertButton.setEnabled(true);
					return;
				}
				
				convertButton.setEnabled(false);
				
				runTranscodingBase();
			}
		});
		
		playButton = (Button) findViewById(R.id.play_button_seg);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The path is rebuilt from the current output folder and the outputFile name read
				// by the latest buildCommand call.
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android","Play button is clicked: " + outputFileURL);
				
		        ContentValues values = new ContentValues(4);
		        values.put(MediaStore.Video.Media.TITLE, outputFile);
		        // Dividing System.currentTimeMillis() by 1000 gives the whole seconds that
		        // DATE_ADDED holds; for example, 12345 ms becomes 12.
		        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
		        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		        values.put(MediaStore.Video.Media.DATA, outputFileURL);

                // When the insert gives no Uri, the code looks up a content Uri already registered
                // for the same file path, and keeps null if that lookup also fails.
                Uri contentUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                Log.d("ffmpeg4android","content uri: " + contentUri);
                //Android 4.3 fix for getContentResolver return null, if needed
                if (contentUri == null) {
                    Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 1");
                    String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                    if (contentUriStr != null) {
                        contentUri = Uri.parse(contentUriStr);
                        Log.d("ffmpeg4android","content uri(after fix 1): " + contentUri);
                    }

                }


		        Intent intent = new Intent(Intent.ACTION_VIEW);
                boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
                if ((contentUri == null) || (isKitkatOrAbove)) {
                    Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
                    contentUri = Uri.parse("file://" + outputFileURL);
                    Log.d("ffmpeg4android", "content uri(after fix 2): " + contentUri);
                }
				intent.setDataAndType(contentUri, "video/mp4");
				startActivity(intent);
			}
		});
		playButton.setEnabled(false);
		

		
		shareButton = (Button) findViewById(R.id.share_button_seg);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ffmpeg4android","Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android","outputFileURL: " + outputFileURL);
				 ContentValues values = new ContentValues(4);
			        values.put(MediaStore.Video.Media.TITLE, outputFile);
			        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
			        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			        values.put(MediaStore.Video.Media.DATA, outputFileURL);

                    Uri contentUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                Log.d("ffmpeg4android","content uri: " + contentUri);
                    //Android 4.3 fix for getContentResolver return null, if needed
                    if (contentUri == null) {
                        Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 1");
                        String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                        if (contentUriStr != null) {
                            contentUri = Uri.parse(contentUriStr);
                            Log.d("ffmpeg4android", "content uri(after fix 1): " + contentUri);
                        }
                    }

			        Intent intent = new Intent(Intent.ACTION_SEND);
                    if (contentUri == null) {
                        Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
                        contentUri = Uri.parse("file://" + outputFileURL);
                    }
		        	intent.setType("video/*");
		        	intent.putExtra(Intent.EXTRA_STREAM, contentUri);
		        	startActivity(Intent.createChooser(intent , "Share using"));
			}
		});
		shareButton.setEnabled(false);

		// Both preview buttons do the same thing: callPrevAct reads the form and opens the preview
		// player.
		Button prevButton = (Button) findViewById(R.id.prev_button1);
		prevButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callPrevAct();
					}
				}
		);

		Button prevButton2 = (Button) findViewById(R.id.prev_button2);
		prevButton2.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callPrevAct();
					}
				}
		);

        if (inputFolder != null) {
            TextView workingFolderView2 = (TextView) findViewById(R.id.working_folder_view_seg);
            workingFolderView2.setText(inputFolder);
        }

	}

	/**
	 * Select and parse user selected flow options 
	 */
	protected String[] buildCommand() {
		// gather all the relevant data from the user, to build the command
		ArrayList<String> commandArrList = new ArrayList<String>();
		
		// The fast-seek box decides where -ss goes. Before -i it seeks in the input, which ffmpeg
		// does quickly. After -i it is an output option, so ffmpeg decodes up to the start point,
		// which is slower but frame-accurate.
		boolean isFastSeekChecked = ((CheckBox)findViewById(R.id.fast_checkbox)).isChecked();
		
		// input params
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
		// The field inputFolder is overwritten from the displayed working folder. The local
		// inputFilePath built here, not the field, is what gets validated and later compared with
		// the output path; neither value is trimmed.
		inputFolder = workingFolderView.getText().toString();
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_seg);
		String inputFilePath = inputFolder + inputFileNameEdit.getText().toString();
		// A size below 100 is treated as a missing input. The error text is stored, then dialog
		// 100 is removed and shown again so that it is rebuilt with the new text, and null stops
		// the conversion.
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// setting dialog data and calling
		if (inputFileSize < 100L) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFilePath));
			removeDialog(100);
			showDialog(100);
			return null;
		}

		// The size is stored in the static Prefs.inputFileSize only after the input passes the
		// size check.
		Prefs.inputFileSize = inputFileSize;
		
		
		// check if file extension is valid
		if(!FileUtils.isValidVideoExtension(inputFilePath)) {
			setFileErrorMessage(
					String.format(getString(R.string.file_video_ext_error_message),
							inputFilePath));
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// start time
		String startTimeStr = ((EditText) findViewById(R.id.start_time_edit)).getText().toString().trim();
		
		// Example: with fast seek, start 00:00:05, and audio and video copied, the list becomes
		// ffmpeg -ss 00:00:05 -y -itsoffset 0.1 -i, the input path, -strict experimental -acodec
		// copy -t, the duration, -vcodec copy, and the output path. Without fast seek, the -ss
		// pair moves to just before -t.
		commandArrList.add("ffmpeg");
		
		// super fast cmd: seek (-ss) before the input
		if (isFastSeekChecked) {
			commandArrList.add("-ss");
			commandArrList.add(startTimeStr);
			commandArrList.add("-y");
			commandArrList.add("-itsoffset");
			commandArrList.add("0.1");
		}
		
		else {
			commandArrList.add("-y");
			commandArrList.add("-itsoffset");
			commandArrList.add("0.1");
		}
		commandArrList.add("-i");
		
		commandArrList.add(inputFolder + inputFileNameEdit.getText().toString());

		
		// -strict experimental is placed before the codec options so that ffmpeg accepts the aac
		// encoder chosen when audio is re-encoded.
		commandArrList.add("-strict");
		commandArrList.add("experimental");

		// end time
		String endTimeStr = ((EditText) findViewById(R.id.end_time_edit)).getText().toString().trim();
		// The duration comes from DateUtils.startEnd2Duration applied to the start and end text.
		// When that throws ParseException, the 00:00:01 default stays and the command is still
		// built.
		String durationStr = "00:00:01"; // default
		try {
			durationStr = DateUtils.startEnd2Duration(startTimeStr, endTimeStr);
		} catch (ParseException e) {
			Log.e("ffmpeg4android","failed to get duration from: " + startTimeStr + " " + endTimeStr + " using default");
		}
	
		// encode or copy audio 
		boolean isReencodeAudioChecked = ((CheckBox)findViewById(R.id.re_encode_audio_checkbox)).isChecked();
		// Re-encoding sets the aac encoder, a 48000 bit rate, two channels and a 22050 Hz sample
		// rate; otherwise the audio stream is copied unchanged.
		if (isReencodeAudioChecked) {
			Log.d("ffmpeg4android","Re-encoding audio");
			commandArrList.add("-acodec");
			commandArrList.add("aac");
			commandArrList.add("-ab");
			commandArrList.add("48000");
			commandArrList.add("-ac");
			commandArrList.add("2");
			commandArrList.add("-ar");
			commandArrList.add("22050");
		}
		else {
			Log.d("ffmpeg4android","not using Re-encoding audio");
			commandArrList.add("-acodec");
			commandArrList.add("copy");
		}
		
		if (isFastSeekChecked) {
			commandArrList.add("-t");
			commandArrList.add(durationStr);
		}
		else {
			commandArrList.add("-ss");
			commandArrList.add(startTimeStr);
			commandArrList.add("-t");
			commandArrList.add(durationStr);
		}
		
		// encode or copy video
		boolean isReencodeVideoChecked = ((CheckBox)findViewById(R.id.reencode_video_checkbox)).isChecked();
		// Unchecked, the video stream is copied as it is; checked, it is re-encoded with the mpeg4
		// encoder at a 15496k bit rate.
		if (!isReencodeVideoChecked) {
			commandArrList.add("-vcodec");
			commandArrList.add("copy");
		}
		else {
			commandArrList.add("-vcodec");
			commandArrList.add("mpeg4");
			commandArrList.add("-vb");
			commandArrList.add("15496k");
		}
		

		// outputFile is stored in the shared field before the checks below, so a command rejected
		// here still changes the name that play and share use.
		outputFile = ((EditText) findViewById(R.id.output_file_name_edit_seg)).getText().toString();
		commandArrList.add(_prefs.getOutFolder() + outputFile);
		String outputFileFullPath = _prefs.getOutFolder() + outputFile;

		// The output path has already been added to the list, but the list is discarded whenever a
		// check returns null. This check compares the two full paths as plain strings.
		if (inputFilePath.equals(outputFileFullPath)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return null;
		}


		if (!FileUtils.isValidVideoExtension(outputFileFullPath)) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), 
					outputFileFullPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}

			
	    return commandArrList.toArray(new String[commandArrList.size()]);
	}
	
	/**
	 * Fills the form after a pick or a preview. A non-null output folder is shown and saved
	 * through Prefs.setOutputFolderPath. Only when both the input folder and the input name are
	 * non-null are the working folder, the input name and a derived output name written.
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolderPath, String inputFileName, String outputFolderPath) {
		
		if (outputFolderPath != null) {
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_seg);
			outputFolderView.setText(outputFolderPath);
			Prefs.setOutputFolderPath(outputFolderPath, getApplicationContext());
		}
		
		if ((inputFolderPath != null) && (inputFileName != null)) {
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
			workingFolderView.setText(inputFolderPath);

			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_seg);
			inputFileNameEdit.setText(inputFileName);
			EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_seg);
			String inputFileNameTrim = "";
            String[] tokens = inputFileNameEdit.getText().toString().split("\\.");
            inputFileNameTrim = tokens[0]; // name before the first dot
            String extractedExt = inputFileName.substring(inputFileName.lastIndexOf(".") + 1).toLowerCase();

			// The output name is derived from the input field just set. For clip.final.MOV with
			// video re-encoding checked, splitting on dots gives clip and the output becomes
			// clip.mp4; unchecked, the output stays clip.final.MOV.
			boolean reEncodeVideo = ((CheckBox)findViewById(R.id.reencode_video_checkbox)).isChecked();
			if (reEncodeVideo) {
				outputFileNameEdit.setText(inputFileNameTrim + ".mp4");
			}
			else {
				outputFileNameEdit.setText(inputFileNameEdit.getText().toString());
			}

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android","main onResume()");
		
		/**
		 * Applies the times and input file passed back from the preview
		 */
		String startTimeStr = "00:00:00"; // default
		String endTimeStr = "00:00:01"; // default
        // This runs on every resume. An intent with extras but neither time changes nothing and
        // shows no ad; only an intent without extras calls showInterAdIfNeeded.
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            if ((getIntent().getExtras().getString("startTimeStr") == null) && (getIntent().getExtras().getString("endTimeStr") == null)) {
                Log.i("ffmpeg4android","both times are null, probably internal picker");
            }
            else {
                // Each time falls back to its default on its own, so if only an end time arrives,
                // the start becomes 00:00:00.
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

                EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
                startTimeEdit.setText(startTimeStr);
                EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
                endTimeEdit.setText(endTimeStr);

                // A missing folder or path extra leaves the current field value in place, and the
                // form is then refilled from whatever inputFolder and inputFilePath already held.
                if (getIntent().getExtras().getString("inputFolder") != null) {
                    inputFolder = getIntent().getExtras().getString("inputFolder");
                } else {
                    Log.w("ffmpeg4android", "inputFolder is null after preview");
                }

                if (getIntent().getExtras().getString("inputFilePath") != null) {
                    inputFilePath = getIntent().getExtras().getString("inputFilePath");
                } else {
                    Log.w("ffmpeg4android", "intputFilePath is null after preview");
                }


                // The name is cut from the path and passed with a null output folder.
                // setInputFolderAndInputFile therefore leaves the output folder alone but still
                // recomputes the output file name from the re-encode checkbox.
                String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
                Log.d("ffmpeg4android","getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
                setInputFolderAndInputFile(inputFolder, inputFileName, null);
                getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
                getIntent().removeExtra("endTimeStr");
            }
        }
        else {
            // Show interstitial ad when started without extras
            showInterAdIfNeeded();
		}
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The add calls take the group, the item id, the order and the title. The item ids 14, 36
        // and 5 must match the literals that onOptionsItemSelected switches on.
        menu.add(0, 14, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
        menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
 
		// The action bar id R.id.menu_actionbar_main leads to MainAct, as item 5 does. Any other
		// id goes to the superclass.
		case R.id.menu_actionbar_main:
			Log.d("ffmpeg4android","ActionBar main selected");
			startAct(MainAct.class);
			return true;

        case 14: // help menu
            Log.d("ffmpeg4android","SEG_MENU_HELP selected.");
            showDialog(13);
            return true;

        case 5: // wizards menu
            Log.d("ffmpeg4android","main wizards selected.");
            startAct(MainAct.class);
            return true;

        case 36: // preferences menu
            startActivity(new Intent(this, Prefs.class));
            return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Unlike buildCommand, this trims both the folder and the file name before joining them. The
	 * result goes into the shared inputFolder and inputFilePath fields.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
		inputFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_seg);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		inputFilePath = inputFolder + inputFileName;
	}
	
	/**
	 * The preview player receives the form's current input path and folder as extras, under the
	 * same keys that onResume later reads back.
	 */
	private void callPrevAct() {
		getInputFilePathAndWorkingFolderFromUI();
		Log.d("ffmpeg4android", "starting preview.");
		Intent intent = new Intent(SegmentWiz.this,VideoplayerActivity.class);
		intent.putExtra("inputFilePath", inputFilePath);
		intent.putExtra("inputFolder", inputFolder);
	    startActivity(intent);

	}

	public void invokePreviewService(String cmd) {
        Log.i("ffmpeg4android","invokePreviewService not implemented");
	}

}
