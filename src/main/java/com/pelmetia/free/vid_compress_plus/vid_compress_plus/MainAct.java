/*
 * Main menu activity that sets up the toolbar, the in-app purchase helper and the shared folders,
 * then sends each wizard button to its own activity and each help button to a numbered dialog.
 * onCreate wires the buttons, copies the license and demo files, and creates the default output
 * folder on first run. The options menu is built in createOptionMenu, both from
 * onCreateOptionsMenu and again from onResume, so the pro item shows or hides with the current pro
 * flag. onOptionsItemSelected handles those items. A purchase started there comes back through
 * onActivityResult under request code 10001.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils.FileUtils;

public class MainAct extends Base {


	/**
	 * Preferences helper bound to the application context rather than the activity. It is rebuilt
	 * in onCreate and again on every onResume.
	 */
	private Prefs _prefs;
	
	
    @Override
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every button lookup would
        // return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Runtime permission check, run before the file copies further down that write to the work
        // and demo folders.
        GeneralUtils.checkForPermissionsMAndAbove(this, false);
        
        _prefs = new Prefs();
		_prefs.setContext(getApplicationContext());
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must run first, because getSupportActionBar returns null until a
        // toolbar has been installed.
        setSupportActionBar(toolbar);
        // In-app billing setup starts in onCreate, so the helper is already being prepared by the
        // time the pro menu item can be tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        
        //************************************************************************
        new InAppPurchase().setupIAB(true);
        //************************************************************************
        
        Button resWizButton = (Button) findViewById(R.id.startResWiz);   
        // Each wizard button found here has a matching help button in the next block, and each
        // pair is wired together further down.
        Button rotateSectionWizButton = (Button) findViewById(R.id.startRotateSectionWiz);   
        Button segmentWizButton = (Button) findViewById(R.id.startSegmentWiz); 
        Button audioSegmentWizButton = (Button) findViewById(R.id.startAudioSegmentWiz);   
        Button cropWizButton = (Button) findViewById(R.id.startCropWiz);   
        Button soundExWizButton = (Button) findViewById(R.id.startSoundExWiz); 
        Button picExWizButton = (Button) findViewById(R.id.startPicExWiz); 
        Button audioTransWizButton = (Button) findViewById(R.id.startAudioTransWiz); 
        Button reencodeAudioWizButton = (Button) findViewById(R.id.startReencodeAudionWiz); 
        Button compressWizButton = (Button) findViewById(R.id.startCompressWiz);		
        Button qrotWizButton = (Button) findViewById(R.id.startQrotWiz); 
        Button soundReplaceWizButton = (Button) findViewById(R.id.startSoundReplaceWiz);
        Button effectsWizButton = (Button) findViewById(R.id.startEffectsWiz);
        Button effectsWiz2Button = (Button) findViewById(R.id.startEffectsWiz2);
        Button videoSpeedWizButton = (Button) findViewById(R.id.startVideoSpeedWiz);
        Button videoMergeWizButton = (Button) findViewById(R.id.startVideoMergeWiz);
        Button cutOutWizButton = (Button) findViewById(R.id.startCutOutWiz);
        
        // Help buttons only open an explanatory dialog and never start an activity.
        Button resWizHelpButton = (Button) findViewById(R.id.startResWizHelp);      
        Button rotateSectionWizHelpButton = (Button) findViewById(R.id.startRotateSectionWizHelp);      
        Button qrotWizHelpButton = (Button) findViewById(R.id.startQrotWizHelp);
        Button segmentHelpButton = (Button) findViewById(R.id.startSegmentHelp); 
        Button audioSegmentHelpButton = (Button) findViewById(R.id.startAudioSegmentHelp); 
        Button cropWizHelpButton = (Button) findViewById(R.id.startCropWizHelp); 
        Button soundExWizHelpButton = (Button) findViewById(R.id.startSoundExWizHelp);
        Button picExWizHelpButton = (Button) findViewById(R.id.startPicExWizHelp);
        Button audioTransWizHelpButton = (Button) findViewById(R.id.startAudioTransWizHelp);
        Button reencodeAudioWizHelpButton = (Button) findViewById(R.id.startReencodeAudionWizHelp);
        Button compressWizHelpButton = (Button) findViewById(R.id.startCompressWizHelp);  
        Button soundReplaceHelpButton = (Button) findViewById(R.id.startSoundReplaceHelp);
        Button effectsWizHelpButton = (Button) findViewById(R.id.startEffectsWizHelp);
        Button effectsWiz2HelpButton = (Button) findViewById(R.id.startEffectsWizHelp2);
        Button videoSpeedWizHelpButton = (Button) findViewById(R.id.startVideoSpeedWizHelp);
        Button videoMergeWizHelpButton = (Button) findViewById(R.id.startVideoMergeWizHelp);
        Button cutOutWizHelpButton = (Button) findViewById(R.id.startCutOutWizHelp);
        
        
        _prefs = new Prefs();
		_prefs.setContext(getApplicationContext());

		
        // Every wizard listener below calls startAct with a target activity class, and every help
        // listener calls showDialog with a fixed numeric id. When adding a wizard, add both
        // listeners and give the help dialog an id not already used here.
        rotateSectionWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(RotateSectionWiz.class);
				
			}
		});
        
        rotateSectionWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Activity.showDialog builds the dialog through onCreateDialog the first time an
				// id is used, then reuses it, so this id must be one that the dialog factory
				// recognises.
				showDialog(60);
				
			}
		});
        
        cropWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(CropWiz.class);
				
			}
		});
        
        cropWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help ids used by this screen are 11 through 31 in odd steps and 50 through
				// 60 in even steps. Id 0 is taken by the About menu item.
				showDialog(11);
				
			}
		});
        
        qrotWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(QuickRotateWiz.class);
				
			}
		});
        
        qrotWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(27);
				
			}
		});
        
        segmentWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(SegmentWiz.class);
				
			}
		});
        
        segmentHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(13);
				
			}
		});
        
        audioSegmentWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(AudioSegmentWiz.class);
				
			}
		});
        
        audioSegmentHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(31);
				
			}
		});
        
        resWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ResolutionWiz.class);
				
			}
		});
        
        resWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(15);
				
			}
		});
        
        soundExWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ExtractSoundWiz.class);
				
			}
		});
        soundExWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(17);
				
			}
		});
        
        picExWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ExtractPicWizard.class);
				
			}
		});
        
        picExWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(19);
				
			}
		});
        
        audioTransWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(TransAudioWiz.class);
				
			}
		});
        
        audioTransWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(21);
				
			}
		});
        
        reencodeAudioWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ReEncodeAudioWiz.class);
				
			}
		});
        
        reencodeAudioWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(23);
				
			}
		});
        
        
        compressWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(CompressWiz.class);
				
			}
		});
        
        compressWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(25);
				
			}
		});
        
        soundReplaceWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(SoundReplaceWiz.class);
				
			}
		});
        
        soundReplaceHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(29);
				
			}
		});
        
        effectsWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(EffectsWiz.class);
				
			}
		});
        
        effectsWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(50);
				
			}
		});
        
        effectsWiz2Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(EffectsWiz2.class);
				
			}
		});
        
        effectsWiz2HelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(56);
				
			}
		});
        
        videoSpeedWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(VideoSpeedWiz.class);
				
			}
		});
        
        videoSpeedWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(52);
				
			}
		});
        
        videoMergeWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(VideoMergeWiz.class);
				
			}
		});
        
        videoMergeWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(54);
				
			}
		});
        
        cutOutWizButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(CutOutWiz.class);
				
			}
		});
        
        cutOutWizHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(58);
				
			}
		});
        
        
        //********************************
        // Demo videos
        //********************************
        // License file
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
        // The license is copied into workFolder before the isLicenseValid check below, and both
        // copies skip files that are already present. workFolder, demoVideoFolder and
        // defaultOutFolder are inherited from Base.
        FileUtils.copyDemosFromAssetsToSDIfNeeded(this, demoVideoFolder);
        //********************************
        
        //********************************
        // default out folder
        //********************************
        
        if (GeneralUtils.checkIfFolderExists(defaultOutFolder) == false){
        	// Only runs when the folder is missing, so an output path the user picked later is not
        	// overwritten on each launch. A fresh install creates the folder and stores it as the
        	// output path.
        	GeneralUtils.createFolder(defaultOutFolder);
			Log.d("ffmpeg4android","defaultOutFolder : " + defaultOutFolder + " created");
			Prefs.setOutputFolderPath(defaultOutFolder, getApplicationContext());
			
        }
        
        // The license result is only logged and does not change control flow.
        Log.i("ffmpeg4android", "License check RC: " + GeneralUtils.isLicenseValid(getApplicationContext(), workFolder));
        
        // Ad calls come last, after preferences and folders are set up.
        showNativeAdIfNeeded();
        requestInterAds();
    }
    
    /**
     * Pro users return at the first check. Every other path reaches the second log line and
     * displays nothing.
     */
    private void showNativeAdIfNeeded() {
         if (Prefs.isPro(getApplicationContext())) {
             Log.i("ffmpeg4android", "Pro, not showing Ads");
             return;
         }
         
		Log.i("ffmpeg4android", "showNativeAds is false, not showing Ads");

    }
    
    
    
    @Override
	protected void onResume() {
		super.onResume();
		
		Log.d("ffmpeg4android", "Main onResume called");
		
		// _menu is still null if onCreateOptionsMenu has not run yet. Otherwise the menu is
		// cleared and rebuilt, so a pro purchase completed while this screen was hidden removes
		// the pro item.
		if (_menu != null) {
			_menu.clear();
			createOptionMenu();
			
		}
		
		// Recreated on each resume, so the helper holds a fresh context after returning from the
		// preferences screen.
		_prefs = new Prefs();
		_prefs.setContext(getApplicationContext());
		
	}
    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ffmpeg4android", "Main onDestroy()");
		
	}


	//*********************************************
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Menu
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	//*********************************************
	private void createOptionMenu() {
		
		//*******************************
		// MENU_PRO
		//*******************************
		if (Prefs.isPro(getApplicationContext()) == false) {
			// The pro item is added only when the pro flag is false. Its id 35345 is the value the
			// switch in onOptionsItemSelected checks to start the purchase dialog.
			Log.i("ffmpeg4android", "BaseActivity adding pro option to menu");
			// A failure here is caught and logged, so the preferences, tips, tutorial and About
			// items after it are still added.
			try {
                _menu.add(Menu.NONE, 35345, Menu.NONE, "").setIcon(R.mipmap.ic_pro).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            catch (Throwable e) {
                Log.e("ffmpeg4android", "_menu.add pro failed, probably old device");
            }
		} else {
			Log.d("ffmpeg4android", "Its already pro, not adding pro option");
		}
		
		
		//*******************************
		// MENU_PREFERENCES
		//*******************************
			
		_menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		
		//*******************************
		// MENU_TIPS
		//*******************************
			
		_menu.add(4, 39, 4, R.string.menu_tips).setIcon(android.R.drawable.ic_menu_help);
		
		//*******************************
		// MENU_SHOWCASE
		//*******************************
			
		_menu.add(5, 40, 5, R.string.show_tutorial).setIcon(android.R.drawable.ic_menu_help);
		
		//*******************************
		// MENU_ABOUT
		//*******************************
		
		_menu.add(6, 4, 5, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		
		
	}
	
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The menu is kept in the inherited _menu field so onResume can clear and refill it later.
		_menu = menu;
		
		createOptionMenu();
		
		// Returning true makes the menu visible.
		return true;
		
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    		
    	Log.i("ffmpeg4android", "MainAct onMenuItemSelected: " + item.getItemId());
		// Item ids come from createOptionMenu: 4 is About, 40 is the tutorial, 36 is preferences,
		// 39 is tips and 35345 is buy pro. Any other id, such as the Up arrow, falls through to
		// the final return true.
		switch (item.getItemId()) {
		case 4:

			Log.d("ffmpeg4android", "MENU_ABOUT selected.");
			// Dialog id 0 is the About dialog, separate from the numeric help ids used by the
			// buttons.
			showDialog(0);

		break;
		
		case 40:
			
	        // The showcase flag is stored before CompressWiz starts, so that activity can read it
	        // and run the tutorial.
	        Prefs.setShowCase(getApplicationContext(), true);
	        // Start tutorial
			startAct(CompressWiz.class);
			return true;

		case 36:
			
			// Opens the Prefs activity, which is also used here as the preferences helper object.
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);

		break;
		
		case 39:
            
            // Tips open as an external web page through an ACTION_VIEW intent, handled by whatever
            // browser is installed.
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse("http://blog.example/2012/09/videokit-wizard-and-apps-tips-and-tricks.html"));
            startActivity(intent1);
            
        break;
        
        case 35345:
			Log.d("ffmpeg4android", "Buy pro clicked");
			// Billing setup runs again before the dialog, so the helper is prepared before
			// launchPurchaseFlow can be called.
			new InAppPurchase().setupIAB(true);
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			String buyProTitle = getString(R.string.buy_pro); 
			String buyProMsg = getString(R.string.buy_pro_msg);
			adb.setTitle(buyProTitle).setMessage(buyProMsg);
			adb.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Request code 10001 must match the check in onActivityResult, or the purchase
					// result would never reach onActivityResultIAB. A new InAppPurchase instance
					// supplies the finish listener.
					Base.mHelper.launchPurchaseFlow(MainAct.this, "video_compress_plus_pro", 10001,
							MainAct.this.new InAppPurchase().mPurchaseFinishedListener, "");
					
				}
			});
			adb.setNegativeButton(getString(R.string.maybe_later), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing "maybe later" only logs and leaves the menu unchanged.
					Log.i("ffmpeg4android", "cancel clicked, doing nothing");
					
				}
			});
			
			adb.create().show();
			
			return true;
		}
		// Every handled item consumes the event, including ids not listed in the switch.
		return true;
		
	}
	
	/**
	 * Each wizard is started as a plain explicit intent with no extras. The log line records which
	 * class was launched.
	 */
	private void startAct(Class actName) {
			Intent intent = new Intent(this, actName);
			Log.d("ffmpeg4android", "Starting act:" + actName);
			startActivity(intent);
	}
	
	//******************************************************
	// End of Menu
	//******************************************************
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A null result intent is dropped before the request code is checked, even for the
		// purchase flow.
		if (data == null) {
			return;
		}
		
		// Only the billing request code is routed; any other request code is ignored.
		if (requestCode == 10001) {
			onActivityResultIAB(requestCode, resultCode, data);
			return;
		} 

	}
	
}
