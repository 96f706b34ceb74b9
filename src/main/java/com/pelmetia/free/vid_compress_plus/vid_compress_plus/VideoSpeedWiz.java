/*
 * Builds and launches an ffmpeg command that changes a video's playback speed, either for the
 * whole clip or only for a chosen time span. Spinner listeners copy the audio mode, speed and
 * bitrate choices into fields. Buttons open the file pickers, the preview player and the run.
 * buildCommand reads those fields and the text boxes, checks them, and returns the argument array,
 * or returns null after showing error dialog 100. The time-span path cuts the clip into before,
 * inside and after pieces with trim filters and joins them with concat, re-timing only the middle
 * piece. onResume copies start and end times and paths from the launching intent's extras into the
 * form, while Play and Share register the last output file with the media store before handing it
 * to another app.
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
 * Activity for the speed form; it writes inherited BaseWizard state (inputFolder, inputFilePath,
 * outputFile, commandStringArr, invokeType and the buttons) and calls the inherited run and dialog
 * helpers.
 */
public class VideoSpeedWiz extends BaseWizard {

    private Spinner audioEncSpinner;
    private Spinner videoSpeedSpinner;
    private Spinner bitrateSpinner;
    private String compressType = null;
    /**
     * Static, so the time-span checkbox state is shared by every instance of this activity in the
     * process; onCreate reads it to restore the checkbox and the times layout, and buildCommand
     * reads it to choose the span filters.
     */
    private static boolean _isTimeSel = false;

    private String _resolution = null;
    private String _fps = null;
    private String _aspect = null;
    /**
     * _bitrate and _audioEnc hold the spinner item text set by the listeners; buildCommand
     * compares them with "MANUAL", "No Audio", "Re-encode" and the DEFAULT, LOW and HIGH prefixes.
     */
    private String _bitrate = null;
    /**
     * Holds a speed factor as text, such as "0.5" or "2.0"; buildCommand overwrites it from the
     * spinner, and for MANUAL with the typed value, before any filter string uses it.
     */
    private String _videoSpeed = null;
    private String _bitrateManual = null;
    private String _videoSpeedManual = null;
    private String _audioEnc = null;

    /**
     * Maps a "WIDTHxHEIGHT" string to an aspect label through the float ratio: 1280x720 gives
     * 1.7777, inside 1.77..1.78, so "16:9"; 720x1280 gives 0.5625, so "9:16". A ratio outside
     * every window falls back to "16:9". A null resolution, or text without an "x", leaves _aspect
     * as it was.
     */
    private void calcAspectFromRes() {
        if (null != _resolution) {
            String[] resSplit = _resolution.split("x");
            if (null != resSplit && resSplit.length > 1) {
                String sWidth = resSplit[0];
                String sHeight = resSplit[1];
                // Casting the width to float before dividing avoids integer division, which would
                // turn 1280/720 into 1 and miss every window.
                float aspectFloat = (float) Integer.parseInt(sWidth) / Integer.parseInt(sHeight);
                Log.d("ffmpeg4android", "aspect float: " + aspectFloat);

                if (aspectFloat > 1.77 && aspectFloat < 1.78)
                    _aspect = "16:9";
                else if (aspectFloat > 0.55 && aspectFloat < 0.57)
                    _aspect = "9:16";
                else if (aspectFloat > 0.74 && aspectFloat < 0.76)
                    _aspect = "3:4";
                else if (aspectFloat > 1.33 && aspectFloat < 1.34)
                    _aspect = "4:3";
                else if (aspectFloat > 1.54 && aspectFloat < 1.56)
                    _aspect = "14:9";
                else if (aspectFloat > 0.63 && aspectFloat < 0.65)
                    _aspect = "9:14";
                else {
                    Log.w("ffmpeg4android", "Aspect unknown, setting default");
                    _aspect = "16:9";
                }
                Log.d("ffmpeg4android", "aspect : " + _aspect);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _prefs = new Prefs();
        _prefs.setContext(this);


        // While a transcode is running in the process, this screen tells the user and finishes
        // before any layout is set, so no view lookups or listeners run; the return is needed
        // because finish() does not stop onCreate.
        if (Prefs.transcodingIsRunning) {
            Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.video_speed_wiz);

        // Restores the times layout and the checkbox from the static flag, so a new instance
        // starts with the last choice.
        if (_isTimeSel) {
            findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
            ((CheckBox) findViewById(R.id.curv_time_sel_checkbox)).setChecked(true);
        } else {
            findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
            ((CheckBox) findViewById(R.id.curv_time_sel_checkbox)).setChecked(false);
        }
        final CheckBox timeSelCheckBox = (CheckBox) findViewById(R.id.curv_time_sel_checkbox);
        // Keeps the times layout visibility and _isTimeSel in step with the checkbox on every
        // click.
        timeSelCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeSelCheckBox.isChecked()) {
                    Log.i("ffmpeg4android", "==timeSelCheckBox checked==");
                    findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
                    _isTimeSel = true;
                } else {
                    Log.i("ffmpeg4android", "==timeSelCheckBox un checked==");
                    findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
                    _isTimeSel = false;
                }
            }
        });
        ((Button) findViewById(R.id.curves_select_button_start_time)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callPrevAct();
            }
        });
        ((Button) findViewById(R.id.curves_select_button_duration_time)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callPrevAct();
            }
        });

        TextView outputFolderViewVs = (TextView) findViewById(R.id.output_folder_view_comps);
        outputFolderViewVs.setText(_prefs.getOutFolder());

        TextView workingFolderViewReen = (TextView) findViewById(R.id.working_folder_view_reen);
        workingFolderViewReen.setText(demoVideoFolder);

        // With no folder carried over, the input folder defaults to demoVideoFolder.
        if (inputFolder == null) {
            inputFolder = demoVideoFolder;
            Log.d("ffmpeg4android", "Setting working folder from default");
        } else {
            Log.d("ffmpeg4android", "OnCreate Setting inputFolder: " + inputFolder);
        }

        // The path is plain concatenation of folder and file name, so the folder text must end
        // with a separator, as in "/sdcard/videos/" plus "in.mp4".
        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

        selectButton = (Button)this.findViewById(R.id.select_button_compress);
        selectButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("ffmpeg4android", "==============================Select button is clicked");
                // A preference chooses between the system pick intent and the bundled file
                // chooser; both use PICK_REQUEST_CODE.
                boolean isAndroidPicker = Prefs.isAndroidSelector(VideoSpeedWiz.this);

                Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
                if (isAndroidPicker) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    // Show only videos, no images
                    Uri selectedUri = Uri.fromFile(new File("/sdcard"));
                    intent.setDataAndType(selectedUri, "video/*");
                    startActivityForResult(intent, PICK_REQUEST_CODE);
                } else { // EZ Picker
                    Intent intent = new Intent(VideoSpeedWiz.this, FileChooserActivity.class);
                    // The chooser opens at the last picked path, or at the input folder when none
                    // is stored.
                    String pickPath = Prefs.getLastPickPath(VideoSpeedWiz.this);
                    if (null == pickPath)
                        pickPath = inputFolder;

                    Log.d("ffmpeg4android", "pickPath: " + pickPath);
                    LocalFile file = new LocalFile(pickPath);
                    intent.putExtra("rootpath", (Parcelable) file);
                    // Show only video files
                    intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
                    startActivityForResult(intent, PICK_REQUEST_CODE);
                }
            }
        });

        Button previewButtonReen = (Button)this.findViewById(R.id.preview_button_reen);
        previewButtonReen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ffmpeg4android", "preview button is clicked");
                TextView workingFolderViewReen = (TextView)findViewById(R.id.working_folder_view_reen);
                // Preview rereads the folder and file name from the form, marks the run as a
                // preview and goes through the same buildCommand checks as Convert; a null command
                // re-enables the convert button.
                inputFolder = workingFolderViewReen.getText().toString();
                EditText inputFileNameEditReen = (EditText)findViewById(R.id.input_file_name_edit_reen);
                inputFilePath = inputFolder + inputFileNameEditReen.getText().toString();
                invokeType = INVOKE_TYPE_PREVIEW;
                commandStringArr = buildCommand();
                if (commandStringArr == null) {
                    Log.i("ffmpeg4android", "Not invoking, command illigal");
                    convertButton.setEnabled(true);
                } else
                    runTranscodingBaseSimple();
            }
        });

        // output select button
        Button selectButtonOutputFolder = (Button) this.findViewById(R.id.select_button_output_folder);
        // Opens the chooser in directories-only mode at the storage root; Prefs.isFolderSelection
        // is set to true before launch, and the request code is the same PICK_REQUEST_CODE used
        // for input picking.
        selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("ffmpeg4android", "Select output folder button is clicked");
                Intent intent = new Intent(VideoSpeedWiz.this, FileChooserActivity.class);
                String pickPath = sdcardRootPath;
                Log.d("ffmpeg4android", "pickPath: " + pickPath);
                LocalFile file = new LocalFile(pickPath);
                intent.putExtra("rootpath", (Parcelable) file);
                intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
                Prefs.isFolderSelection = true;
                startActivityForResult(intent, PICK_REQUEST_CODE);
            }
        });

        convertButton = (Button) this.findViewById(R.id.convert_button_reen);
        convertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button is disabled only once a valid command exists, so a second tap cannot
                // start a parallel run; a rejected command leaves it enabled for another try.
                commandStringArr = buildCommand();
                if (commandStringArr == null) {
                    Log.i("ffmpeg4android", "Not invoking, command illigal");
                    convertButton.setEnabled(true);
                } else {
                    convertButton.setEnabled(false);
                    runTranscodingBase();
                }
            }
        });

        playButton = (Button) this.findViewById(R.id.play_button_reen);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // outputFile is set by the last buildCommand, so Play opens the most recently
                // built output in the current output folder.
                String outputFileURL = _prefs.getOutFolder() + outputFile;
                Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);

                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
                // Registers the file in the external video store; if that returns null, an
                // existing content URI for the same path is looked up.
                Uri newUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                Log.d("ffmpeg4android", "content uri: " + newUri);

                // TODO 4.3 bug
                if (newUri == null) {
                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                    String fixUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                    if (null != fixUri) {
                        newUri = Uri.parse(fixUri);
                        Log.d("ffmpeg4android", "content uri(after fix 1): " + newUri);
                    }
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();

                if ((newUri == null) || (isKitkatOrAbove)) {
                    // TODO 4.3 bug
                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
                    newUri = Uri.parse("file://" + outputFileURL);
                    Log.d("ffmpeg4android", "content uri(after fix 2): " + newUri);
                }

                intent.setDataAndType(newUri, "video/mp4");
                startActivity(intent);
            }
        });
        playButton.setEnabled(false);

        shareButton = (Button) this.findViewById(R.id.share_button_comp);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("ffmpeg4android", "Share button is clicked");
                String outputFileURL = _prefs.getOutFolder() + outputFile;
                Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);

                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
                Uri newUri = FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                // TODO 4.3 bug
                Log.d("ffmpeg4android", "content uri: " + newUri);
                if (newUri == null) {
                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                    String fixUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                    if (null != fixUri) {
                        newUri = Uri.parse(fixUri);
                        Log.d("ffmpeg4android", "content uri(after fix 1): " + newUri);
                    }
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                if (newUri == null) {
                    Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
                    newUri = Uri.parse("file://" + outputFileURL);
                }
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, newUri);
                startActivity(Intent.createChooser(intent, "Share using"));
            }
        });
        shareButton.setEnabled(false);

        // Each spinner is filled from a string-array resource, and its listener copies the
        // selected text into the matching field.
        audioEncSpinner = (Spinner) this.findViewById(R.id.audio_encoding_spinner);
        ArrayAdapter<CharSequence> audioEncAdapter = ArrayAdapter.createFromResource(
                this, R.array.audio_encoding_spinner_video_speed, android.R.layout.simple_spinner_item);
        audioEncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioEncSpinner.setAdapter(audioEncAdapter);
        audioEncSpinner.setOnItemSelectedListener(
                new VideoSpeedWiz.AudioEncSpinListener());

        videoSpeedSpinner = (Spinner) this.findViewById(R.id.video_speed_spinner_comp);
        ArrayAdapter<CharSequence> videoSpeedAdapter = ArrayAdapter.createFromResource(
                this, R.array.video_speed_array, android.R.layout.simple_spinner_item);
        videoSpeedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoSpeedSpinner.setAdapter(videoSpeedAdapter);
        videoSpeedSpinner.setOnItemSelectedListener(
                new VideoSpeedWiz.VideoSpeedSpinListener());

        bitrateSpinner = (Spinner) this.findViewById(R.id.bitrate_spinner_comp);
        ArrayAdapter<CharSequence> bitrateAdapter = ArrayAdapter.createFromResource(
                this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(bitrateAdapter);
        bitrateSpinner.setOnItemSelectedListener(
                new VideoSpeedWiz.BitrateSpinListener());

        // Shows the folder that was carried over or defaulted above, replacing the demoVideoFolder
        // text set earlier.
        if (inputFolder != null) {
            TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
            workingFolderView.setText(inputFolder);
        }

    }

    /**
     * Checks the form and assembles the ffmpeg argument list, or returns null after setting an
     * error message and showing dialog 100. The manual bitrate and speed are checked before
     * anything is built, input file checks run after the filter arguments, and output checks run
     * last, so the first check that fails decides the message.
     */
    private String[] buildCommand() {
        /*
            ffmpeg -i in.mp4 -filter_complex "[0:v]setpts=2*PTS[v];[0:a]atempo=0.5[a]" -map "[v]" -map "[a]" out.mp4
            ffmpeg -i in.mp4 -filter_complex "[0:v]setpts=PTS/0.5[v];[0:a]atempo=2.0[a]" -map "[v]" -map "[a]" out.mp4
        */

        boolean success = false;
        // A manual bitrate must parse as a long of at least 5; "abc" or "3" shows the bitrate
        // error. The text is later passed with a "k" suffix.
        if (_bitrate.equals("MANUAL")) {
            EditText bitrateManualEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
            _bitrateManual = bitrateManualEdit.getText().toString();
            Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
            try {
                long l = Long.parseLong(_bitrateManual);
                if (l < 5)
                    success = false;
                else
                    success = true;
            } catch (NumberFormatException nfe) {
                success = false;
            }
            if (!success) {
                setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message), _bitrateManual));
                // removeDialog before showDialog drops the cached dialog 100, so it is rebuilt
                // with the message set just above instead of showing an older one.
                removeDialog(100);
                showDialog(100);
                return null;
            }
        }

        success = false;
        _videoSpeed = videoSpeedSpinner.getSelectedItem().toString(); // a MANUAL run below replaces it with the typed speed
        // A manual speed must parse as a float strictly between 0 and 5: "0.75" passes, while "0",
        // "5" and "-1" fail.
        if (_videoSpeed.equals("MANUAL")) {
            EditText videoSpeedManualEdit = (EditText) findViewById(R.id.video_speed_manual_edit);
            _videoSpeedManual = videoSpeedManualEdit.getText().toString();
            Log.d("ffmpeg4android", "====== _videoSpeedManual: " + _videoSpeedManual);
            try {
                float f = Float.parseFloat(_videoSpeedManual);
                if (f < 5 && f > 0)
                    success = true;
                else
                    success = false;
            } catch (NumberFormatException nfe) {
                success = false;
            }
            if (!success) {
                setFileErrorMessage(String.format(getString(
                        R.string.video_speed_invalid_message), _videoSpeedManual));
                removeDialog(100);
                showDialog(100);
                return null;
            }
            _videoSpeed = _videoSpeedManual;
        }

        ArrayList<String> commandList = new ArrayList<String>();
        // -y makes ffmpeg overwrite an existing output file without asking.
        commandList.add("ffmpeg");
        commandList.add("-y");
        commandList.add("-i");
        // The input path is taken from the form at build time, not from inputFilePath, so edits
        // made after picking are used.
        TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
        inputFolder = workingFolderView.getText().toString();
        EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
        commandList.add(inputFolder + inputFileNameEdit.getText().toString());
        commandList.add("-strict");
        commandList.add("experimental");

        // Without a time span these defaults are never read; with one they are replaced by the
        // parsed values.
        long startTime = 1;
        long endTime = 2;
        if (_isTimeSel) {
            EditText curvesStartTimeEdit = (EditText) this.findViewById(R.id.curves_start_time_edit);
            EditText curvesEndTimeEdit = (EditText) this.findViewById(R.id.curves_end_time_edit);
            String startTimeStr = curvesStartTimeEdit.getText().toString().trim();
            String endTimeStr = curvesEndTimeEdit.getText().toString().trim();
            try {
                startTime = DateUtils.getTimeInSecs(startTimeStr);
                // A start of 0 is raised to 1, and equal start and end values push the end one
                // later: start 5 and end 5 become 5 and 6.
                if (startTime == 0) {
                    Log.w("ffmpeg4android", "start time is 0, fixing to 1 to avoid crash");
                    startTime = 1;
                }
                endTime = DateUtils.getTimeInSecs(endTimeStr);
                if (startTime == endTime) {
                    Log.w("ffmpeg4android", "start time = end time, fixing by adding 1 to endtime");
                    endTime += 1;
                }
            } catch (ParseException e) {
                Log.e("ffmpeg4android", "failed to get start/end from: " + startTimeStr + " " + endTimeStr + " using default");
                startTime = 1; // both times take their defaults, not a reversed range
            }
        }
        // No Audio gives a video-only graph. setpts=PTS/speed divides the timestamps, so 2.0 plays
        // twice as fast and 0.5 (PTS/0.5) plays at half speed.
        if (_audioEnc.equals("No Audio")) {
            if (_isTimeSel) {
                buildComplexFilterNoAudio(commandList, startTime, endTime);
            } else {
                commandList.add("-filter_complex");
                commandList.add("[0:v]setpts=PTS/" + _videoSpeed + "[v]");
                commandList.add("-map");
                commandList.add("[v]");
            }
        } else {
            // The audio tempo text starts equal to the video speed and is changed only for exactly
            // "4.0" or any value under 0.5; speed 0.25, for example, keeps video at PTS/0.25 with
            // atempo 0.5.
            String videoSpeedAudio = _videoSpeed;
            if (_videoSpeed.equals("4.0")) {
                videoSpeedAudio = "2.0"; // audio tempo is capped at 2.0 for 4x speed
            }
            if (Double.parseDouble(_videoSpeed) < 0.5) {
                videoSpeedAudio = "0.5"; // and goes no lower than 0.5
            }
            if (_isTimeSel) {
                buildComplexFilter(commandList, startTime, endTime);
            } else {
                commandList.add("-filter_complex");
                commandList.add("[0:v]setpts=PTS/" + _videoSpeed + "[v];[0:a]atempo=" + videoSpeedAudio + "[a]");
                commandList.add("-map");
                commandList.add("[v]");
                commandList.add("-map");
                commandList.add("[a]");
            }
        }

        // The path is rebuilt the same way as the -i argument; sizes under 100 are rejected, and
        // an accepted size is kept in Prefs.inputFileSize.
        String fullInputPath = inputFolder + inputFileNameEdit.getText().toString();
        long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(fullInputPath);
        if (size < 100) {
            setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), fullInputPath));
            removeDialog(100);
            showDialog(100);
            return null;
        } else {
            Prefs.inputFileSize = size;
        }

        // checking extenstion
        if (!FileUtils.isValidVideoExtension(fullInputPath)) {
            setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), fullInputPath));
            removeDialog(100);
            showDialog(100);
            return null;
        }

        // Paths containing spaces are refused for input here and for output below.
        if (FileUtils.isFileContainSpaces(fullInputPath)) {
            setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), fullInputPath));
            removeDialog(100);
            showDialog(100);
            return null;
        }

        // Bitrate choices map by prefix: DEFAULT gives 2097k, LOW 150k, HIGH 15496k, and MANUAL
        // the typed number plus k (800 becomes 800k); any other text falls back to 2097k.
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
            Log.w("ffmpeg4android", "can't find bitrate...using default");
            commandList.add("-b");
            commandList.add("2097k");
        }

        // Re-encode sets 48000 bit/s audio, 2 channels and 22050 Hz; No Audio adds -an; any other
        // choice adds no audio flags and keeps the source audio settings.
        if (_audioEnc.equals("Re-encode")) {
            commandList.add("-ab");
            commandList.add("48000");
            commandList.add("-ac");
            commandList.add("2");
            commandList.add("-ar");
            commandList.add("22050");
        } else if (_audioEnc.equals("No Audio")) {
            commandList.add("-an");
        } else {
            Log.i("ffmpeg4android", "keep original audio: no audio flags");
        }
        // Video is always encoded with mpeg4, and the output path is appended last, where ffmpeg
        // expects the output file.
        commandList.add("-vcodec");
        commandList.add("mpeg4");

        EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_reen);
        // outputFile is stored in the shared field, so Play and Share later open this same file.
        outputFile = outputFileNameEdit.getText().toString();
        commandList.add(_prefs.getOutFolder() + outputFile);

        String outputFileURL = _prefs.getOutFolder() + outputFile;
        // Identical input and output paths are refused, since ffmpeg would write over the file it
        // is reading.
        if (fullInputPath.equals(outputFileURL)) {
            setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
            removeDialog(100);
            showDialog(100);
            return null;
        }

        // checking extension
        if (!FileUtils.isValidMp4Extension(outputFileURL)) {
            setFileErrorMessage(String.format(getString(R.string.file_video_mp4_error_message), outputFileURL));
            removeDialog(100);
            showDialog(100);
            return null;
        }

        if (FileUtils.isFileContainSpaces(outputFileURL)) {
            setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFileURL));
            removeDialog(100);
            showDialog(100);
            return null;
        }

        return commandList.toArray(new String[commandList.size()]);

    }

    /**
     * Builds a three-part graph for a time span: video and audio are cut at startTime and endTime
     * into before, inside and after pieces, only the inside piece is re-timed, and concat joins
     * the pieces into [outv] and [outa]. With start 10, end 15 and speed 0.5, the 5-second middle
     * becomes 10 seconds of video with audio at atempo 0.5.
     */
    private void buildComplexFilter(ArrayList<String> commandList, long startTime, long endTime) {

        double videoSpeed;
        if (_videoSpeed.startsWith("MANUAL")) {
            _videoSpeed = _videoSpeedManual;
        }
        // The numeric copy is used only for audio and is clamped to 0.5..2.0, while video setpts
        // uses the unclamped _videoSpeed text: speed 4.0 gives PTS/4.0 for video and atempo 2.0
        // for audio.
        videoSpeed = Double.parseDouble(_videoSpeed);
        if (videoSpeed > 2.0) { // limit audio atempo to max 2.0
            videoSpeed = 2.0;
        }
        if (videoSpeed < 0.5) {
            videoSpeed = 0.5;
        }

        long startSc = startTime;
        long endSc = endTime;
        // For the quarter case the middle audio spans four times the selected length with no tempo
        // change: start 10 and end 15 give endTimeCala 30, so 20 seconds of audio, matching the 20
        // seconds that 5 seconds of video last at 0.25.
        long endTimeCala = startSc + ((endSc - startSc) * 4);
        commandList.add("-filter_complex");
        String quarterFilterBase = "[0:v]trim=0:" + startSc + ",setpts=PTS-STARTPTS[v1];" +
                "[0:a]atrim=0:" + startSc + ",atempo=1.0[a1];" +
                "[0:v]trim=" + startSc + ":" + endSc + ",setpts=PTS-STARTPTS[v2];" +
                "[0:a]atrim=" + startSc + ":" + endTimeCala + ",asetpts=PTS-STARTPTS,atempo=1.0[cala];" +
                "[0:v]trim=start=" + endTimeCala + ",setpts=PTS-STARTPTS[v3];" +
                "[0:a]atrim=start=" + endTimeCala + ",asetpts=PTS-STARTPTS,atempo=1.0[a3];" +
                "[v2]setpts=PTS/" + _videoSpeed + "[slowv];" +
                "[v1][slowv][v3]concat=n=3:v=1:a=0[outv];";
        // The general graph changes only the middle audio, with atempo set to the clamped factor;
        // the outer pieces keep atempo=1.0, so they play at normal speed.
        String speedFilterBase = "[0:v]trim=0:" + startSc + ",setpts=PTS-STARTPTS[v1];" +
                "[0:a]atrim=0:" + startSc + ",atempo=1.0[a1];" +
                "[0:v]trim=" + startSc + ":" + endSc + ",setpts=PTS-STARTPTS[v2];" +
                "[0:a]atrim=" + startSc + ":" + endSc + ",asetpts=PTS-STARTPTS,atempo=1.0[a2];" +
                "[0:v]trim=start=" + endSc + ",setpts=PTS-STARTPTS[v3];" +
                "[0:a]atrim=start=" + endSc + ",asetpts=PTS-STARTPTS,atempo=1.0[a3];" +
                "[v2]setpts=PTS/" + _videoSpeed + "[slowv];" +
                "[a2]atempo=" + videoSpeed + "[slowa];" +
                "[v1][slowv][v3]concat=n=3:v=1:a=0[outv];";
        String quarterFilter = quarterFilterBase + "[a1][cala][a3]concat=n=3:v=0:a=1[outa]";
        String speedFilter = speedFilterBase + "[a1][slowa][a3]concat=n=3:v=0:a=1[outa]";

        // special 0.25 case
        boolean quarter = _videoSpeed.equals("0.25");

        if (quarter) {
            commandList.add(quarterFilter);
        } else {
            commandList.add(speedFilter);
        }

        // The output maps name the concat results, so the un-sped source streams are not written.
        commandList.add("-map");
        commandList.add("[outv]");
        commandList.add("-map");
        commandList.add("[outa]");

    }

    /**
     * Same three-piece split as buildComplexFilter but for video only, with no atrim chains, which
     * matches the -an flag added later; start 10, end 15 and speed 2 give a 2.5-second middle.
     */
    private void buildComplexFilterNoAudio(ArrayList<String> commandList, long startTime, long endTime) {

        long startSc = startTime;
        long endSc = endTime;
        commandList.add("-filter_complex");
        String filter = "[0:v]trim=0:" + startSc + ",setpts=PTS-STARTPTS[v1];" +
                "[0:v]trim=" + startSc + ":" + endSc + ",setpts=PTS-STARTPTS[v2];" +
                "[0:v]trim=start=" + endSc + ",setpts=PTS-STARTPTS[v3];" +
                "[v2]setpts=PTS/" + _videoSpeed + "[slowv];" +
                "[v1][slowv][v3]concat=n=3:v=1:a=0[outv]";
        commandList.add(filter);

        commandList.add("-map");
        commandList.add("[outv]");

    }

    // override from base class
    public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
        // Each null argument leaves its view unchanged. The output name is always rebuilt from
        // whatever the input name box now holds, with the last extension swapped for .mp4:
        // "clip.final.mov" becomes "clip.final.mp4", and "clip" becomes "clip.mp4".
        if (null != outputFolder) {
            TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
            outputFolderView.setText(outputFolder);
        }
        if (null != workingFolder) {
            TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
            workingFolderView.setText(workingFolder);
        }
        if (null != inputFileName) {
            EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
            inputFileNameEdit.setText(inputFileName);
        }
        EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_reen);
        String inputFileNameTmp = ((EditText) findViewById(R.id.input_file_name_edit_reen)).getText().toString();
        inputFileNameTmp = inputFileNameTmp.replaceAll("\\.[^.]*$", "");
        Log.d("ffmpeg4android", "setting output file name: " + inputFileNameTmp);
        outputFileNameEdit.setText(inputFileNameTmp + ".mp4");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds three items, with ids 26 (help), 36 (preferences) and 5 (main menu);
        // onOptionsItemSelected switches on these ids.
        menu.add(Menu.NONE, 26, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(8, 5, 8, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);

        return true;
    }

    //a callback method executed when a menu item is selected.
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Ids that are not handled here go to the superclass, which decides the return value.
        switch (item.getItemId()) {
            case 36:
                intent = new Intent(VideoSpeedWiz.this, Prefs.class);
                startActivity(intent);
                break;
            case 5:
                Log.d("ffmpeg4android", "main wizards selected.");
                startAct(MainAct.class);
                break;
            case 4:
                showDialog(0);
                break;
            case 26:
                showDialog(52);
                break;
            case 38:
                // Flips the simple/advanced interface flag and starts VideoSpeedWiz again.
                Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
                if (Prefs.interfaceSimple) {
                    Prefs.interfaceSimple = false;
                } else // interface is false
                {
                    Prefs.interfaceSimple = true;
                }
                startAct(VideoSpeedWiz.class);
                break;
            case 39:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://tips.example/tips-and-tricks.html"));
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Starts the given activity class from this one, without extras.
     */
    public void startAct(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        Log.d("ffmpeg4android", "Starting act:" + clazz);
        startActivity(intent);
    }

    /**
     * Trims both fields, unlike the preview button handler, so stray spaces do not enter the path
     * sent to the player.
     */
    private void getInputFilePathAndWorkingFolderFromUI() {
        TextView workingFolderViewReen = (TextView) findViewById(R.id.working_folder_view_reen);
        inputFolder = workingFolderViewReen.getText().toString().trim();
        EditText inputFileNameEditReen = (EditText) findViewById(R.id.input_file_name_edit_reen);
        String inputFileName = inputFileNameEditReen.getText().toString().trim();
        inputFilePath = inputFolder + inputFileName;

    }

    /**
     * Sends the trimmed path, its folder and the caller tag "vid_speed" to the player activity.
     */
    private void callPrevAct() {
        getInputFilePathAndWorkingFolderFromUI();
        Log.d("ffmpeg4android", "starting preview.");
        Intent intent = new Intent(this, VideoplayerActivity.class);
        intent.putExtra("inputFilePath", inputFilePath);
        intent.putExtra("inputFolder", inputFolder);
        intent.putExtra("callerAct", "vid_speed");
        startActivity(intent);
    }

    ///////////   spinner listeners /////////////
    public class VideoSpeedSpinListener implements android.widget.AdapterView.OnItemSelectedListener {
        /**
         * Stores the chosen speed text and shows the manual speed box only for MANUAL;
         * buildCommand reads the spinner again itself, so this field is overwritten at each build.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            _videoSpeed = parent.getItemAtPosition(pos).toString();
            EditText videoSpeedManualEdit = (EditText) findViewById(R.id.video_speed_manual_edit);
            if (_videoSpeed.startsWith("MANUAL")) {
                videoSpeedManualEdit.setVisibility(EditText.VISIBLE);
                Log.d("ffmpeg4android", "_videoSpeedManual: " + _videoSpeedManual);
            } else {
                videoSpeedManualEdit.setVisibility(EditText.GONE);
            }
            Log.d("ffmpeg4android", "_videoSpeed: " + _videoSpeed);
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }

    }

    public class BitrateSpinListener implements android.widget.AdapterView.OnItemSelectedListener {
        /**
         * Shows the manual bitrate box and its label only for MANUAL, then recomputes the aspect
         * label.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            _bitrate = parent.getItemAtPosition(pos).toString();
            EditText bitrateManualEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
            TextView bitrateView = (TextView) findViewById(R.id.bitrate_manual_view);
            Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
            if (_bitrate.startsWith("MANUAL")) {
                bitrateManualEdit.setVisibility(EditText.VISIBLE);
                bitrateView.setVisibility(EditText.VISIBLE);
            } else {
                bitrateManualEdit.setVisibility(EditText.GONE);
                bitrateView.setVisibility(EditText.GONE);
            }
            calcAspectFromRes();
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    public class AudioEncSpinListener implements android.widget.AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // buildCommand compares this text with "No Audio" and "Re-encode" to choose the filter
            // graph and the audio flags.
            _audioEnc = parent.getItemAtPosition(pos).toString();
            Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }


    @Override
    protected void onResume() {
        // Copies times and paths from the launching intent's extras into the form; when neither
        // time extra is present, nothing in the form changes.
        super.onResume();
        Log.d("ffmpeg4android", "main onResume()");
        String startTimeStr = "00:00:00";
        String endTimeStr = "00:00:01";

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            if (getIntent().getExtras().getString("startTimeStr") == null && getIntent().getExtras().getString("endTimeStr") == null) {
                Log.i("ffmpeg4android", "both times are null, probably internal picker");
            } else {
                // When only one time extra is present, the other keeps its default: 00:00:00 for
                // the start or 00:00:01 for the end.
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

                EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
                startTimeEdit.setText(startTimeStr);
                EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
                endTimeEdit.setText(endTimeStr);

                // A missing folder or path extra keeps the current field value.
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

                // The file name is split off inputFilePath and passed with a null output folder,
                // so the output folder view keeps its text while the output name is re-derived.
                String inputFileNameTmp = FileUtils.getFileNameFromFilePath(inputFilePath);

                Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileNameTmp);
                setInputFolderAndInputFile(inputFolder, inputFileNameTmp, null);
                getIntent().removeExtra("startTimeStr"); // the preview's times are applied once: a later resume keeps the user's edits
                getIntent().removeExtra("endTimeStr");
            }
        }
    }

}
