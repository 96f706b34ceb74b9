/*
 * Opens the Prefs screen under Robolectric and checks that clicking the IsAndroidSelector
 * preference switches the stored choice from the system picker to the built-in chooser.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PrefsTest extends AppTest {

	@Test
	public void theSelectorSwitchChoosesTheAndroidPickerOrTheBuiltInChooser() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// A freshly set-up screen starts on the system picker.
		assertTrue(Prefs.isAndroidSelector(prefs));
		Preference selector = prefs.findPreference("IsAndroidSelector");
		selector.performClick(prefs.getPreferenceScreen());
		assertFalse(Prefs.isAndroidSelector(prefs));
	}
}
