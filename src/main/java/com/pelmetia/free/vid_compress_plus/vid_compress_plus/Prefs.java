/*
 * Holds the app's constants, its process-wide static flags, and static helpers that read and write
 * settings for a media-transcoding workflow. Settings go to Android SharedPreferences: mostly the
 * default preferences file, plus a separate trial-expiry file and a multi-process file for the
 * input-file count. First-use detection combines a preference flag with a private marker file.
 * Selection of the trial and output-folder state through instance methods depends on a Context
 * given to setContext, while the static helpers take the Context as a parameter.
 * getFileTypeFromFilePath sorts a path into the FILE_TYPE_ codes by its extension.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class Prefs extends PreferenceActivity {

	
	/**
	 * The (?si) flags make the match case-insensitive and let the dot cross line breaks, so the
	 * whole name must end in a listed extension: "Trip.MOV" matches, "Trip.MOV.txt" does not.
	 */
	public static final String SELECTOR_VID_STR = "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
	public static final String SELECTOR_SOUND_STR = "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a)$";
    public static final String SELECTOR_CURVES_STR = "(?si).*\\.(acv)$";
	
	/**
	 * These codes are the values returned by getFileTypeFromFilePath.
	 */
	public static final int FILE_TYPE_VIDEO = 0; 
	public static final int FILE_TYPE_AUDIO = 1; 
	public static final int FILE_TYPE_PIC = 2; 
	public static final int FILE_TYPE_UNKNOWN = 3; 
	
	public static final String DEMO_VIDEO_FOLDER_NAME = "compress_plus";
	public static final String OUT_FOLDER_NAME = "compress_plus_out";
	
	public static final String TAG = "ffmpeg4android";
	public static final String Tag = "ffmpeg4android";
	
	/**
	 * These static flags live only in process memory and start at the values shown here each time
	 * the class loads; they are never written to preferences.
	 */
	public static boolean isFolderSelection = false;
	public static boolean isFolderSelectionWorkingFolder = false;
	public static boolean seconderySelectorFlag = false;
	public static boolean transcodingIsRunning = false;
	public static boolean interfaceSimple = true;
	public static boolean noFfmpeg4androidLog = false;
	
	private static boolean _isInSoundReplace = false;
	
	/** The forceStopFlag when us true will cause the transcoding process to be stopped**/
	public static boolean forceStopFlag = false;
	
	public static final int NOTIFICATION_ID = 5326;
	
	public static String durationOfCurrent;
	
	public static long AD_TIMER_MAX_DIFF = 15 * 60 * 1000; // 15 minutes in miliseconds
	
	public static String workingFolderSoundReplace;
	public static String inputFileSoundReplace;
	
	public static final int BITRATE_DEFAULT = 2097;
	public static final int BITRATE_HIGH = 15496;	
	public static final int BITRATE_LOW = 150;
	public static long inputFileSize = -1;  // -1 means not initiated
	public static long outputFileSize = -1;  // -1 means not initiated

	public static enum Status 
	{ 
		STATUS_IDLE, 
		STATUS_WORKING, 
		STATUS_FINISHED_OK, 
		STATUS_FINISHED_FAIL, 
		STATUS_NA, 
		STATUS_TRIAL_FINISHED
		
	};
	
    public static final int NUMBER_OF_CURVE_FILES = 12; 
	
	private Context mContext;
	
	protected String defaultOutFolder;
	
	/**
	 * Computes the default output path at construction; getOutFolder builds its own local default
	 * rather than reading this field.
	 */
	public Prefs() {
	      defaultOutFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/compress_plus_out/";
	    }
	
	/**
	 * Returns the app's default preferences file, the same one the helpers that call
	 * PreferenceManager directly use, so keys written here are visible to them.
	 */
	static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference pref) {
	
	      // Only logs the clicked key and the selector setting; the click itself is still handled
	      // by the superclass.
	      String key = pref.getKey();
	      Log.d("ffmpeg4android","Key: " + key);
		
		Log.d("ffmpeg4android","IsAndroidSelector: " + isAndroidSelector(this));
		
		return super.onPreferenceTreeClick(ps, pref);
	}
	
	public static String getPname(Context context) {
	    try {
	        // Returns an empty string, not null, when the package lookup fails.
	        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
	    } 
	    catch (PackageManager.NameNotFoundException e) {
	        Log.w("ffmpeg4android", "No version code found, returning -1");
	        return "";
	    }
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // Chooses the preference XML by API level; with readAgain true the defaults are re-read
        // each time, but only keys without a stored value get them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addPreferencesFromResource(R.xml.prefs_ics);
            PreferenceManager.setDefaultValues(this, R.xml.prefs_ics, true);
            
        }
        else {
        	addPreferencesFromResource(R.xml.prefs_froyo);
            PreferenceManager.setDefaultValues(this, R.xml.prefs_froyo, true);
            
        }
    }
	

	/** This file's existence cause the app to think that it is not the first time */
	public static final String firstTimeActivationFile = "firstTimeActivationFile.bin";

	/**
	 * getExpirationDate and isTrialExpired dereference mContext, so this must be called first;
	 * getOutFolder instead falls back to its default when it is null.
	 */
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	
	/** create the firstTimeActivationFile */
	public static void createFirstTimeActivationFile(Context context) {
		try {
			// Only the file's existence is checked later by isFirstTimeActivationFile, so its
			// contents do not matter; MODE_PRIVATE keeps it in app-internal storage.
			FileOutputStream out = context.openFileOutput(firstTimeActivationFile, Context.MODE_PRIVATE);
    		    out.write("hello".getBytes());
    		    out.close();
    		    Log.d(TAG, "FirstTimeActivationFile created");
    		} catch (FileNotFoundException e) {
    		    Log.e(TAG, "FirstTimeActivationFile not created");
    		}
    		catch (IOException e) {
    		    Log.e(TAG, "FirstTimeActivationFile not created");
    		}
	}
	
	public static void setPro(boolean value,Context context) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putBoolean("is_pro", value);
		// commit writes synchronously, so isPro sees the new value immediately after this returns.
		editor.commit();
	}
	
	
	public static boolean isPro(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
  		        getBoolean("is_pro", false);     
	}
	
	public static void setOutputFolderPath (String outputFolderPath, Context context) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		Log.i(TAG, "setOutputFolderPath: " + outputFolderPath);
		editor.putString("OutputFolderPath", outputFolderPath);
		editor.commit();
	}
	
	public static String getOutputFolderPath(Context context) {
		String ret = PreferenceManager.getDefaultSharedPreferences(context).
  		        getString("OutputFolderPath", Environment.getExternalStorageDirectory().getAbsolutePath()+"/compress_plus_out/");     
		Log.i(TAG, "getOutputFolderPath: " + ret);
		return ret;
	}
	
	
	/**
	 * Is first time activation file
	 * @param context
	 * @return false if exists 
	 * @return true if not exists && creates the file!
	 */
	public static boolean isFirstTimeActivationFile(Context context) {
		
		FileInputStream in = null;
			
		try {
			in = context.openFileInput(firstTimeActivationFile);
			// The stream is closed at once, because opening it successfully is enough to prove the
			// marker file exists.
			in.close();
		} catch (FileNotFoundException e) {
			Log.i(TAG, "failed to find " + firstTimeActivationFile +
					" its the first time the app is used.");
			// Creating the marker here means a second call in the same install finds the file and
			// returns false.
			createFirstTimeActivationFile(context);
			return true;
		} catch (IOException e) {
			// Any other I/O error falls through and is reported as not the first time.
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Check for first time activation
	 * @param context
	 * @return if its the first time the app is activates: true/false
	 */
	public static boolean isFirstTimeUseApp(Context context) {
		boolean firstUse = false;
		// Defaults to true when the key is absent.
		firstUse = getSharedPreferences(context)
				.getBoolean(Prefs.class.getPackage().getName()+".isFirstTimeUseApp", 
						true);
		if (firstUse) {
			SharedPreferences.Editor editor = getSharedPreferences(context).edit();
			editor.putBoolean("Prefs.isFirstTimeUseApp", false);
			editor.commit();
			// When the flag reads true, the result comes from the marker-file check, which also
			// creates the file on its first run.
			firstUse = isFirstTimeActivationFile(context);
		}
		Log.i(TAG, "isFirstTimeUseApp: " + firstUse);
		return firstUse;
	}

	
	public static boolean isShowCase (Context context) {
		return getSharedPreferences(context)
				.getBoolean("Prefs.isShowCase", 
						true);
	}
	
	public static void setShowCase (Context context, boolean isShow) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putBoolean("Prefs.isShowCase", isShow);
		editor.commit();
	}
	
	public static boolean isAndroidVersionKitkatOrAbove() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
	}

	/**
	 * Name of a separate preferences file, opened in multi-process mode by the input-count
	 * helpers.
	 */
	private static final String INTER_PROC_PREFS = "INTER_PROC_PREFS"; 
	
	public String getOutFolder() {
		
		String defaultOutFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()+
				"/compress_plus_out/";
		String outFolder = defaultOutFolder;
		if (mContext != null)
			outFolder = getSharedPreferences(mContext).getString("OutputFolder", defaultOutFolder);
		else
			Log.i(TAG, "==context is null, getting default out folder==");
		
	      return outFolder;
	}

	public void setOutFolder(Context context, String value) {

		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString("OutputFolder", value);
		editor.commit();
	}
	
	  // expiration date
    private static final String EXPIRATION_DATE_KEY = "expiration_date223";
    private static final int TRIAL_MINUTES = 360*60; // 360 hours = 15 days * 24
    public Long getExpirationDate() {
        // The expiry timestamp is kept in its own preferences file, whose name is the key itself.
        SharedPreferences settings = mContext.getSharedPreferences(EXPIRATION_DATE_KEY, 0);
        Long expirationDate = settings.getLong(EXPIRATION_DATE_KEY, 0);
        // Zero means no date is stored yet: the first call stamps now plus TRIAL_MINUTES and saves
        // it, so the trial window starts on the first call, not at install. For example, a first
        // call at noon on day 1 returns noon on day 16, and later calls return that same value.
        if (expirationDate == 0) {
            Calendar newDate = Calendar.getInstance();
            newDate.add(Calendar.MINUTE, TRIAL_MINUTES);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(EXPIRATION_DATE_KEY, new Long(newDate.getTimeInMillis()));
            editor.commit();
            return newDate.getTimeInMillis();
        } else {
            return expirationDate;
        }
    }
  
    public boolean isTrialExpired() {
        long now = Calendar.getInstance().getTimeInMillis();
        // The comparison is in epoch milliseconds; getExpirationDate is called again in the else
        // branch only for logging, and it returns the stored value.
        if (now > getExpirationDate()) {
        	return true;
        }
        else {
        	Log.d(Tag, "Trial license will expire at: " + new Date(getExpirationDate()));
        	return false;
        }
    }
    
    
    
    public static String getVersionName(Context context)
    {
        try {
            // Returns an empty string, not null, when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ffmpeg4android", "No version code found, returning -1");
            return "";
        }
    }
    
    
    public static boolean isAndroidSelector(Context context) {
    	// Defaults to true when the user has never set the option.
    	return getSharedPreferences(context)
				.getBoolean("IsAndroidSelector", 
						true);
    
    }
 
    public static void setLastPickPath (Context context, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString("PickPath", value);
		editor.commit();
	}
	
	public static String getLastPickPath(Context context) {
		// Returns null until a path has been stored.
		return getSharedPreferences(context).getString("PickPath", null);
	}
	
	// multi selection numberOfInputFiles
	public static void setNumberOfInputFiles (Context context, int value) {
		// MODE_MULTI_PROCESS makes the reader in another process reload this file, so a count
		// written here is seen there; the getter returns -1 when nothing is stored.
		SharedPreferences prefs = context.getSharedPreferences(INTER_PROC_PREFS, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numberOfInputFiles", value);
		editor.commit();
	}
	
	public static int getNumberOfInputFiles (Context context) {
		SharedPreferences prefs = context.getSharedPreferences(INTER_PROC_PREFS, Context.MODE_MULTI_PROCESS);
		return prefs.getInt("numberOfInputFiles", -1);
	}
	
	public static void setIsInSoundReplace (Context context, boolean value) {
		Log.i(TAG, "setIsInSoundReplace: " + value);
		// The context is ignored; the value sits only in a static field for the current process
		// and is lost when the process restarts.
		_isInSoundReplace = value;
	}
	
	public static boolean getIsInSoundReplace (Context context) {
		return _isInSoundReplace;
	}
	
	public static boolean isICSOrAbove() {
		
		boolean isICSOrAbove = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
            isICSOrAbove = true;  
        } 
		
		return isICSOrAbove;
	}
	
    /** static function for external access
     * Determines and return the file (input path) type: 0 - video, 1 - audio, 2 - pic, 3 - unknown
     */
    public static int getFileTypeFromFilePath(String inPath) {
    	int fileType = FILE_TYPE_UNKNOWN;
    	// The extension is the text after the last dot: "/x/Clip.MP4" gives "MP4", which
    	// lowercases to "mp4" and returns FILE_TYPE_VIDEO. With no dot, lastIndexOf returns -1, so
    	// the whole path is compared and the result is FILE_TYPE_UNKNOWN. A dot only in a folder
    	// name, as in "/a.b/clip", gives "b/clip", which is also unknown.
    	String extention = inPath.substring(inPath.lastIndexOf(".") + 1);
    	
        if (    extention.toLowerCase().equals("mp3") || 
                extention.toLowerCase().equals("wav") ||
                extention.toLowerCase().equals("ogg") ||
                extention.toLowerCase().equals("m4a") ||
                extention.toLowerCase().equals("aac") ||
                extention.toLowerCase().equals("aax") ||
                extention.toLowerCase().equals("wma")  ) {
                fileType = FILE_TYPE_AUDIO;
        }
        else if (   extention.toLowerCase().equals("jpg") ||
                extention.toLowerCase().equals("bmp") ||
                extention.toLowerCase().equals("png") ||
                extention.toLowerCase().equals("jpeg") ) {
            fileType = FILE_TYPE_PIC;
        }
        else if (   extention.toLowerCase().equals("mp4") ||  
        		extention.toLowerCase().equals("webm") ||	                    
        		extention.toLowerCase().equals("3gp") ||
        		extention.toLowerCase().equals("3g2") ||
                extention.toLowerCase().equals("flv") ||
                extention.toLowerCase().equals("avi") ||  
                extention.toLowerCase().equals("mpeg") || 
                extention.toLowerCase().equals("asf") || 
                extention.toLowerCase().equals("mpg") || 
                extention.toLowerCase().equals("mov") || 
                extention.toLowerCase().equals("rm") || 
                extention.toLowerCase().equals("swf") || 
                extention.toLowerCase().equals("vob") ||
                extention.toLowerCase().equals("mkv") ||
                extention.toLowerCase().equals("mts") || 
                extention.toLowerCase().equals("m4v") ||
                extention.toLowerCase().equals("h264") || 
                extention.toLowerCase().equals("wmv")                    ) {
                fileType = FILE_TYPE_VIDEO;
        }
    	// Every extension not listed above, including an empty one from a trailing dot, stays
    	// FILE_TYPE_UNKNOWN.
    	return fileType;    
    }
    
    public static void setAdTimer(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	// Stores wall-clock milliseconds, which isAdTimerFinished compares against the current
    	// time.
    	editor.putLong("ad_timer", System.currentTimeMillis());
    	editor.commit();
    }
    
    public static boolean isAdTimerFinished(Context context) {
    	boolean finished = false;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	long adTime = prefs.getLong("ad_timer", -1);
    	// -1 means the timer was never set, so the interval counts as finished.
    	if (adTime  == -1) {
    		Log.d(TAG, "Ad timer -1 returning true");
    		return true;
    	}
    	long diff = System.currentTimeMillis() - adTime;
    	Log.d(TAG, "Ad timer diff: " + diff + " (needs: " + AD_TIMER_MAX_DIFF + ")");
    	// The test is strictly greater than 900000 ms: a timer set 10 minutes ago gives a diff of
    	// 600000, so the method returns false; at 16 minutes the diff is 960000 and it returns
    	// true.
    	if (diff > AD_TIMER_MAX_DIFF)
    		finished = true;
    	
    	return finished;
    }
    
    
	
}
