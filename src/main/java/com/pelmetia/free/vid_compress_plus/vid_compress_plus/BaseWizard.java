/*
 * Abstract activity base that takes file and folder picks, runs a native command through LoadJNI
 * on a background thread, and reports the result through a progress dialog, a notification and the
 * play and share buttons. onActivityResult routes picker results by request code and Prefs flags
 * to handlers that call the subclass's setInputFolderAndInputFile. runTranscodingBase starts a
 * worker thread running runTranscodingUsingLoader and a second thread that polls the log at
 * vkLogPath for progress. The worker's finish message or the dialog's Cancel reaches the Handler,
 * which calls handleServiceFinished once per run. Subclasses must set commandStr or
 * commandStringArr, outputFile and a non-null _prefs before a run, because the end handlers build
 * the output path from _prefs.getOutFolder() + outputFile.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseWizard extends Base {
	
	/**
	 * Static, so it is shared by every wizard instance; it is set only when a regular internal
	 * pick yields a path ending in "acv".
	 */
	protected static String acvFilePath;
	protected boolean started = false;
	protected boolean invokeFlag = false;
	/**
	 * The pick handlers act only on results with this code; codes 135 and 10001 are diverted
	 * earlier in onActivityResult.
	 */
	protected int PICK_REQUEST_CODE = 0;
	protected Button selectButton;
	protected Button selectSoundButton;
	public ProgressDialog progressBar;
	
	protected Button shareButton;
	protected Button playButton;
	
	protected Button convertButton;
	
	protected String commandStr;
	protected String[] commandStringArr;
	protected String inputFilePath;
	protected String outputFile;
	/**
	 * Replaced with a new list only on multi-file internal picks; a single-file pick leaves the
	 * previous list in place.
	 */
	protected ArrayList<String>  _selectedFilesPathsArr;
	protected ProgressDialog progressDialog;
	/**
	 * Null until a subclass sets it or handleInternalPickerFolder creates it; the finish, preview
	 * and notification code dereference it without a null check.
	 */
	protected Prefs _prefs = null;
	
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * Private and never assigned, so it stays 0; the progress updates and the final notification
	 * share this id, so the final one replaces the progress one.
	 */
	private static int NOTIFICATION_ID;
	/**
	 * A new instance is created for each runTranscodingUsingLoader call; the Handler's cancel path
	 * calls fExit on the current one.
	 */
	LoadJNI vk;
	
	/**
	 * Read by TranscdingBackground.onPostExecute to pick the preview or the info end handler; both
	 * handlers set it back to regular.
	 */
	protected int invokeType = 0;
	protected final int INVOKE_TYPE_REGULAR = 0;
	protected final int INVOKE_TYPE_INFO = 1;
	protected final int INVOKE_TYPE_PREVIEW = 2;
	
	/**
	 * Message codes for the Handler: the Cancel button sends the stop code and the worker thread
	 * sends the finished code.
	 */
	private final int STOP_TRANSCODING_MSG = -1;
	private final int FINISHED_TRANSCODING_MSG = 0;
	
	public BaseWizard() {
		super();
	}
	
	public ArrayList<String>  getSelectedFilesPathsArr() {
		return _selectedFilesPathsArr;
	}
	
	public String getOutputFile() {
		return outputFile;
	}
	
	public String getInputFilePath() {
		return inputFilePath;
	}
	
	/**
	 * Pickers pass nulls for the parts they don't set: a file pick passes no output folder, and a
	 * folder pick passes either only the working folder or only the output folder.
	 */
	abstract void setInputFolderAndInputFile(String inputFolder,String inputFile,String outputFolder);
	
	private void handleAndroidPicker(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Uri selectedFileUri = data.getData();
				String selectedFileType = data.getType();
				Log.d("ffmpeg4android", "Android Picker completed: " + selectedFileUri);
				if ( (selectedFileUri != null) &&
						(selectedFileUri.toString().toLowerCase().startsWith("content://"))) {
					String mediaPath = getRealPathFromURI(selectedFileUri);
					if (mediaPath != null) {
					Log.i("ffmpeg4android", "media path: " + mediaPath.toString());
					
					if (Prefs.seconderySelectorFlag == false) {
						inputFolder = FileUtils.getInputFolderFromFilePath(mediaPath);
						Log.d("ffmpeg4android", "inputFolder from pick: " + inputFolder);
						String inputFile = FileUtils.getFileNameFromFilePath(mediaPath);
						setInputFolderAndInputFile(inputFolder, inputFile,null);
					} // was regular selection
					
					else { // seconderySelectorFlag is true, the working folder is not changed
						Log.d("ffmpeg4android", "not setting working folder, secondery pick ");
						String inputFile = FileUtils.getFileNameFromFilePath(mediaPath);
						setInputFolderAndInputFile(FileUtils.getInputFolderFromFilePath(mediaPath), inputFile,null);
					}
					
					} // mediaPath != null
					else {
						// Reached when the provider has no DATA column or returns no row for the
						// URI.
						Toast.makeText(this, "Failed to locate file, make sure The file exists locally", Toast.LENGTH_LONG).show();
					}
				}
			} // RESULT_OK
			else {
				Log.i("ffmpeg4android", "Back from pick with cancel status");
			}
		} // PICK_REQUEST_CODE
	}
	
	/**
	 * The loop leaves selectedFileUri holding the last file's path: for [a/x.mp4, b/y.mp4] it is
	 * b/y.mp4, so the saved pick folder, the "acv" test and the input file all come from the last
	 * entry. An empty list leaves it null and nothing changes.
	 */
	private void handleInternalPicker(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			@SuppressWarnings("unchecked")
    			List<File> files = (List<File>) data.getSerializableExtra("results");
				String selectedFileUri = null;
				for (File file : files) {
					selectedFileUri = file.getAbsolutePath();
				}
				Log.d("ffmpeg4android", "Internal Picker completed: " + selectedFileUri);
				
				if (selectedFileUri!=null) {
					// A single pick only updates the remembered pick folder;
					// _selectedFilesPathsArr keeps whatever an earlier multi pick put there.
					if (files.size() == 1) {
						Log.i("ffmpeg4android", "Single file selection");
						String lastPickPath = FileUtils.getInputFolderFromFilePath(selectedFileUri);
						Log.d("ffmpeg4android", "setting pickPath to prefs: " + lastPickPath);
						Prefs.setLastPickPath(this,lastPickPath);
					}
					else {
						Log.i("ffmpeg4android", "Multi file selection");
						
						String lastPickPath = FileUtils.getInputFolderFromFilePath(selectedFileUri);
						Log.d("ffmpeg4android", "setting pickPath to prefs: " + lastPickPath);
						Prefs.setLastPickPath(this,lastPickPath);
						_selectedFilesPathsArr = new ArrayList<String>();
						for (File file : files) {
							Log.d("ffmpeg4android", "Got file: "+ file.getAbsolutePath());
							_selectedFilesPathsArr.add(file.getAbsolutePath());
						}
						
					}
					
					if (Prefs.seconderySelectorFlag == false) {
						// The test is on the lowercased full path, so "/x/Curve.ACV" matches; that
						// path goes only into acvFilePath, and no input is set.
						if (selectedFileUri.toLowerCase().endsWith("acv")) {
							// acv file: keep its path without setting the working folder
							Log.i("ffmpeg4android", "acv file pick: " + selectedFileUri);
							acvFilePath = selectedFileUri;
						}
						else {
							inputFolder = FileUtils.getInputFolderFromFilePath(selectedFileUri);
							Log.d("ffmpeg4android", "input from pick: " + inputFolder);
							String inputFile = FileUtils.getFileNameFromFilePath(selectedFileUri);
							Log.d("ffmpeg4android", "inputFileName from pick: " +  inputFile);
							setInputFolderAndInputFile(inputFolder, inputFile,null);
						}
						
					} // was regular selection
					
					else { // seconderySelectorFlag is true, the working folder is not changed
						Log.d("ffmpeg4android", "not setting working folder, secondery pick ");
						// A secondary pick still passes the file's own folder to the subclass, but
						// it leaves the inputFolder field untouched.
						String inputFile = FileUtils.getFileNameFromFilePath(selectedFileUri);
						setInputFolderAndInputFile(FileUtils.getInputFolderFromFilePath(selectedFileUri), inputFile,null);
					}
					

				} // selectedFileUri != null
			} // RESULT_OK
			else {
				Log.i("ffmpeg4android", "Back from pick with cancel status");
			}
        } // PICK_REQUEST_CODE
	}
	
	/**
	 * Takes the last entry of the results as the chosen folder and appends "/" so a file name can
	 * be concatenated directly. Prefs.isFolderSelectionWorkingFolder decides whether it becomes
	 * the working folder or the output folder; only the output folder is saved through
	 * _prefs.setOutFolder.
	 */
	private void handleInternalPickerFolder(int requestCode, int resultCode, Intent data) {
		Log.d("ffmpeg4android", "handleInternalPickerFolder");
		if (requestCode == PICK_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			@SuppressWarnings("unchecked")
    			List<File> files = (List<File>) data.getSerializableExtra("results");
    			if (files == null) {
    				Log.e("ffmpeg4android", "handleInternalPickerFolder, files are null, ending folder picker");
					Toast.makeText(this, "handleInternalPickerFolder failed.", Toast.LENGTH_LONG).show();
					Toast.makeText(this, "Please report scenario to android@support.example", Toast.LENGTH_LONG).show();
					return;
    			}
				String selectedFileUri = null;
				for (File file : files) {
					selectedFileUri = file.getAbsolutePath();
				}
				Log.d("ffmpeg4android", "Internal Picker completed: " + selectedFileUri);
				
				if (selectedFileUri!=null) {
					// For example, "/sdcard/out" becomes "/sdcard/out/", so appending "a.mp4"
					// later gives "/sdcard/out/a.mp4".
					selectedFileUri += "/";
					if (Prefs.isFolderSelectionWorkingFolder  == false) {
						Log.d("ffmpeg4android", "Output folder selection");
						setInputFolderAndInputFile(null, null,selectedFileUri);
					} 
					else {
						Log.d("ffmpeg4android", "working folder selection");
						setInputFolderAndInputFile(selectedFileUri, null,null);
					}
					
					// setting the selected out folder to prefs
					if (_prefs == null) {
						Log.d("ffmpeg4android", "_prefs is null, creating instance");
						_prefs = new Prefs();
						_prefs.setContext(getApplicationContext());
					}
					if (Prefs.isFolderSelectionWorkingFolder == false) {
						_prefs.setOutFolder(getApplicationContext(), selectedFileUri);
					}
					
				} // selectedFileUri != null
			} // RESULT_OK
			else {
				Log.i("ffmpeg4android", "Back from pick with cancel status");
			}
        } // PICK_REQUEST_CODE
		// The working-folder flag is one-shot: it is cleared after every call, whether the pick
		// was used, canceled or failed, so the next folder pick defaults to the output folder.
		if (Prefs.isFolderSelectionWorkingFolder == true)
			Prefs.isFolderSelectionWorkingFolder = false;
	}
	
	/**
	 * Null data counts as a cancel and nothing is handled. Code 135 (the chooser opened by
	 * openOutputFolderForBrowse) goes to super, and 10001 goes to onActivityResultIAB. Both return
	 * early and so skip the isFolderSelection reset at the end. Other codes go to the folder
	 * handler or to a file handler, and the pick data is then stored with setIntent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (requestCode == 135) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			if (requestCode == 10001) {
				onActivityResultIAB(requestCode, resultCode, data);
				return;
			}
			if (Prefs.isFolderSelection) {
				Log.d("ffmpeg4android", "Folder selection");
				handleInternalPickerFolder(requestCode, resultCode, data);
			} else {
				boolean isAndroidSelector = Prefs.isAndroidSelector(this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidSelector);
				if (isAndroidSelector) {
				   // results from the curve selector come through the internal picker, so Prefs are ignored
					if ( data.getSerializableExtra("results")!=null) {
						Log.i("ffmpeg4android", "Handeling internal picker, ingnoring Prefs, since using curve selector");
						handleInternalPicker(requestCode, resultCode, data);
					}
					else {
						Log.i("ffmpeg4android", "intent.getSerializableExtra(FileChooserActivity._Results) is null, handeling Android picker.");
						handleAndroidPicker(requestCode, resultCode, data);
					}
				} else {
					handleInternalPicker(requestCode, resultCode, data);
				}
				Log.d("ffmpeg4android", "!!!! onActivityResult setIntent");
				setIntent(data);
			}
		}
		else {
			Log.i("ffmpeg4android", "Intent is null, selection calceled");
		}
		
		// isFolderSelection is one-shot and is cleared after every result that reaches this point,
		// including a canceled one.
		if (Prefs.isFolderSelection) {
			Log.d("ffmpeg4android", "onActivityResult finished, Returning to default: isFolderSelection = false");
			Prefs.isFolderSelection = false;
		}
		
	}
	
	/**
	 * Set by the Cancel path and cleared by the progress thread once progress reaches 100; it is
	 * read by handleServiceFinished and finishNotification.
	 */
	protected boolean isServiceStopped = false;
	/**
	 * Starts true so Handler messages arriving outside a run are dropped; runTranscodingBase sets
	 * it false and the first Handler message sets it back to true.
	 */
	private boolean isRunEndHandled = true;
	/**
	 * When set, a successful finish shows an input/output size toast and then clears the flag.
	 */
	protected boolean isCompress = false;
	/**
	 * False makes finishNotification omit the Share action and then reset this flag to true.
	 */
	protected boolean isVideoWizard = true;


	/**
	 * Runs on the UI thread through the Handler. Success means that _prefs.getOutFolder() +
	 * outputFile exists and is not empty. A cancel overrides that check, so play and share stay
	 * disabled even if a partial file exists.
	 */
	public void handleServiceFinished() {
		Log.i("ffmpeg4android", "handleServiceFinished.");

		String outPath = _prefs.getOutFolder() + outputFile;
		
		boolean outputExists = FileUtils.checkIfFileExistAndNotEmpty(outPath);
		
		convertButton.setEnabled(true);
		
		if (isServiceStopped) {
			Log.d("ffmpeg4android", "Handling ServiceStopped");
			Toast.makeText(this, getString(R.string.notif_message_stopped), Toast.LENGTH_LONG).show();
			playButton.setEnabled(false);
			shareButton.setEnabled(false);
		}
		else {
			// check if out file created
			if (outputExists == true && isServiceStopped == false) {
				Log.d("ffmpeg4android", "Handling transcodingOK");
				if (isCompress) {
					// compare out with input
					float inputFileSize = ((float)Prefs.inputFileSize/(float)1000000);
					float outputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(outPath);
					outputFileSize = outputFileSize/1000000;
					Log.d("ffmpeg4android", "inputM: " + inputFileSize + " outputM: " + outputFileSize);
					Toast.makeText(this, "Compressed from: "+inputFileSize +"M to : "+ outputFileSize + "M", Toast.LENGTH_LONG).show();
					isCompress = false; // reseting flag
				}
				playButton.setEnabled(true);
				shareButton.setEnabled(true);
			}
			else {
				Toast.makeText(this, getString(R.string.notif_message_fail), Toast.LENGTH_LONG).show();
				playButton.setEnabled(false);
				shareButton.setEnabled(false);
			}

		}
		
		// Reset number of files for input
		Prefs.setNumberOfInputFiles(getApplicationContext(), -1);
	}
	
	/**
	 * TranscdingBackground uses this handler for every run whose invokeType is not preview; it
	 * only resets invokeType.
	 */
	protected void handleInfoServiceFinished() {
		invokeType = INVOKE_TYPE_REGULAR;
		Log.i("ffmpeg4android", "FFMPEG finished (info).");
	}
	
	/**
	 * Reads the DATA column through an activity-managed cursor, so the cursor is not closed here.
	 * It returns null when the cursor is null, when the column is missing (index -1) or when there
	 * are no rows.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = (cursor == null) ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null; // a provider with no file path: the caller tells the user
		}
		return cursor.getString(column_index);
	}
	  
	
	/**
	 * Called at the start of each run so the progress thread and the return-code read see only
	 * this run's log.
	 */
	public void deleteLogs() {
		FileUtils.deleteFile(vkLogPath);
	}
	
	protected void startAct(Class<?> clazz) {
		Intent i = new Intent(this, clazz);
		Log.d("ffmpeg4android", "Starting act:" +clazz);
		startActivity(i);
	}
	
	public void handlePreviewServiceFinished() {
		Log.i("ffmpeg4android", "FFMPEG finished (Preview).");
		invokeType = INVOKE_TYPE_REGULAR;
		// open the output file in a viewer
		Log.i("ffmpeg4android", "call video privew act..");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        
        if (outputFile == null) {
        	Log.e("ffmpeg4android", "output file is null for preview, setting out.mp4");
        	outputFile = "out.mp4";
        }
        String fullOutPath = _prefs.getOutFolder() + outputFile;
        
        Uri uri = Uri.parse("file://" + fullOutPath);
        
        Log.d("ffmpeg4android", "uri: " +uri);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A null Prefs.TAG is taken as the sign that static state was lost, so the user is sent
		// back to MainAct.
		if (Prefs.TAG == null) {
			Log.w("ffmpeg4android", "resuming after long time, all statics are null, going to main");
			startAct(MainAct.class);
		}
		else {
			Log.d("ffmpeg4android", "BaseWizard onResume, statics are OK");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
    {
        // The menu is kept in the inherited _menu before it is inflated.
        _menu = menu;
		return createOptionsMenu() ;
    }
	
	private boolean createOptionsMenu()
    {
		Log.d("ffmpeg4android", "BaseWizard onCreateOptionsMenu called");
		
        getMenuInflater().inflate(R.menu.main_actionbar, _menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Log.i("ffmpeg4android", "BaseActivity onOptionsItemSelected: " + item.getItemId());
		switch (item.getItemId()) {
		// Handle item selection
			case R.id.menu_actionbar_main:
				Log.d("ffmpeg4android", "ActionBar main selected");
				startAct(MainAct.class);
		        return true;
		  default:
	            return super.onOptionsItemSelected(item);
		}
    }
	
	@Override
	protected void openOutputFolderForBrowse(String pathStr) {
		Log.d("ffmpeg4android", "openOutputFolderForBrowse");
		Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
		// The chooser opens at pathStr; its result returns with code 135, which onActivityResult
		// hands to super.
		intent.putExtra("rootpath", (Parcelable) new LocalFile(pathStr));
		
		startActivityForResult(intent, 135);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	
	    GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
	    FileUtils.copyDemosFromAssetsToSDIfNeeded(this, demoVideoFolder);
	    // The default output folder is created, and saved as the output preference, only when it
	    // does not exist yet.
	    if (GeneralUtils.checkIfFolderExists(defaultOutFolder) == false) {
    		GeneralUtils.createFolder(defaultOutFolder);
    		Log.d("ffmpeg4android", "defaultOutFolder : " + defaultOutFolder + " created");
    		Prefs.setOutputFolderPath(defaultOutFolder,this.getApplicationContext());
    	}
	    
	    // The return code is only logged; nothing here acts on it.
	    int rc = GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
	    Log.i("ffmpeg4android", "License check RC: " + rc);
	}
	
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread. When
     * both Cancel and the worker's finish arrive, only the first one counts. For example, a cancel
     * calls fExit, marks the run stopped and ends it, and the worker's later finished message is
     * then dropped.
     */
    private Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) {
			Log.i("ffmpeg4android", "Handler got message");
			if (isRunEndHandled) {
				return; // this run's end was already handled (cancel, then the worker's own message)
			}
			isRunEndHandled = true;
			if (progressBar != null) {
				progressBar.dismiss();
				if (msg.what == STOP_TRANSCODING_MSG) {
					Log.i("ffmpeg4android", "Got cancel message, calling fexit");
					vk.fExit(getApplicationContext());
					isServiceStopped = true;
				}
			}
			handleServiceFinished();
		} 
    };

    /**
     * The dialog is not cancelable, so only its Cancel button can end the run early. Two threads
     * start: the worker runs the command and the poller updates the progress dialog and the
     * notification.
     */
    public void runTranscodingBase() {
    	
    	progressBar = new ProgressDialog(this);
    	isRunEndHandled = false;
    	
    	progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	progressBar.setTitle("Working...");
    	progressBar.setMessage("Press the cancel button to end the operation");
    	progressBar.setMax(100);
    	progressBar.setProgress(0);
    	progressBar.setCancelable(false);
    	
    	progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
			}
		});
    	
    	progressBar.show();
    	
    	prepareProgressNotification();

  	
    	new Thread() { 
    		public void run() {
    			Log.d("ffmpeg4android", "Worker started");
    			try			{
    				runTranscodingUsingLoader();
    				// The loader catches the command's own Throwables, so this message normally
    				// follows every run, including a failed one; handleServiceFinished then
    				// decides success from the output file.
    				handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
    			} 	
    			catch (Throwable t) { 
    				Log.e("threadmessage: ", t.getMessage());
    			}
    		} 
    	}.start(); 
    	
    	// progress update
    	new Thread() {
    		// Reads progress from the same log at vkLogPath that runTranscodingUsingLoader clears
    		// and the native run writes.
    		ProgressCalculator pc = new ProgressCalculator(vkLogPath);
    		public void run() {
    			Log.d("ffmpeg4android", "Progress update started");
    			try {
    				// Polls every 300 ms. Values 1–99 update the dialog and the notification, 0
    				// means no progress yet, and 100 ends the loop. Any other value matches
    				// neither branch, so polling goes on.
    				while (true) {
        				sleep(300);
        				int progress = pc.calcProgress();
        				if ((progress != 0) && (progress < 100)) {
                			progressBar.setProgress(progress);
                			mBuilder.setProgress(100, progress, false);
                			Log.i("ffmpeg4android", "setting progress notification: " + progress);
                			try{
                				// notify may fail on old Android versions
                				mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                			}
                			catch(Exception e) {
                				Log.i("ffmpeg4android", "Android 2.3 or below? " + e.getMessage());
                			}
        				}
        				else if (progress == 100) {
        					Log.i("ffmpeg4android", "==== progress is 100, exiting Progress update thread");
        					pc.initCalcParamsForNextInter();
        					// finishNotification reads isServiceStopped, so it must run before the
        					// flag is cleared on the next lines; otherwise a canceled run would be
        					// shown as finished.
        					finishNotification();
        					Log.i("ffmpeg4android", "resetting flag for the next iteration");
        					isServiceStopped = false;
        					// Cleared so the next run falls back to commandStr unless a subclass
        					// sets the array again.
        					commandStringArr = null;
        					break;
        				}
        			}
    			} 	
    			catch (Exception t) { 
    				Log.e("threadmessage: ", t.getMessage());
    			}
    		}
        }.start();
    } 
    
    /**
     * A new builder is made for each run, so the actions that finishNotification adds do not pile
     * up across runs.
     */
    private void prepareProgressNotification() {
    	mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_name))
        .setContentText("Transcoding in progress")
        .setColor(Color.GREEN).setSmallIcon(R.drawable.ic_notif);
    }
    
    /**
     * Run the transcoding.
     */
    private void runTranscodingUsingLoader() {
    	// Holds a partial wake lock so the CPU keeps running with the screen off. It runs
    	// commandStringArr if it is set, or else commandStr split by utilConvertToComplex, and
    	// always releases the lock in the finally block.
    	Log.i("ffmpeg4android", "runTranscodingUsingLoader started...");
    	deleteLogs();

    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
    	Log.d("ffmpeg4android", "Acquire wake lock");
    	wakeLock.acquire();
    	
    	vk = new LoadJNI();
    	try {
    		if (commandStringArr != null) {
    			vk.run(commandStringArr, workFolder, getApplicationContext());
    		}
    		else {
    			vk.run(GeneralUtils.utilConvertToComplex(commandStr), workFolder, getApplicationContext());
    		}
    		Log.i("ffmpeg4android", "vk.run finished.");
    		// The log is copied to demoVideoFolder only when vk.run returns without throwing.
    		GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

    	 } catch (Throwable e) {
    		 Log.e("ffmpeg4android", "vk run exeption.", e);
    	 }
    	 finally {
	    	// Checked first because release on a lock that is not held throws.
	    	if (wakeLock.isHeld()) {
	    		wakeLock.release();
	    		Log.i("ffmpeg4android", "Wake lock released");
	    	}
	    	else{
	    		Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
	    	}
    	} 
    }
    
    /**
     * An alternative run path: a plain spinner with no cancel, no notification and no call to
     * handleServiceFinished; onPostExecute ends the run with the preview or the info handler.
     */
    public void runTranscodingBaseSimple() {
    	TranscdingBackground trans = new TranscdingBackground(this);
    	trans.execute();
    }
    
    /**
     * Keeps the activity passed in only to own the spinner dialog; the rest of the work uses the
     * enclosing BaseWizard's state.
     */
    public class TranscdingBackground extends AsyncTask<String, Integer, Integer>{
    	Activity _act = null;
    	ProgressDialog progressDialog;
    	
    	public TranscdingBackground(Activity act) {
    		super(); 
    		_act = act;
    		
    	}
    	
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(_act);
			progressDialog.setMessage("Transcoding in progress...");
			progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			Log.i("ffmpeg4android", "doInBackground started...");
			runTranscodingUsingLoader(); 
			Log.i("ffmpeg4android", "doInBackground finished");
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {}
		
		@Override
		protected void onCancelled() {
			Log.i("ffmpeg4android", "onCancelled");
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.i("ffmpeg4android", "onPostExecute");
			progressDialog.dismiss();
			super.onPostExecute(result);
			// The return code parsed from workFolder + "/vk.log" is only logged.
			int status = GeneralUtils.getReturnCodeFromLog(workFolder + "/vk.log");
			Log.i("ffmpeg4android", "status: " + status);
			
			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
			// Any invokeType other than preview, regular included, goes to the info handler.
			if (invokeType == INVOKE_TYPE_PREVIEW) {
				handlePreviewServiceFinished();
			}
			else {
				handleInfoServiceFinished();
			}
		}
    }
    
    private PendingIntent createSharePendingIntentForNotification() {
    	Log.i("ffmpeg4android", "createSharePendingIntentForNotification");
    	int fileType = FileUtils.getFileTypeFromFile(outputFile);
		Log.d("ffmpeg4android", "got file type: " + fileType + " from file: " + outputFile);
		String videoFullPath = this._prefs.getOutFolder() + outputFile;
		
		ContentValues content = new ContentValues( 4 );
        content.put( MediaStore.Video.VideoColumns.TITLE, outputFile);
        content.put( MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000 );
        content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
        
        Uri uri = null;
        content.put(MediaStore.Video.Media.DATA, videoFullPath);
	    uri =  FileUtils.insertToMediaStore(getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content );
	    Log.d("ffmpeg4android", "content uri: " + uri);
	    
	    if (uri == null) {
	    	// fall back to looking up the content uri of the file
        	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
        	String contentStr = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), videoFullPath);
        	if (contentStr != null) {
        		uri = Uri.parse(contentStr);
            	Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
        	}
        }
    	
    	Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
    	if (uri == null) {
    		Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
    		uri = Uri.parse("file://" + videoFullPath);
    	}
    	shareVideoIntent.setType("video/*");
    	shareVideoIntent.putExtra(Intent.EXTRA_STREAM, uri);  
    	int requestID = 0;
    	return PendingIntent.getActivity(getApplicationContext(), requestID, shareVideoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    private PendingIntent createPlayPendingIntentForNotification() {
    	int fileType = FileUtils.getFileTypeFromFile(outputFile);
		Log.d("ffmpeg4android", "got file type: " + fileType + " from file: " + outputFile);
		
		String videoFullPath = this._prefs.getOutFolder() + outputFile;
		// playing file
		Intent intentPlay = new Intent(android.content.Intent.ACTION_VIEW);
		Uri uri;
		switch (fileType) {
		case Prefs.FILE_TYPE_VIDEO: // mp4
			uri = Uri.parse("file://" + videoFullPath);
			intentPlay.setDataAndType(uri, "video/mp4");
			break;
		case Prefs.FILE_TYPE_AUDIO: // audio
			intentPlay = new Intent(android.content.Intent.ACTION_VIEW);
			uri = Uri.parse("file://" + videoFullPath);
			intentPlay.setDataAndType(uri, "audio/*");
			break;
		case Prefs.FILE_TYPE_PIC: // picture
			intentPlay = new Intent(android.content.Intent.ACTION_VIEW);
			uri = Uri.parse("file://" + videoFullPath);
			intentPlay.setDataAndType(uri, "image/*");
			break;
		}
		int requestID = 0;
    	return PendingIntent.getActivity(getApplicationContext(), requestID, intentPlay, PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * A stopped run gets a red notification with the text "Transcoding stopped" and no actions. A
     * finished run gets a green one with a Play action, and with a Share action only in video
     * wizards. The play intent is built in both cases but attached only on success.
     */
    private void finishNotification() {
    	String contentText = "Operation finished";
    	PendingIntent pendingShare = null;
    	
    	if (this.isVideoWizard) {
    		pendingShare = createSharePendingIntentForNotification();
    	}
    	else {
    		pendingShare = null;
    		isVideoWizard = true; // reset flag for the next wizard
    	}
    	PendingIntent pendingPlay = createPlayPendingIntentForNotification();
    	
    	
    	if (isServiceStopped) {
    		contentText = "Transcoding stopped";
    	}
		mBuilder.setContentText(contentText);
		if (isServiceStopped == false) {
    		mBuilder.addAction(android.R.drawable.ic_media_play, "Play", pendingPlay);
    		mBuilder.setColor(Color.GREEN);
    	}
    	else {
    		mBuilder.setColor(Color.RED);
    	}
		// A maximum of 0 removes the progress bar from the notification.
		mBuilder.setProgress(0, 0, false);
		if ((pendingShare != null) && (isServiceStopped == false)) {
			mBuilder.addAction(android.R.drawable.ic_menu_share, "Share", pendingShare);
		}
		
		try{
			// notify may fail on old Android versions
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		catch(Exception e) {
			Log.i("ffmpeg4android", "Android 2.3 or below? " + e.getMessage());
		}
    }
}
