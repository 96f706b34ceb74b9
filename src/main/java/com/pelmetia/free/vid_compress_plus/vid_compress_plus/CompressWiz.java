/*
 * An activity screen that gathers video compression settings from spinners and text fields, turns
 * them into an ffmpeg argument array and hands that array to the inherited transcoding runner.
 * Each spinner listener stores its selected item text in a string field, and the resolution
 * listener also derives _aspect. buildCommand reads those fields together with the folder and
 * file-name views when the convert button is pressed, and returns null after showing an error
 * dialog if any check fails. The play and share buttons register the output file in the media
 * store and launch view or send intents; both start disabled. On first run, a showcase highlights
 * the select button, and when it hides, a second showcase points at the output-folder menu item.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * The spinner-backed string fields stay null until each spinner's listener fires, and buildCommand
 * calls equals and startsWith on _bitrate, _resolution and _audioEnc without null checks, so it
 * relies on those listeners having run first.
 */
public class CompressWiz extends BaseWizard implements OnShowcaseEventListener  {
	
 	
 	
 	

	/**
	 * Holds the resolution spinner text, either "Original" or a "WIDTHxHEIGHT" string that is
	 * passed to ffmpeg as the -s value.
	 */
	private String _resolution = null;
	private String _fps = null;
	/**
	 * Set only by calcAspectFromRes; it stays null until a resolution containing an "x" has been
	 * selected.
	 */
	private String _aspect = null;
	private String _bitrate = null;
	/**
	 * Read from the manual bitrate edit text only when _bitrate is "MANUAL", then emitted with a
	 * "k" suffix.
	 */
	private String _bitrateManual = null;
	private String _audioEnc = null;
	

	private Spinner resSpinner = null;
	private Spinner fpsSpinner = null;
	private Spinner bitrateSpinner = null;
	private Spinner audioEncSpinner = null;

	private Toolbar toolbar;

	/**
	 * Builds the second showcase and resolves its target lazily, so the menu item is looked up
	 * when the showcase asks for a point rather than when this method runs.
	 */
	private void callShowcase(final Toolbar toolbarView) {
		Log.i("ffmpeg4android", "callShowcase toolbar");
		Target showcaseTarget = new Target() {

			@Override
			public Point getPoint() {
				// The output-folder menu view is searched in the toolbar on each getPoint call, so
				// it must already be inflated by the time the showcase is drawn.
				ViewTarget target = new ViewTarget(toolbarView.findViewById(R.id.menu_open_output_folder));
				if (target == null) {
					return new Point(0, 0);
				}
				// getPoint is called once inside the try only to probe for a failure; if it
				// throws, the highlight falls back to the top-left corner (0,0), and otherwise it
				// is called again for the real point.
				try {
					target.getPoint();
				} catch (Throwable th) {
					Log.e("ffmpeg4android", "Can't get point, returning 0,0");
					return new Point(0, 0);
				}
				return target.getPoint();
			}
		};
		if (showcaseTarget != null ) {
			new ShowcaseView.Builder(this)
			.setTarget(showcaseTarget)
			.setContentTitle(getString(R.string.view_output_files_help_title))
			.setContentText(getString(R.string.view_output_files_help_desc))
			.setStyle(R.style.CustomShowcaseTheme2)
			.setShowcaseDrawer(new CustomShowcaseView(getResources()))
			.hideOnTouchOutside()
			.build();
		} else {
			Log.e("ffmpeg4android", "can't find view for Showcase");
		}
	}


	/**
	 * Maps the selected "WxH" string to an aspect label through narrow ratio windows. For example,
	 * "1280x720" gives 1.777 (16:9), "720x1280" gives 0.5625 (9:16), "480x640" gives 0.75 (3:4)
	 * and "640x480" gives 1.333 (4:3). Any other ratio, such as "1000x1000" at 1.0, falls back to
	 * 16:9. Both parts must parse as integers, and a string without an "x" leaves _aspect
	 * unchanged.
	 */
	private void calcAspectFromRes() {


		if (_resolution != null) {

			String tempResArr[] = _resolution.split("x");

			if (tempResArr != null  && tempResArr.length > 1) {
				int w = Integer.parseInt(tempResArr[0]);
				int h = Integer.parseInt(tempResArr[1]);

				// The cast comes before the division, so 1280/720 yields 1.777 instead of the
				// integer 1.
				float aspectFloat = (float)w/h;
				Log.d("ffmpeg4android", "aspect float: " + aspectFloat);

				if ((aspectFloat > 1.77) && (aspectFloat < (1.78))) {
					_aspect = "16:9";
				} else if ((aspectFloat > (0.55)) && (aspectFloat < (0.57))) {
					_aspect = "9:16";
				} else if ((aspectFloat > (0.74)) && (aspectFloat < (0.76))) {
					_aspect = "3:4";
				} else if ((aspectFloat > (1.33)) && (aspectFloat < (1.34))) {
					_aspect = "4:3";
				} else  {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9"; // default!
				}

				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		}
	}
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// A Prefs instance bound to this activity; its getOutFolder supplies the output folder
		// used by buildCommand, play and share.
		_prefs = new Prefs();
		_prefs.setContext(this);


		// Static flag: if a transcoding is already running, the screen shows a toast and finishes
		// before any layout is set, so nothing else in onCreate runs.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		}


	    setContentView(R.layout.compress_wiz);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		// First-run tutorial: the flag is cleared right after building, so this showcase appears
		// once. Its event listener is this activity, so hiding it reaches onShowcaseViewDidHide
		// and then callShowcase.
		if (Prefs.isShowCase(getApplicationContext())) {
			Target showcaseTarget = new ViewTarget(R.id.select_button_compress, this);

			new ShowcaseView.Builder(this)
					.setTarget(showcaseTarget)
					.setContentTitle(getString(R.string.sc_select_button_title))
					.setStyle(R.style.CustomShowcaseTheme2)
					.setContentText(getString(R.string.sc_select_button_desc))
					.setShowcaseEventListener(this)
					.hideOnTouchOutside()
					.build();

			Prefs.setShowCase(getApplicationContext(), false);
		} else {
			Log.i("ffmpeg4android", "Not first time, not showing showcase");
		}
	  
	    // remove if simple interface is selected
	    if (Prefs.interfaceSimple) {
	    	Log.i("ffmpeg4android", "==Simple Interface Selected==");
	    	// Only the views are hidden here; the matching behaviour lives in buildCommand, whose
	    	// simple branch ignores the resolution, fps and audio fields and emits fixed audio
	    	// options.
	    	findViewById(R.id.res_spinner_comp_text_view).setVisibility(View.GONE);
	    	findViewById(R.id.res_spinner_comp).setVisibility(View.GONE);

	    	findViewById(R.id.fps_spinner_comp_text_view).setVisibility(View.GONE);
	    	findViewById(R.id.fps_spinner_comp).setVisibility(View.GONE);

	    	findViewById(R.id.audio_encoding_spinner_text_view).setVisibility(View.GONE);
	    	findViewById(R.id.audio_encoding_spinner).setVisibility(View.GONE);

	    }


	    // set the output folder
	    ((TextView)findViewById(R.id.output_folder_view_comps)).setText(_prefs.getOutFolder());

	    ((TextView)findViewById(R.id.working_folder_view_reen)).setText(workFolder);
	    // inputFolder starts at demoVideoFolder. The working folder view first shows workFolder
	    // and is then overwritten with inputFolder at the end of onCreate.
	    inputFolder = demoVideoFolder;
	    inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
  
	    
	    selectButton = (Button) findViewById(R.id.select_button_compress);
	    selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 	Log.d("ffmpeg4android", "==============================Select button is clicked");
			 	boolean isAndroidPicker = Prefs.isAndroidSelector(CompressWiz.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker){
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_PICK);
					
					intent.setDataAndType(Uri.fromFile(new File("/sdcard")),"video/*");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} else {
					Intent intent = new Intent(CompressWiz.this, FileChooserActivity.class);
										
					String pickPath = Prefs.getLastPickPath(CompressWiz.this);
					if (pickPath == null) {
						pickPath = inputFolder;
					}
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					// (?si) makes the match case-insensitive and lets "." match line breaks, and $
					// anchors the extension at the end, so "CLIP.MP4" matches but "clip.mp4.txt"
					// does not.
					intent.putExtra("regex_filename_filter" ,"(?si).*\\.(" +
							"mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2" +
							"|flv|avi|asf|mov|rm|swf|vob|mkv|wmv" +
							")$");
					
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}
				
			}
		});
	    
	    Button outputFolderSelectButton = (Button) findViewById(R.id.select_button_output_folder);
	    outputFolderSelectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 	Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
				Intent intent = new Intent(CompressWiz.this, FileChooserActivity.class);
				
				String pickPath = sdcardRootPath;
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
				intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				// Both pickers return under PICK_REQUEST_CODE; this static flag marks the pending
				// pick as a folder choice. The chooser is limited to directories and rooted at
				// sdcardRootPath.
				Prefs.isFolderSelection = true;
				
				startActivityForResult(intent, PICK_REQUEST_CODE);
			}
		});
	    
	   	    

    	
    	// When buildCommand finds a problem, it has already shown dialog 100 and returns null, so
    	// the button stays enabled and nothing runs. Otherwise the button is disabled before the
    	// handoff, so it cannot start another run from here.
    	convertButton = (Button) findViewById(R.id.convert_button_reen);
    	convertButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// build the command
				commandStringArr = buildCommand();
				
				if (commandStringArr == null ) {
					Log.i("ffmpeg4android", "Not invoking, command illigal");
					convertButton.setEnabled(true);
					return;
				}
				

				convertButton.setEnabled(false);
				runTranscodingBase();
				
			}
		});
    	
    	playButton = (Button) findViewById(R.id.play_button_reen);
    	playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 	// outputFile is set by buildCommand, so this path reflects the last convert
			 	// attempt. The path is a plain concatenation, so the folder string must carry its
			 	// trailing separator.
			 	String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "Play button is clicked: " + outputFileURL);
			 	Uri uri = null;
				// The initial capacity of 4 matches the four columns put below. DATE_ADDED is
				// stored in seconds since the epoch, hence the division by 1000.
				ContentValues content = new ContentValues(4);
				content.put(android.provider.MediaStore.Video.VideoColumns.TITLE, outputFile);

				content.put(android.provider.MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				content.put(MediaStore.Video.Media.DATA, outputFileURL);
				ContentResolver resolver = CompressWiz.this.getContentResolver();
				// Inserts a media store row for the output file. If the insert yields null, the
				// next block looks up an existing content uri by file path.
				uri = FileUtils.insertToMediaStore(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
				Log.d("ffmpeg4android", "content uri: " + uri);

				// 4.3 fix begin:
				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					// trying to find the missing content URI
					String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					if (contentUriStr != null) {
						uri = Uri.parse(contentUriStr);
						Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
					}
				}


				Intent intent = new Intent(Intent.ACTION_VIEW);
				boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
				if ((uri == null) || isKitkatOrAbove ) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
					outputFileURL = "file://" + outputFileURL;
					uri = Uri.parse(outputFileURL);
					Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
				}
				// 4.3 fix end!

				intent.setDataAndType(uri, "video/mp4");

				startActivity(intent);
			 	
				
			}
		});
    	playButton.setEnabled(false);
    	
    	shareButton = (Button) findViewById(R.id.share_button_comp);
    	shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Share button is clicked");
				
				Uri uri = null;
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL );
				ContentValues content = new ContentValues(4);
	            content.put(android.provider.MediaStore.Video.VideoColumns.TITLE, outputFile);
	            
	            content.put(android.provider.MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
	            content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	            content.put(MediaStore.Video.Media.DATA, outputFileURL);
	            ContentResolver resolver = CompressWiz.this.getContentResolver();
	            uri = FileUtils.insertToMediaStore(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
				Log.d("ffmpeg4android", "content uri: " + uri);

				// 4.3 fix begin:
				if (uri == null) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
					// trying to find the missing content URI
					String contentUriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					if (contentUriStr != null) {
						uri = Uri.parse(contentUriStr);
						Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
					}
				}
	            // 4.3 fix end!

				Intent share = new Intent(Intent.ACTION_SEND);
				
				// mass fix ...
				if (uri == null) {
					Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
					uri = Uri.parse("file://" + outputFileURL);
				}
				share.setType("video/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);
			    startActivity(Intent.createChooser(share, "Share using"));
				
			}
		});
    	shareButton.setEnabled(false);
    	
    	// Each spinner adapter is filled from a string array resource, and its listener stores the
    	// item text verbatim. buildCommand compares that text literally against "Re-encode",
    	// "Re-encode mp3", "No Audio", "Original" and "MANUAL", and by prefix against "LOW",
    	// "MEDIUM" and "HIGH", so the resource strings must keep those exact forms.
    	audioEncSpinner = (Spinner)findViewById(R.id.audio_encoding_spinner);
    	ArrayAdapter<CharSequence> audioEncAdapter = ArrayAdapter.createFromResource(
    	    this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
    	audioEncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	audioEncSpinner.setAdapter(audioEncAdapter);
    	audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
  	    
    	resSpinner = (Spinner)findViewById(R.id.res_spinner_comp);
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    	    this, R.array.size_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	    resSpinner.setAdapter(adapter);
 	    resSpinner.setOnItemSelectedListener(new ResSpinListener());
  
    	fpsSpinner = (Spinner)findViewById(R.id.fps_spinner_comp);
    	ArrayAdapter<CharSequence> fpsAdapter = ArrayAdapter.createFromResource(
    	    this, R.array.rate_array, android.R.layout.simple_spinner_item);
    	fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	fpsSpinner.setAdapter(fpsAdapter);
    	fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
    	
    	
    	bitrateSpinner = (Spinner)findViewById(R.id.bitrate_spinner_comp);
    	ArrayAdapter<CharSequence> bitrateAdapter = ArrayAdapter.createFromResource(
    	    this, R.array.compress_bitrate_array, android.R.layout.simple_spinner_item);
    	bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	bitrateSpinner.setAdapter(bitrateAdapter);
    	bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());


    	// Replaces the workFolder text shown earlier, so the working folder view ends up showing
    	// inputFolder whenever it is non-null.
    	if (inputFolder != null) {
    		((TextView)findViewById(R.id.working_folder_view_reen)).setText(inputFolder);
    	}
    	
	    
	}
	
	/*********************************
	 * Create the ffmpeg command in
	 * word array.
	 */
	protected String[] buildCommand() {

		// commandIndex always equals the list size, so each add(index, ...) appends. In simple
		// mode with a MEDIUM bitrate, the result is: ffmpeg -y -i /in/a.avi -strict experimental
		// -ab 48000 -ac 2 -ar 22050 -b 2097k -vcodec mpeg4 /out/a.mp4, with the output path always
		// last.
		ArrayList<String> commandList = new ArrayList<String>();
		
		int commandIndex = 0;
		
		
		commandList.add(commandIndex++,"ffmpeg");
		// -y lets ffmpeg overwrite an existing output file instead of waiting for a confirmation
		// prompt.
		commandList.add(commandIndex++,"-y");
		
		commandList.add(commandIndex++,"-i");
		
		// inputFolder is re-read from the view, so a folder shown there after a pick takes effect.
		// The input path is the folder text joined directly with the file-name text.
		inputFolder = ((TextView)findViewById(R.id.working_folder_view_reen)).getText().toString();
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		commandList.add(commandIndex++,inputFolder + inputFileNameEdit.getText().toString());
		commandList.add(commandIndex++,"-strict");
		commandList.add(commandIndex++,"experimental");
		
		// check if input file exist
		String inputFileFullPath = inputFolder + inputFileNameEdit.getText().toString();
		// A file under 100 bytes is rejected just like a missing one. Calling removeDialog before
		// showDialog makes the managed dialog rebuild with the new message instead of reusing the
		// cached one.
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFileFullPath);
		if (inputFileSize < 100) {
			setFileErrorMessage(String.format(getString(R.string.input_file_not_found_message), inputFileFullPath));
			removeDialog(100);
			showDialog(100);
			return null;
		} else {
			Prefs.inputFileSize = inputFileSize;
		}
		boolean isVideo = FileUtils.isValidVideoExtension(inputFileFullPath);
		if (!isVideo) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), inputFileFullPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}




		// check bitrate
		boolean isValidBitrate = true;
		// The manual value must parse as a long of at least 5. "4", "abc" and "" all show the
		// error dialog, while "800" is accepted and later becomes "-b 800k".
		if (_bitrate.equals("MANUAL")) {
			_bitrateManual = ((EditText)findViewById(R.id.bitrate_manual_edit)).getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
			try {
				long longManualRate = Long.parseLong(_bitrateManual);
				if (longManualRate < 5) {
					isValidBitrate = false;
				}
			} catch(NumberFormatException nfe) {
				isValidBitrate = false;
			}

			if (!isValidBitrate) {
				setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message), _bitrateManual));
				removeDialog(100);
				showDialog(100);
				return null;
			}


		}

      	
      	// In advanced mode, -s and -aspect are added only for a non-Original resolution, while -r
      	// is always added with the fps text.
      	if (!Prefs.interfaceSimple) {
      		
      		Log.i("ffmpeg4android", "==== setting complex interface command=====");
      		// resolution string
	      	if (!_resolution.equals("Original")) {
	        	commandList.add(commandIndex++,"-s");
	        	commandList.add(commandIndex++,_resolution);
	        	commandList.add(commandIndex++,"-aspect");
	        	commandList.add(commandIndex++,_aspect);
	      		
	      	} else {
	      		Log.d("ffmpeg4android", "Original resolution selected");
	      	}
	        	
			
	        // fps string
	        commandList.add(commandIndex++,"-r");
	        commandList.add(commandIndex++,_fps);
	        
	        // audio encoding
	        if (_audioEnc.equals("Re-encode")) {
	        	// Re-encodes audio at 48000 bit/s, in 2 channels, at 22050 Hz; the mp3 case below
	        	// sets the same channels and rate but uses libmp3lame at 64k.
	        	commandList.add(commandIndex++, "-ab");
	        	commandList.add(commandIndex++, "48000");
	        	commandList.add(commandIndex++, "-ac");
	        	commandList.add(commandIndex++, "2");
	        	commandList.add(commandIndex++, "-ar");
	        	commandList.add(commandIndex++, "22050");
	        } else if (_audioEnc.equals("Re-encode mp3")) {
		        	commandList.add(commandIndex++, "-acodec");
		        	commandList.add(commandIndex++, "libmp3lame");
		        	commandList.add(commandIndex++, "-ab");
		        	commandList.add(commandIndex++, "64k");
		        	commandList.add(commandIndex++, "-ac");
		        	commandList.add(commandIndex++, "2");
		        	commandList.add(commandIndex++, "-ar");
		        	commandList.add(commandIndex++, "22050");

	        } else if (_audioEnc.equals("No Audio")) {
	        	commandList.add(commandIndex++, "-an");

	        } else {
	        	// Any other audio choice copies the source audio stream unchanged.
	        	commandList.add(commandIndex++, "-acodec");
	            commandList.add(commandIndex++,"copy");
	        }
	        
      	} else {
			// the interface is simple, using fixed values
	    	commandList.add(commandIndex++, "-ab");
	    	commandList.add(commandIndex++, "48000");
	    	commandList.add(commandIndex++, "-ac");
	    	commandList.add(commandIndex++, "2");
	    	commandList.add(commandIndex++, "-ar");
	    	commandList.add(commandIndex++, "22050");
      		
      	}
      
		// Labels are matched by prefix, so text may follow the keyword. A label matching none of
		// the four prefixes adds no -b option at all.
		if (_bitrate.startsWith("MEDIUM")) {
			commandList.add(commandIndex++, "-b");
			commandList.add(commandIndex++, "2097k");
		} else if (_bitrate.startsWith("LOW")) {
			commandList.add(commandIndex++, "-b");
			commandList.add(commandIndex++, "15496k");
		} else if (_bitrate.startsWith("HIGH")) {
			commandList.add(commandIndex++, "-b");
			commandList.add(commandIndex++, "150k");
		} else if (_bitrate.startsWith("MANUAL")) {
			commandList.add(commandIndex++, "-b");
			commandList.add(commandIndex++, _bitrateManual + "k");
		}



	    // Video is re-encoded with the mpeg4 codec in both interface modes.
	    commandList.add(commandIndex++, "-vcodec");
	    commandList.add(commandIndex++,"mpeg4");
   
        
	    EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
	    // Stored in a field because the play and share buttons later build their paths from it.
	    outputFile = outputFileNameEdit.getText().toString();
	    
	    String outputFullPath = _prefs.getOutFolder() + outputFile;
	    commandList.add(commandIndex++, outputFullPath );

		// check that input and output files are not the same
		if (inputFileFullPath.equals(outputFullPath)) {
			setFileErrorMessage(getString(R.string.output_file_input_file_are_the_same));
			removeDialog(100);
			showDialog(100);
			return null;
		}



		// check the validity of output file
		isVideo = FileUtils.isValidVideoExtension(outputFullPath);
		if (!isVideo) {
			setFileErrorMessage(String.format(getString(R.string.file_video_ext_error_message), outputFullPath));
			removeDialog(100);
			showDialog(100);
			return null;
		}

        
		return commandList.toArray(new String[commandList.size()]);
	}

	/**************************************
	 * Overriding the method
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolderP, String inputFileP, String outputFolderP) {
		// A null argument leaves its view unchanged. A non-null output folder is also saved
		// through Prefs.setOutputFolderPath.
		if (outputFolderP != null) {
			((TextView)findViewById(R.id.output_folder_view_comps)).setText(outputFolderP);
			Prefs.setOutputFolderPath(outputFolderP, getApplicationContext());
		}
		
		if (inputFolderP != null) {
			((TextView)findViewById(R.id.working_folder_view_reen)).setText(inputFolderP);
		}
		
		
		if (inputFileP != null) {
			((EditText)findViewById(R.id.input_file_name_edit_reen)).setText(inputFileP);
		}

		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
		
		// set the output file name
		String inputFileNoSuffix = inputFileNameEdit.getText().toString().replaceAll("\\.[^.]*$", "");
		Log.d("ffmpeg4android", "setting output file name: " + inputFileNoSuffix);
		outputFileNameEdit.setText( inputFileNoSuffix + ".mp4" );
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item ids 26, 36, 38 and 5 must match the cases in onOptionsItemSelected.
		menu.add(0, 26, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);


		menu.add(4, 38, 4, R.string.toggle_adv_sim).setIcon(android.R.drawable.ic_menu_view);

		menu.add(5, 5, 5, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i("ffmpeg4android", "Compress onOptionsItemSelected: " + item.getItemId());
		switch (item.getItemId()) {
		case 5: {
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
		}
		case 38: {
			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
	    	// Flips the static mode flag and starts a new instance of this screen, whose onCreate
	    	// reads the flag to decide which controls to hide; this instance is not finished.
	    	if (Prefs.interfaceSimple) {
	    		Prefs.interfaceSimple = false;
	    	} else {
	    		Prefs.interfaceSimple = true;
	    	}
	    	startAct(CompressWiz.class);
			break;
		}
		case 26: {
			showDialog(25);
			break;
		}
		case 36: {
			startActivity(new Intent(CompressWiz.this, Prefs.class));
			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    // ****************************
    // Listeners Classes
    // ****************************
	/**************************************
	 * Audio Encoding selection Listener
	 */
    public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {

    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int pos,
    			long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
    	}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}


    
	/**************************************
	 * Resolution selection Listener
	 */
    public class ResSpinListener implements AdapterView.OnItemSelectedListener {

    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int pos,
    			long id) {
			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedRes: " + _resolution);
			
			// Recomputes the aspect on every resolution change, so the -aspect value stays paired
			// with the -s value.
			calcAspectFromRes();
    	}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
    
	/**************************************
	 * FPS selection Listener
	 */
    public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {

    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int pos,
    			long id) {
			_fps = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedFPS: " + _fps);
    	}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
    
	/**************************************
	 * Bit Rate selection Listener
	 */
    public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int pos,
    			long id) {
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
			TextView bitrateText = (TextView)findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			// The manual bitrate field and its label are shown only for MANUAL, the only case in
			// which buildCommand reads that field.
			if (_bitrate.startsWith("MANUAL")) {
				bitrateEdit.setVisibility(View.VISIBLE);
				bitrateText.setVisibility(View.VISIBLE);
			} else {
				bitrateEdit.setVisibility(View.GONE);
				bitrateText.setVisibility(View.GONE);
			}
    	}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public void invokeService() {
		Log.i("ffmpeg4android", "invokeService() empty method");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set on every resume, before showInterAdIfNeeded is called.
		isCompress = true;
		showInterAdIfNeeded();

	}


	@Override
	protected void startAct(Class cls) {

		// A plain intent with no flags, so the started screen is pushed on top of this one.
		Intent intent = new Intent(CompressWiz.this, cls);

		Log.d("ffmpeg4android", "Starting act:" + cls);
		startActivity(intent);

	}

	public void invokePreviewService(String fileUrl){
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
		Log.i("ffmpeg4android", "==onShowcaseViewHide==");
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
		Log.i("ffmpeg4android", "==onShowcaseViewDidHide==");
		// Chains the second showcase. Only the first showcase registered this listener, so hiding
		// the second one does not chain again.
		callShowcase(toolbar);
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
		Log.i("ffmpeg4android", "==onShowcaseViewShow==");
	}

	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
		Log.i("ffmpeg4android", "==onShowcaseViewTouchBlocked==");
	}


	/**
	 * Draws a rectangular highlight. erase fills the buffer with custom_showcase_bg, drawShowcase
	 * paints a width-by-height rectangle centred on (x,y) with the MULTIPLY transfer mode, and
	 * drawToCanvas copies the buffer to the screen at 0,0. scaleMultiplier does not change the
	 * rectangle's size.
	 */
	private static class CustomShowcaseView implements ShowcaseDrawer {

		private final float width;
		private final float height;

		private final Paint eraserPaint;
		private final Paint basicPaint;
		private final RectF renderRect;

		private final int eraseColour;

		public CustomShowcaseView(Resources resources) {
			width = resources.getDimension(R.dimen.custom_showcase_width);
			height = resources.getDimension(R.dimen.custom_showcase_height);

			PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
			eraserPaint = new Paint();
			// 0xFFFFFF has a zero alpha byte, and the alpha is then set to 0 explicitly. Any later
			// setShowcaseColour call replaces the whole colour, alpha included.
			eraserPaint.setColor(0xFFFFFF);
			eraserPaint.setAlpha(0);
			eraserPaint.setXfermode(xfer);
			eraserPaint.setAntiAlias(true);
			eraseColour = resources.getColor(R.color.custom_showcase_bg);
			basicPaint = new Paint();
			renderRect = new RectF();
		}

		@Override
		public void setShowcaseColour(int color) {
			eraserPaint.setColor(color);
		}

		@Override
		public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
			Canvas bufferCanvas = new Canvas(buffer);
			// For a width of 200 and x = 500, left is 400 and right is 600; top and bottom are
			// computed from height and y the same way.
			renderRect.left = x - width / 2;
			renderRect.right = x + width / 2;
			renderRect.top = y - height / 2;
			renderRect.bottom = y + height / 2;
			bufferCanvas.drawRect(renderRect, eraserPaint);

		}

		@Override
		public int getShowcaseWidth() {
			return (int) width;
		}

		@Override
		public int getShowcaseHeight() {
			return (int) height;
		}

		@Override
		public float getBlockedRadius() {
			// A fixed 100, independent of the rectangle's dimensions.
			return 100;
		}

		@Override
		public void setBackgroundColour(int backgroundColor) {

		}

		@Override
		public void erase(Bitmap bitmapBuffer) {
			bitmapBuffer.eraseColor(eraseColour);
		}

		@Override
		public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
			canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
		}
	}
}
