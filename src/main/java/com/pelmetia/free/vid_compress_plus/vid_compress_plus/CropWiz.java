/*
 * Builds an ffmpeg crop command from a form and hands it to the inherited transcoding runner. Four
 * spinner listeners copy the chosen audio mode, output size, frame rate and bitrate into fields.
 * buildCommand then reads those fields together with the folder, file-name and crop views, checks
 * the input and output paths, and returns either the full command or the sentinel "-1". onCreate
 * wires the file and folder pickers, Convert, Play and Share; picker results come back through
 * setInputFolderAndInputFile, which fills the folder and name views. UIStateHelper restores the
 * four crop-rectangle fields in onCreate and writes them back in onPause.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class CropWiz extends BaseWizard {

    private Spinner audioEncSpinner;
    private Spinner bitrateSpinner;
    private Spinner resSpinner;
    /**
     * Holds the size spinner's text, such as "Original", "Manual" or a WxH value; buildCommand
     * calls equals on it, so the size listener must have run before Convert is pressed.
     */
    private String _resolution = null;
    /**
     * Written only by calcAspectFromRes; if a resolution has no "x" to split on, the value from an
     * earlier call stays in place.
     */
    private String _aspect = null;
    /**
     * Appended verbatim after "-r" in every command, whatever the chosen size.
     */
    private String selectedRate = null;
    private String _bitrate = null;
    /**
     * Read from the manual bitrate box only when the bitrate item is exactly "MANUAL";
     * buildCommand then appends it with a "k" suffix.
     */
    private String _bitrateManual = null;
    private String _audioEnc = null;

    /**
     * Turns a "WxH" string into an aspect label by dividing width by height and matching narrow
     * windows around common ratios. For example, "1280x720" gives 1.7777, which falls in (1.77,
     * 1.78) and yields "16:9". "720x1280" gives 0.5625, which yields "9:16". Non-numeric parts
     * make parseInt throw; the manual path prevents this because its regex admits only digits.
     */
    private void calcAspectFromRes(String _res) {
        if (_res != null) {
            String[] resSplit = _res.split("x");
            if (resSplit != null && resSplit.length > 1) {

                // The float cast on the first operand forces floating-point division; without it
                // 640/480 would be the integer 1 and no window would match.
                float aspectFloat = (float) Integer.parseInt(resSplit[0]) / Integer.parseInt(resSplit[1]);
                Log.d("ffmpeg4android", "aspect float: " + aspectFloat);
                // The windows are checked in order and do not overlap. "640x480" gives 1.3333 and
                // reaches the "4:3" branch; "480x640" gives 0.75 and yields "3:4".
                if (aspectFloat > 1.77 && aspectFloat < 1.78) {
                    _aspect = "16:9";
                } else if (aspectFloat > 0.55 && aspectFloat < 0.57) {
                    _aspect = "9:16";
                } else if (aspectFloat > 0.74 && aspectFloat < 0.76) {
                    _aspect = "3:4";
                } else if (aspectFloat > 1.33 && aspectFloat < 1.34) {
                    _aspect = "4:3";
                } else {
                    Log.i("ffmpeg4android", "Aspect unknown, using calculated");
                    // Any other ratio is passed to ffmpeg as the decimal itself. For example,
                    // "1000x500" gives "2.0" and "500x500" gives "1.0".
                    _aspect = String.valueOf(aspectFloat);
                }
                Log.d("ffmpeg4android", "aspect : " + _aspect);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // _prefs provides the output folder used by onCreate, the Play and Share handlers and
        // buildCommand.
        _prefs = new Prefs();
        _prefs.setContext(this);

        // Prefs.transcodingIsRunning is static, so a job started from any screen blocks this one.
        // The return after finish() is needed because finish() does not stop onCreate, and the
        // findViewById calls below would run on an activity with no content view.
        if (Prefs.transcodingIsRunning == true) {
            Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The layout must be inflated before loadState, which looks up the crop EditTexts by id.
        setContentView(R.layout.crop_wiz);

        //-- loading from saved prefs
        UIStateHelper.loadState(this);

        // Set default output folder path
        TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_crop);
        outputFolderView.setText(_prefs.getOutFolder());

        TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_crop);
        workingFolderView.setText(demoVideoFolder);
        inputFolder = demoVideoFolder;
        // The field starts as the default folder plus the default input name from the string
        // resource. buildCommand works from its own local copy instead of this field.
        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

        selectButton = (Button) findViewById(R.id.select_button_crop);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ffmpeg4android", "==============================Select button is clicked");

                // Chooses between the system picker and the bundled file chooser; both report back
                // under the same PICK_REQUEST_CODE.
                boolean isAndroidPicker = Prefs.isAndroidSelector(CropWiz.this);
                Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
                if (isAndroidPicker) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_PICK);
                    // Asks for any video MIME type, with a file URI for /sdcard as the starting
                    // data.
                    intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "video/*");
                    startActivityForResult(intent, PICK_REQUEST_CODE);
                } else {
                    final Intent chooseFile;
                    chooseFile = new Intent(CropWiz.this, FileChooserActivity.class);
                    // The chooser reopens at the last picked location when one is stored;
                    // otherwise it opens at the current input folder.
                    String pickPath = Prefs.getLastPickPath(CropWiz.this);
                    if (pickPath == null) pickPath = inputFolder;
                    Log.d("ffmpeg4android", "pickPath: " + pickPath);

                    chooseFile.putExtra(
                            "rootpath",
                            (Parcelable) new LocalFile(pickPath));

                    // The (?si) flags make the extension match case-insensitive, so "clip.MP4" and
                    // "clip.mp4" are both listed; the name must end right after the extension.
                    chooseFile.putExtra(
                            "regex_filename_filter",
                            "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$"
                    );
                    startActivityForResult(chooseFile, PICK_REQUEST_CODE);
                }
            }
        });

        Button folderButton = (Button) findViewById(R.id.select_button_output_folder);
        folderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
                final Intent chooseFile;
                chooseFile = new Intent(CropWiz.this, FileChooserActivity.class);
                // The folder chooser always starts at the storage root, not at the current output
                // folder.
                String pickPath = sdcardRootPath;
                Log.d("ffmpeg4android", "pickPath: " + pickPath);

                chooseFile.putExtra(
                        "rootpath",
                        (Parcelable) new LocalFile(pickPath));

                chooseFile.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
                // File and folder picks share one request code, so this static flag is what lets
                // the result handling tell a folder choice from a file choice; it must be set
                // before the activity starts.
                Prefs.isFolderSelection = true; //indicates that we are about to pick a folder
                startActivityForResult(chooseFile, PICK_REQUEST_CODE);
            }
        });

        convertButton = (Button) findViewById(R.id.convert_button_crop);
        convertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // buildCommand returns "-1" after it has already shown its own error dialog. In
                // that case the button is left enabled so the user can correct the form and retry.
                commandStr = buildCommand();
                if (commandStr.equals("-1")) {
                    Log.i("ffmpeg4android", "Not invoking, command illigal");
                    convertButton.setEnabled(true);
                } else {
                    // The button is disabled before the job starts, which blocks a second tap from
                    // launching a parallel transcode.
                    convertButton.setEnabled(false);
                    runTranscodingBase();
                }
            }
        });
        playButton = (Button) findViewById(R.id.play_button_crop);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ffmpeg4android", "Play button is clicked");

                // outputFile is the field that buildCommand sets, so Play opens whatever the last
                // Convert produced; the folder and name are joined with no separator added.
                String outputFileURL = _prefs.getOutFolder() + outputFile;

                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
                // MediaStore DATE_ADDED is in seconds, so milliseconds are divided by 1000. For
                // example, 1,700,000,000,000 ms becomes 1,700,000,000.
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                        System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.Media.DATA, outputFileURL);
                ContentResolver resolver = getContentResolver();
                Uri uri = null;

                // Registering the file gives a content URI for the viewer. A null result falls
                // through to a lookup of an existing row by file path.
                uri = FileUtils.insertToMediaStore(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        content);

                Log.d("ffmpeg4android", "content uri: " + uri);
                if (uri == null) {
                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                    String videoContentUriFromFilePath = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                    if (videoContentUriFromFilePath != null) {
                        uri = Uri.parse(videoContentUriFromFilePath);
                        Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
                    }
                }

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
                if (uri == null || isKitkatOrAbove) {
                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
                    uri = Uri.parse("file://" + outputFileURL);
                    Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
                }
                viewIntent.setDataAndType(uri, "video/mp4");
                startActivity(viewIntent);
            }
        });
        // Play and Share start disabled so neither can act on an outputFile that has not been set
        // yet.
        playButton.setEnabled(false);

        shareButton = (Button) findViewById(R.id.share_button_crop);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ffmpeg4android", "Share button is clicked");

                // Share repeats Play's MediaStore registration and path lookup.
                String outputFileURL = _prefs.getOutFolder() + outputFile;

                Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);

                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                        System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.Media.DATA, outputFileURL);
                ContentResolver resolver = getContentResolver();
                Uri uri = null;

                uri = FileUtils.insertToMediaStore(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        content);

                Log.d("ffmpeg4android", "content uri: " + uri);
                if (uri == null) {
                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                    String videoContentUriFromFilePath = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                    if (videoContentUriFromFilePath != null) {
                        uri = Uri.parse(videoContentUriFromFilePath);
                        Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if (uri == null) {
                    Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
                    uri = Uri.parse("file://" + outputFileURL);
                }
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser lets the user pick the receiving app each time, instead of a stored
                // default handler.
                startActivity(Intent.createChooser(shareIntent, "Share using"));
            }
        });
        shareButton.setEnabled(false);

        // Spinners
        audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
        // Each spinner is filled from a string-array resource, and each listener below copies the
        // selected text into a field that buildCommand reads.
        ArrayAdapter<CharSequence> adapterAudioEnc = ArrayAdapter.createFromResource(
                this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
        adapterAudioEnc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioEncSpinner.setAdapter(adapterAudioEnc);
        audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());

        Spinner sizeSpinner = (Spinner) findViewById(R.id.size_spinner);
        ArrayAdapter<CharSequence> adapterSize = ArrayAdapter.createFromResource(
                this, R.array.size_array_with_manual, android.R.layout.simple_spinner_item);
        adapterSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(adapterSize);
        sizeSpinner.setOnItemSelectedListener(new SizeSelectedListener());

        Spinner rateSpinner = (Spinner) findViewById(R.id.rate_spinner);
        ArrayAdapter<CharSequence> adapterRate = ArrayAdapter.createFromResource(
                this, R.array.rate_array, android.R.layout.simple_spinner_item);
        adapterRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateSpinner.setAdapter(adapterRate);
        rateSpinner.setOnItemSelectedListener(new RateSelectedListener());

        bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_res);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(adapter);
        bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());

        if (inputFolder != null) {
            ((TextView) findViewById(R.id.working_folder_view_crop)).setText(inputFolder); // add the selected folder location
        }

    }

    /**
     * buildCommand compares the stored text exactly against "Re-encode", "Re-encode mp3" and "No
     * Audio"; any other item falls back to copying the audio stream.
     */
    public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            _audioEnc = parent.getItemAtPosition(pos).toString();
            Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }

    }

    public class RateSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            selectedRate = parent.getItemAtPosition(pos).toString();
            Log.d("ffmpeg4android", "selectedRate: " + selectedRate);
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * Only the exact text "Manual" shows the width and height row; any other size hides it again,
     * so stale manual values are not visible.
     */
    public class SizeSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            _resolution = parent.getItemAtPosition(pos).toString();
            Log.d("ffmpeg4android", "_resolution: " + _resolution);
            if (_resolution.equals("Manual") == true) findViewById(R.id.res_manual_row).setVisibility(View.VISIBLE);
            else findViewById(R.id.res_manual_row).setVisibility(View.GONE);

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * Any item starting with "MANUAL" shows the bitrate box and its label; the -b flag in
     * buildCommand is also chosen by prefix.
     */
    public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            _bitrate = parent.getItemAtPosition(pos).toString();
            EditText manualBitrate = (EditText) findViewById(R.id.bitrate_manual_edit_res);
            TextView manualBitrateTV = (TextView) findViewById(R.id.bitrate_manual_view_res);
            Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
            if (_bitrate.startsWith("MANUAL") == true) {
                manualBitrate.setVisibility(View.VISIBLE);
                manualBitrateTV.setVisibility(View.VISIBLE);
            } else {
                manualBitrate.setVisibility(View.GONE);
                manualBitrateTV.setVisibility(View.GONE);
            }

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * Assembles the command left to right and runs its checks in order. The input checks are size,
     * video extension and spaces; then come the manual bitrate and manual resolution; the output
     * checks are same-as-input, extension and spaces. Each failure sets the message, discards any
     * cached dialog 100 so it is rebuilt with the new text, shows it and returns "-1". Callers
     * must therefore test for "-1" before running anything.
     */
    protected String buildCommand() {

        StringBuffer sb = new StringBuffer();
        sb.append("ffmpeg -y -i ");

        // Reads the folder from the view rather than the field, so a folder chosen with the picker
        // is used; the field is updated to match.
        inputFolder = ((TextView) findViewById(R.id.working_folder_view_crop)).getText().toString();
        sb.append(inputFolder);
        EditText fileNameEditView = (EditText) findViewById(R.id.input_file_name_edit_crop);
        sb.append(fileNameEditView.getText().toString());
        sb.append(" -strict experimental");

        // This local variable shadows the inherited inputFilePath field, so the field set in
        // onCreate is left unchanged.
        String inputFilePath = inputFolder + fileNameEditView.getText().toString();
        long fileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        // Any reported size under 100 bytes is treated as a missing file, so a tiny or empty file
        // is rejected here.
        if (fileSize < 100) {
            setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFilePath));
            removeDialog(100);
            showDialog(100);
            return "-1";
        }
        // The size is kept in a static field of Prefs, where other code can read it.
        Prefs.inputFileSize = fileSize;

        // check if file is a video
        boolean isValidVideoExt = FileUtils.isValidVideoExtension(inputFilePath);

        if (isValidVideoExt == false) {
            setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFilePath));
            removeDialog(100);
            showDialog(100);
            return "-1";
        }

        // check if the input file is contains spaces
        boolean isFileHaveSpaces = FileUtils.isFileContainSpaces(inputFilePath);

        if (isFileHaveSpaces == true) {
            setFileErrorMessage(String.format(getString(R.string.input_file_contains_spaces_message), inputFilePath));
            removeDialog(100);
            showDialog(100);
            return "-1";
        }

        // Validates the manual value before any flags are appended. Text that does not parse or is
        // below 5 is rejected: "", "abc" and "4" fail, while "500" later becomes "-b 500k".
        if (_bitrate.equals("MANUAL")) {
            _bitrateManual = ((EditText) findViewById(R.id.bitrate_manual_edit_res)).getText().toString();
            Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
            boolean isBitrateLegal = false;
            try {
                if (Long.parseLong(_bitrateManual) >= 5)
                    isBitrateLegal = true;
            } catch (NumberFormatException NFE) {
                isBitrateLegal = false;
            }
            if (isBitrateLegal == false) {
                setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message), _bitrateManual));
                removeDialog(100);
                showDialog(100);
                return "-1";
            }
        }

        //-s 640x360
        if (_resolution.equals("Original") == false) {
            if (_resolution.equals("Manual")) {
                Log.i("ffmpeg4android", "manual resolution");
                String manualRes = ((EditText) findViewById(R.id.res_x_manual_edit)).getText().toString().trim() + "x"
                        + ((EditText) findViewById(R.id.res_y_manual_edit)).getText().toString().trim();
                // Each side must be 1 to 5 digits with no leading zero. Trimming first lets " 640
                // " pass; "640x360" passes, while "0640x360" and "100000x1" are rejected.
                if (!manualRes.matches("[1-9]\\d{0,4}x[1-9]\\d{0,4}")) {
                    setFileErrorMessage(String.format(getString(R.string.resolution_invalid_message), manualRes));
                    removeDialog(100);
                    showDialog(100);
                    return "-1";
                }
                sb.append(" -s " + manualRes);
                calcAspectFromRes(manualRes);
            } else {
                sb.append(" -s " + _resolution);
                calcAspectFromRes(_resolution);
            }

            //-aspect 16:9
            sb.append(" -aspect " + _aspect);
        } else {
            Log.d("ffmpeg4android", "Original resolution selected");
        }

        //-r 25
        sb.append(" -r " + selectedRate);

        //-ab 48000  -ar 22050
        if (_audioEnc.equals("Re-encode")) {
            // Both re-encode modes force stereo and a 22050 Hz sample rate; "No Audio" drops the
            // stream with -an.
            sb.append(" -ab 48000 -ac 2 -ar 22050");

        } else if (_audioEnc.equals("Re-encode mp3")) {
            sb.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
        } else if (_audioEnc.equals("No Audio")) {
            sb.append(" -an");
        } else {
            sb.append(" -acodec copy");
        }

        // Bitrate presets are matched by prefix, in this order: DEFAULT is 2097k, LOW is 150k and
        // HIGH is 15496k. An item matching none of them adds no -b flag.
        if (_bitrate.startsWith("DEFAULT")) {
            //b 2097k
            sb.append(" -b 2097k");
        } else if (_bitrate.startsWith("LOW")) {
            //b 150k
            sb.append(" -b 150k");
        } else if (_bitrate.startsWith("HIGH")) {
            //b 15496k
            sb.append(" -b 15496k");
        } else if (_bitrate.startsWith("MANUAL")) {
            sb.append(" -b " + _bitrateManual + "k");
        }

        // The video is always re-encoded with mpeg4, because a crop filter cannot be applied while
        // copying the stream.
        sb.append(" -vcodec mpeg4");


        String stringWidth = ((EditText) findViewById(R.id.crop_width_edit)).getText().toString();
        String stringHeight = ((EditText) findViewById(R.id.crop_height_edit)).getText().toString();
        String stringTopLeftX = ((EditText) findViewById(R.id.top_left_x_edit)).getText().toString();
        String stringTopLeftY = ((EditText) findViewById(R.id.top_left_y_edit)).getText().toString();

        // The four crop fields are inserted as typed into ffmpeg's crop=w:h:x:y filter. For
        // example, width 320, height 240 and corner 0,0 give "-vf crop=320:240:0:0".
        sb.append(" -vf crop=" + stringWidth + ":" + stringHeight + ":" + stringTopLeftX + ":" + stringTopLeftY);

        sb.append(" " + _prefs.getOutFolder());
        // Storing the name in outputFile is what Play and Share later use to find the result.
        outputFile = ((EditText) findViewById(R.id.output_file_name_edit_crop)).getText().toString();
        sb.append(outputFile);

        String outputFilePath = _prefs.getOutFolder() + outputFile;
        // check if the input and output file are the same
        if (inputFilePath.equals(outputFilePath) == true) {
            setFileErrorMessage((getString(R.string.output_file_input_file_are_the_same)));
            removeDialog(100);
            showDialog(100);
            return "-1";
        }

        // check if output is a video
        boolean isValidOutVideoExt = FileUtils.isValidVideoExtension(outputFilePath);

        if (isValidOutVideoExt == false) {
            setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), outputFilePath));
            removeDialog(100);
            showDialog(100);
            return "-1";
        }

        // check if the output file contains spaces
        boolean isOutputFileHaveSpaces = FileUtils.isFileContainSpaces(outputFilePath);

        if (isOutputFileHaveSpaces == true) {
            setFileErrorMessage(String.format(getString(R.string.output_file_contains_spaces_message), outputFilePath));
            removeDialog(100);
            showDialog(100);
            return "-1";
        }

        // The output checks run after the command text is complete, so a failing output still
        // makes the method return "-1".
        String commandStr = sb.toString();
        Log.d("ffmpeg4android", "commandStr:" + commandStr);

        return commandStr;
    }

    @Override
    public void setInputFolderAndInputFile(String _inputFolder, String _inputFileName, String _outPutFolder) {

        if (_outPutFolder != null) {
            ((TextView) findViewById(R.id.output_folder_view_crop)).setText(_outPutFolder); // add selected folder location
        }

        if (_inputFolder != null && _inputFileName != null) {
            ((TextView) findViewById(R.id.working_folder_view_crop)).setText(_inputFolder); // add selected folder location
            EditText editFileName = ((EditText) findViewById(R.id.input_file_name_edit_crop));
            editFileName.setText(_inputFileName); // add select file name
            ((EditText) findViewById(R.id.output_file_name_edit_crop)).setText(editFileName.getText().toString().replaceAll("\\.[^.]*$", "") + ".mp4");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item ids 12, 36 and 5 are the values that onOptionsItemSelected switches on.
        menu.add(0, 12, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the action-bar main item and item 5 the same way, by going to MainAct; item 12
        // opens dialog 11, and item 36 opens the preferences screen.
        switch (item.getItemId()) {

            case R.id.menu_actionbar_main:
                Log.d("ffmpeg4android", "ActionBar main selected");
                startAct(MainAct.class);
                return true;
            case 36:
                //preferences
                Intent intent = new Intent(this, Prefs.class);
                startActivity(intent);
                return true;
            case 12:
                showDialog(11);
                return true;
            case 5:
                //main menu
                Log.d("ffmpeg4android", "main wizards selected.");
                startAct(MainAct.class);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void invokePreviewService(String _commandStr) {
        // Only logs a message; nothing is previewed.
        Log.i("ffmpeg4android", "invokePreviewService not implemented");
    }

    protected void invokeService() {

        // Only logs a message. Convert runs the command through runTranscodingBase instead.
        Log.i("ffmpeg4android", "empty invoke");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        Log.d("ffmpeg4android", "onPause()");
        super.onPause();
        // The crop fields are saved on every pause, so the values typed before leaving the screen
        // come back in the next onCreate.
        UIStateHelper.saveState(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the crop rectangle in one preferences file, with each key prefixed by the class
     * name of the first context it sees. baseName and editor are static, so they are set once and
     * reused for every later call in the same process.
     */
    private static class UIStateHelper {

        private static String baseName = null;
        private static SharedPreferences.Editor editor = null;

        public static void saveState(Activity _parentAct) {
            Log.d("ffmpeg4android", "UIStateHelper saveState...");

            saveString("top_left_y_edit", ((EditText) _parentAct.findViewById(R.id.top_left_y_edit)).getText().toString(), _parentAct);
            saveString("top_left_x_edit", ((EditText) _parentAct.findViewById(R.id.top_left_x_edit)).getText().toString(), _parentAct);
            saveString("crop_height_edit", ((EditText) _parentAct.findViewById(R.id.crop_height_edit)).getText().toString(), _parentAct);
            saveString("crop_width_edit", ((EditText) _parentAct.findViewById(R.id.crop_width_edit)).getText().toString(), _parentAct);

            if (editor != null) {
                // commit writes the strings queued by the four saveString calls synchronously.
                editor.commit();
            } else {
                Log.e("ffmpeg4android", "saveState failed, editor is null, can't commit");
            }

        }

        public static void loadState(Activity _parentAct) {
            Log.d("ffmpeg4android", "UIStateHelper loadState...");
            // A null result means nothing has been saved under that key yet, for example on first
            // launch, so the layout's default text is kept.
            String savedValue = getString("top_left_y_edit", _parentAct);
            if (savedValue != null) {
                ((EditText) _parentAct.findViewById(R.id.top_left_y_edit)).setText(savedValue);
            }

            savedValue = getString("top_left_x_edit", _parentAct);
            if (savedValue != null) {
                ((EditText) _parentAct.findViewById(R.id.top_left_x_edit)).setText(savedValue);
            }

            savedValue = getString("crop_height_edit", _parentAct);
            if (savedValue != null)
                ((EditText) _parentAct.findViewById(R.id.crop_height_edit)).setText(savedValue);

            savedValue = getString("crop_width_edit", _parentAct);
            if (savedValue != null)
                ((EditText) _parentAct.findViewById(R.id.crop_width_edit)).setText(savedValue);

        }

        private static SharedPreferences getSharedPreferences(Context ctxt) {
            // The file name is a fixed literal, not the baseName field; entries stay apart only
            // through their key prefix.
            return ctxt.getSharedPreferences("baseName_state", Context.MODE_PRIVATE);
        }

        private static void saveString(String key, String value, Context ctxt) {
            if (baseName == null) {
                // Only the first context's class name is kept; later calls with another activity
                // still use this prefix.
                baseName = ctxt.getClass().getName();
            }
            if (editor == null) {
                // A single editor is created lazily and reused, so values put by saveString stay
                // pending until saveState commits them.
                editor = getSharedPreferences(ctxt).edit();
            }

            // Keys look like "<class name>_crop_width_edit".
            editor.putString(baseName + "_" + key, value);
        }

        private void saveInt(String key, int value, Context ctxt) {

            String baseName = ctxt.getClass().getName();
            getSharedPreferences(ctxt).edit().putInt(baseName + "_" + key, value);
        }

        private static String getString(String key, Context ctxt) {
            if (baseName == null) {
                baseName = ctxt.getClass().getName();
            }
            // A missing key returns null, which loadState treats as "leave the field alone".
            return getSharedPreferences(ctxt).getString(baseName + "_" + key, null);
        }

        private int getInt(String key, Context ctxt) {
            if (baseName == null) {
                baseName = ctxt.getClass().getName();
            }
            // Returns -1 when no value has been stored under the key.
            return getSharedPreferences(ctxt).getInt(baseName + "_" + key, -1);
        }
    }
}
