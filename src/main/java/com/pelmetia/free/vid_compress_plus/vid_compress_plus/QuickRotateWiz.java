/*
 * Lets the user pick a video, copies it beside the original under a "_rotated" name, and rotates
 * the copy by rewriting the display matrix in its first track header instead of re-encoding
 * frames. A pick comes back through onActivityResult to one of two handlers, chosen by the picker
 * preference. Each handler checks with isSupportsQrot that the file has a track header, starts the
 * background copy and fills the folder and name fields. The convert button then runs
 * QuickRotateBackground on outputFilePath with the angle chosen in the spinner. Its result enables
 * or disables the play and share buttons, which hand the output to other apps through a MediaStore
 * content uri or a file uri.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;
import com.netcompss.utils.CopyFileBackground;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;

public class QuickRotateWiz extends Base {
	
	private Button selectButton = null;
	private Button convertButton = null;
	private Button playButton = null;
	private Button shareButton = null;
	/**
	 * Static, so the chosen output path outlives this activity instance within the process; it is
	 * the path that the rotation, play and share all use.
	 */
	private static String outputFilePath = null;
	private String workingFolder = null;
    private String outputFile = null;
    private String inputFilePath = null;
    /**
     * Both picker kinds use this same code, so onActivityResult tells them apart by reading the
     * picker preference again rather than by request code.
     */
    private int PICK_REQUEST_CODE = 0;
    
    private Prefs _prefs = null;
    
	/**
	 * Text of the spinner entry last selected; rotate recognizes only "0", "90", "180" and "270".
	 */
	private String selectedRot = null;
	/**
	 * Holds the last pick's isSupportsQrot result; invokeService will not rotate while it is false
	 * unless the output is the default demo path.
	 */
	private boolean supportsQrot = false;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _prefs = new Prefs();
        _prefs.setContext(getApplicationContext());
        
        setContentView(R.layout.quick_rotate_wiz);
        // use the toolbar as the action bar
        Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbarTop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // update the default folders
		TextView working_folderText = (TextView)findViewById(R.id.working_folder_view);
		working_folderText.setText(demoVideoFolder);
		workingFolder = demoVideoFolder;
        inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
        
		EditText output_file_name_edit = (EditText)findViewById(R.id.output_file_name_edit);
		output_file_name_edit.setText(getResources().getString(R.string.input_file_name_edit));

		// Keeps a path left by an earlier instance, since the field is static; otherwise it uses
		// the default folder plus the default file name.
		if(outputFilePath == null) {
			outputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
		}
		
		selectButton = (Button)findViewById(R.id.select_button);
		selectButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				Log.d("ffmpeg4android","==============================Select button is clicked");
				
		        // The preference chooses between the system picker and the bundled file chooser;
		        // both report back to onActivityResult with PICK_REQUEST_CODE.
		        boolean isAndroidPicker = Prefs.isAndroidSelector(QuickRotateWiz.this);
		        Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
		        
		        if (isAndroidPicker) {
			        Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_PICK);
			        Uri uri = Uri.fromFile(new File( "/sdcard"));
			        intent.setDataAndType(uri, "video/*");
			        startActivityForResult(intent, PICK_REQUEST_CODE); 
		        }
		        else { // internal picker
					Intent intent = new Intent(QuickRotateWiz.this, FileChooserActivity.class);
					
					// Starts browsing in the folder of the last internal pick, which
					// handleInternalPicker saves, or in the working folder the first time.
					String pickPath = Prefs.getLastPickPath(QuickRotateWiz.this);
					if (pickPath == null) {
						pickPath = workingFolder;
					}
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable)new LocalFile(pickPath));
			        
					// The (?si) flags make the match case-insensitive, so CLIP.MP4 passes; the
					// name must end with one of the listed extensions.
					String REGEX_FILENAME_FILTER_VIDEO_FILES = "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
					intent.putExtra("regex_filename_filter",  
							REGEX_FILENAME_FILTER_VIDEO_FILES);
					startActivityForResult(intent, PICK_REQUEST_CODE);
		        }
			}});
        			
		convertButton = (Button)findViewById(R.id.convert_button_reen);
		convertButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				invokeService();
			}});
		playButton = (Button)findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Registers the output in MediaStore to get a content uri for the viewer; if the
				// insert yields null, it looks up an existing entry for the same path.
				String videoPath = outputFilePath;
				Log.d("ffmpeg4android", "Play button is clicked, playing: " + videoPath);
				ContentValues content = new ContentValues(4);
		        content.put(Video.VideoColumns.TITLE, outputFile);
		        content.put(Video.VideoColumns.DATE_ADDED,
		                System.currentTimeMillis() / 1000);
		        content.put(Video.Media.MIME_TYPE, "video/mp4");
		        content.put(MediaStore.Images.ImageColumns.DATA, 
		        		videoPath);
		        ContentResolver resolver = getContentResolver();
		        Uri videoUri = FileUtils.insertToMediaStore(resolver, Video.Media.EXTERNAL_CONTENT_URI, content);
		        Log.d("ffmpeg4android", "content uri: " + videoUri);
		        if (videoUri == null) {
		        	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
		        	String uriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), videoPath);
		        	if (uriStr != null) {
						videoUri = Uri.parse(uriStr);
						Log.d("ffmpeg4android", "content uri(after fix 1): " + videoUri);
		        	}
		        }

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				
				// On KitKat or newer, or when no content uri was found, a plain file uri replaces
				// it.
				boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
				if (videoUri == null || isKitkatOrAbove) {
					Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
					videoUri = Uri.parse("file://" + videoPath);
					Log.d("ffmpeg4android", "content uri(after fix 2): " + videoUri);
				}
				intent.setDataAndType(videoUri, "video/mp4");
				startActivity(intent);
		        
			}});
		// Play and share stay disabled until a rotation has finished at least once in this
		// process, as tracked by the static flag in Base that onPostExecute sets.
		if (!Base.isQrotAfterTranscoding) {
			playButton.setEnabled(false);
		}
		
		shareButton = (Button)findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String videoPath = outputFilePath;
				Log.d("ffmpeg4android", "Share button is clicked, sharing: " + videoPath);
				ContentValues content = new ContentValues(4);
		        content.put(Video.VideoColumns.TITLE, outputFile);
		        content.put(Video.VideoColumns.DATE_ADDED,
		                System.currentTimeMillis() / 1000);
		        content.put(Video.Media.MIME_TYPE, "video/mp4");
		        content.put(MediaStore.Images.ImageColumns.DATA, 
		        		videoPath);
		        ContentResolver resolver = getContentResolver();
		        Uri videoUri = FileUtils.insertToMediaStore(resolver, Video.Media.EXTERNAL_CONTENT_URI, content);
		        Log.d("ffmpeg4android", "content uri: " + videoUri);
		        if (videoUri == null) {
		        	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
		        	String uriStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), videoPath);
		        	if (uriStr != null) {
						videoUri = Uri.parse(uriStr);
						Log.d("ffmpeg4android", "content uri(after fix 1): " + videoUri);
		        	}
		        }

		        // Unlike play, share keeps the content uri on every version and falls back to a
		        // file uri only when both MediaStore attempts returned null.
		        Intent sendIt = new Intent(android.content.Intent.ACTION_SEND);
		    	if (videoUri == null) {
		    		// 4.3 bug - fall back to a file uri
		    		Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
		    		videoUri = Uri.parse("file://" + videoPath);
		    	}
		        sendIt.setType("video/*");
		        sendIt.putExtra(android.content.Intent.EXTRA_STREAM, videoUri); 
		        startActivity(Intent.createChooser(sendIt, "Share using")); 
			}});
		if (!Base.isQrotAfterTranscoding) {
			shareButton.setEnabled(false);
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.rot_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.qrot_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// The listener copies the chosen entry's text into selectedRot, which invokeService passes
		// on as the angle.
		spinner.setOnItemSelectedListener(new RotSelectedListener());

    }
    
    /**
     * Handles a result from the system picker, which returns a MediaStore content uri that is
     * resolved to a file path before use.
     */
    private void handleAndroidPicker(int requestCode, int resultCode,
			Intent intent) {
		
		if (requestCode == PICK_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = intent.getData();
				intent.getType();
			    Log.d("ffmpeg4android", "Android Picker completed: " + uri);
			    
			    // content://media/external/video/media/935
				// Check if the MediaStore uri was given
				if (uri !=null && (uri.toString().toLowerCase().startsWith("content://"))) {
					String path = getRealPathFromURI(uri);
					if (path != null) {
						Log.i("ffmpeg4android", "media path: " + path.toString());
						
						// finds the outputFilePath
						outputFilePath = FileUtils.getNewPathNameAddedBeforeLastDot(path, "_rotated");
						
						// An unsupported file stops here, before the copy and the field updates,
						// and supportsQrot stays false so the convert button does not rotate.
						supportsQrot = isSupportsQrot(path);
						if (!supportsQrot) {
							return;
						}
						// start background task of file copy
						CopyFileBackground cfb = new CopyFileBackground(QuickRotateWiz.this);
						// Copies the original to outputFilePath in the background; the rotation
						// later rewrites this copy, leaving the picked file untouched.
						cfb.execute(path, outputFilePath, "fileCopy");
						
						//update the working folder with detected input folder
						workingFolder = FileUtils.getInputFolderFromFilePath(path);
						Log.d("ffmpeg4android", "workingFolder from pick: " + workingFolder);
						Log.d("ffmpeg4android", "orig path from pick: " + path);
						Log.d("ffmpeg4android", "output path: " + outputFilePath);
			    		
			    		String inputFileName = FileUtils.getFileNameFromFilePath(path);
			    		String outputFileName = FileUtils.getFileNameFromFilePath(outputFilePath);
			    		// Shows the folder and both names and records the output name that play
			    		// and share use as the MediaStore title.
			    		setWorkingFolderInputAndOutput(workingFolder, inputFileName, outputFileName);

					}
					else {
						Toast.makeText(this, "Failed to locate file, make sure The file exists locally", Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Log.i("ffmpeg4android", "Back from pick with cancel status");
			}
		}
	}
    
/**
 * Handles a result from the bundled chooser, which returns a serializable list of File objects
 * under the "results" extra.
 */
private void handleInternalPicker(int requestCode, int resultCode,Intent intent) {
		
		if (requestCode == PICK_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				List<File> files = (List<File>) intent.getSerializableExtra("results");
			    String path = null;
				// Only the last file of the list is kept; an empty list leaves path null, and then
				// nothing else happens.
				for (File file: files) {
			    	path = file.getAbsolutePath();
			    }
			    Log.d("ffmpeg4android", "Internal Picker completed: " + path);
			    
			    if (path != null) {
			    	String pickPath = FileUtils.getInputFolderFromFilePath(path);
					Log.d("ffmpeg4android", "setting pickPath to prefs: " + pickPath);
			    	// The folder is saved before the support check, so the next browse starts here
			    	// even if this file is rejected.
			    	Prefs.setLastPickPath(QuickRotateWiz.this, pickPath);
			    
					supportsQrot = isSupportsQrot(path);
					if (!supportsQrot) {
						return;
					}
					
					// finds the outputFilePath
					outputFilePath = FileUtils.getNewPathNameAddedBeforeLastDot(path, "_rotated");
					// start background task of file copy
					CopyFileBackground cfb = new CopyFileBackground(QuickRotateWiz.this);
					cfb.execute(path, outputFilePath, "fileCopy");
					
					//update the working folder with detected input folder
					workingFolder = FileUtils.getInputFolderFromFilePath(path);
					Log.d("ffmpeg4android", "workingFolder from pick: " + workingFolder);
					Log.d("ffmpeg4android", "orig path from pick: " + path);
					Log.d("ffmpeg4android", "output path: " + outputFilePath);
					String inputFileName = FileUtils.getFileNameFromFilePath(path);
			    	String outputFileName = FileUtils.getFileNameFromFilePath(outputFilePath);
			    	setWorkingFolderInputAndOutput(workingFolder, inputFileName, outputFileName);
			    }
			} else {
				Log.i("ffmpeg4android", "Back from pick with cancel status");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 135) { // output folder browse, handled by Base
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
        boolean isAndroidPicker = Prefs.isAndroidSelector(this);
        Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
        
		if (isAndroidPicker) {
			handleAndroidPicker(requestCode, resultCode, data);
		}
		else {
			handleInternalPicker(requestCode, resultCode, data);
		}
		Log.d("ffmpeg4android", "onActivityResult setIntent");
		
		// Replaces the activity's intent with the returned data, so later getIntent calls see the
		// pick result.
		setIntent(data);
    }
    
    public void setWorkingFolderInputAndOutput(String folder, String inputFileName, String outputFileName) {
		TextView working_folderText = (TextView)findViewById(R.id.working_folder_view);
		working_folderText.setText(folder);
		
		EditText input_file_name_edit = (EditText)findViewById(R.id.input_file_name_edit);
		input_file_name_edit.setText(inputFileName);
		
		EditText output_file_name_edit = (EditText)findViewById(R.id.output_file_name_edit);
		output_file_name_edit.setText(outputFileName);
		// Read back from the field so that outputFile matches what the field shows.
		outputFile = output_file_name_edit.getText().toString();
	}
    
    /**
     * Asks the content resolver for the DATA column of the uri and returns that column from the
     * first row; managedQuery ties the cursor's lifecycle to the activity.
     */
    private String getRealPathFromURI(Uri contentUri) {
    	Cursor cursor = this.managedQuery(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	cursor.moveToFirst();
    	return cursor.getString(column_index);
    	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	      super.onCreateOptionsMenu(menu);
	      
	      getMenuInflater().inflate(R.menu.main_actionbar, menu );
	      // Ids 28, 36 and 5 added here are the ones onOptionsItemSelected switches on, next to
	      // the inflated action bar item.
	      menu.add(0, 28, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
	      menu.add(4, 36, 4, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
	      menu.add(5, 5,  5, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
	      
	      return true;
	      }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("ffmpeg4android", "QuitRotateWiz onOptionsItemSelected: " + item.getItemId());
		
		// Handled items return true; any other id goes to the superclass.
		switch (item.getItemId()) {
		case 5: {
			Log.d("ffmpeg4android", "main wizards selected.");
			startActivity(new Intent(this, MainAct.class));
			break;
		}
		case 4: showDialog(0); break;
		case 28: showDialog(27); break; // trick to call help
		case R.id.menu_actionbar_main:
			Log.d("ffmpeg4android", "ActionBar main selected");
			startAct(MainAct.class);
			break;
		case 36: startActivity(new Intent(this, Prefs.class)); break;
			
		default: return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
    
    /**
     * Runs the rotation only when the last pick passed isSupportsQrot, or when outputFilePath
     * still points at the default demo video, which skips that check.
     */
    public void invokeService() {
    	Log.i("ffmpeg4android", "invokeService called");
    	boolean calledFromDefaultVideo = false;
    	if (outputFilePath.contains("vk2/in.mp4")) {
    		calledFromDefaultVideo = true;
    	}
		
		if (!supportsQrot && !calledFromDefaultVideo) {
			Log.i("ffmpeg4android", "not calling QuickRotateBackground, file not supported.");
		}
		else {
		// Passes the output copy and the spinner text, in the order that doInBackground reads them
		// as params[0] and params[1].
		new QuickRotateBackground(this).execute(outputFilePath, selectedRot);
		}
    }
    
	public class RotSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			
			selectedRot = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedRot updated: " + selectedRot);
			
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}

	}
    
	/**
	 * Applies the rotation off the UI thread while holding a partial wake lock and showing a
	 * progress dialog; the Integer result is 0 for success and 1 for failure.
	 */
	public class QuickRotateBackground extends AsyncTask<String, Integer, Integer>  {

		Base _act = null;
		ProgressDialog progressDialog = null;
		WakeLock _wakeLock = null;
		public QuickRotateBackground(Base act) {
			_act = act;
		}
		
		@Override
		protected void onPreExecute() {
			
			PowerManager pm = (PowerManager)_act.getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running if the screen turns off during a long
	        // rewrite; onPostExecute or onCancelled releases it.
	        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
			Log.d("ffmpeg4android", "Acquire wake lock");
	        _wakeLock.acquire();
	        
			progressDialog = new ProgressDialog(_act);
			progressDialog.setMessage("Working...\nDepends on your file size, this can take up-to few mins. ");
			progressDialog.show();
			
			
		}
		 @Override
		protected Integer doInBackground(String...params) {
			 Log.d("ffmpeg4android", "QuickRotateBackground doInBackground started");
			 String inPath = params[0];
			 String angle = params[1];
			 // Maps the boolean to the 0/1 code that onPostExecute tests.
			 return rotate(inPath, angle) ? 0 : 1;
		 }
		
		@Override
		protected void onCancelled() {
			Log.d("ffmpeg4android", "QuickRotateBackground onCancelled");
			progressDialog.dismiss();
			Log.d("ffmpeg4android", "Releasing wake lock");
			if (_wakeLock != null) _wakeLock.release();
			super.onCancelled();
		}
		
		// rewrites the track header matrix of the file in place
		private boolean rotate(String path, String angle) {
	        Log.d("ffmpeg4android", "path: " + path + " angle: " + angle);
	        // Opens the same file twice, reading the box tree through one channel and writing it
	        // back from the start of the file through the other.
	        try (FileChannel inFc = new RandomAccessFile(path, "r").getChannel();
	        	FileChannel outFc = new RandomAccessFile(path, "rw").getChannel()) {
            
	        	IsoFile isoFile = new IsoFile(inFc);
	        	// Only the header of the first track in the first movie box is changed; other
	        	// tracks keep their matrices.
	        	TrackHeaderBox trackHeaderBox = (TrackHeaderBox) Path.getPath(isoFile,
                    "/moov[0]/trak[0]/tkhd[0]");
            
            // rotate 180 degrees
            double[] matrix180 = {-1.0, 0.0, 0.0, 0.0, -1.0, 0.0, 0.0, 0.0, 1.0};
            // rotate 270 degrees
            double[] matrixNegative = {0.0, -1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0};
            // rotate 90 degrees
            double[] matrixPositive = {0.0, 1.0, 0.0, -1.0, 0.0, 0.0, 0.0, 0.0, 1.0};
            // don't rotate
            double[] matrixIdentity = {1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};
            
            double[] matrix_to_use = null;
            if (angle.equals("0")) {
            	matrix_to_use = matrixIdentity;
            }
            else if (angle.equals("90")) {
            	matrix_to_use = matrixPositive;
            }
            else if (angle.equals("180")) {
            	matrix_to_use = matrix180;
            }
            else if (angle.equals("270")) {
            	matrix_to_use = matrixNegative;
            }
            // The doubles are converted to the fixed-point longs that the track header stores.
            trackHeaderBox.setMatrix(toFixedPoint(matrix_to_use));

            // Writes the whole parsed box tree, now holding the new matrix, through outFc from its
            // starting position.
            isoFile.getBox(outFc);
            return true;
        } catch (FileNotFoundException e) {
            Log.e("ffmpeg4android", "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e("ffmpeg4android", "IOException", e);
        }
        // Reached only after an I/O failure, which is logged and reported as false.
        return false;
    }
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d("ffmpeg4android", "QuickRotateBackground onPostExecute");
			Log.d("ffmpeg4android", "Releasing wake lock");
			if (_wakeLock != null) _wakeLock.release();
			progressDialog.dismiss();
			// Success enables play and share; failure disables them and shows a toast.
			playButton.setEnabled(result == 0);
			shareButton.setEnabled(result == 0);
			if (result != 0) {
				Toast.makeText(_act, getString(R.string.notif_message_fail), Toast.LENGTH_LONG).show();
			}
			// Set whatever the result, so instances created later start with play and share
			// enabled.
			isQrotAfterTranscoding = true;
			super.onPostExecute(result);
		}
		
	}
	
    // isoparser takes the matrix in fixed point: 16.16, and 2.30 for its last column
    private static long[] toFixedPoint(double[] matrix) {
    	long[] fixed = new long[matrix.length];
    	for (int i = 0; i < matrix.length; i++) {
    		// Entries at index 2, 5 and 8 (i % 3 == 2) are scaled by 2^30 and the rest by 2^16, so
    		// the 90 degree matrix becomes {0, 65536, 0, -65536, 0, 0, 0, 0, 1073741824}.
    		fixed[i] = (long) (matrix[i] * (i % 3 == 2 ? 1 << 30 : 1 << 16));
    	}
    	return fixed;
    }

    /**
     * Parses the file as ISO media and reports whether it has a first track header to rewrite. A
     * missing header shows two toasts, while an open or parse failure is only logged; both cases
     * return false.
     */
    private boolean isSupportsQrot(String path) {
		boolean ret = false;
		try (FileChannel inFc = new RandomAccessFile(path, "r").getChannel()) {
        	
        	IsoFile isoFile = new IsoFile(inFc);
        	
        	TrackHeaderBox trackHeaderBox = (TrackHeaderBox) Path.getPath(isoFile,
                    "/moov[0]/trak[0]/tkhd[0]");
        	
        	if (trackHeaderBox != null) {
        		ret = true;
        	}
        	else {
        		Log.e("ffmpeg4android", "file: " + path + " is not supported by qrot");
        		Toast.makeText(this, "File: " + path + "is not supported by quick rotation method", Toast.LENGTH_LONG).show();
        		Toast.makeText(this, "Please try frame by frame rotation, or select other video,", Toast.LENGTH_LONG).show();
        	}
		} catch (FileNotFoundException e) {
            Log.e("ffmpeg4android", "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e("ffmpeg4android", "IOException", e);
        }
		
		return ret;
	}
    
    @Override
    protected void onResume() {
       super.onResume();
       // A null Prefs.TAG is taken to mean the statics were lost, so the user is sent to MainAct
       // instead of staying on this screen.
       if (Prefs.TAG == null) {
     	  Log.w("ffmpeg4android", "resuming after long time, all statics are null, going to main");
     	  startAct(MainAct.class);
       }
       else {
     	  Log.d("ffmpeg4android", "BaseWizard onResume, statics are OK");
       }
       
       showInterAdIfNeeded();
       
    }
    
	/**
	 * Starts the given activity class with a plain explicit intent; the action bar item and
	 * onResume use it.
	 */
	protected void startAct(Class act) {
		Intent intent = new Intent(this, act);
		Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(intent);
	}
    
}
