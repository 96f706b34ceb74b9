/*
 * Covers the Crop wizard in two cases. In the first, a typed crop box is applied to a picked clip
 * and shows again on the next visit. In the second, a manual resolution with an empty width is
 * refused before any conversion starts.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.text;
import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class CropWizTest extends AppTest {

	@Test
	public void cropsTheBoxAndKeepsItForTheNextVisit() throws Exception {
		File input = WizardFlowTest.clip("picked/clip.mp4");
		MainAct main = startMain();
		main.findViewById(R.id.startCropWiz).performClick();
		// The activity is built with a controller rather than openWizard, so this visit can be
		// ended through its lifecycle before the wizard is opened again.
		ActivityController<CropWiz> visit = Robolectric.buildActivity(CropWiz.class, shadowOf(main).getNextStartedActivity()).setup();
		CropWiz wizard = visit.get();
		useBuiltInChooser(wizard);
		wizard.findViewById(R.id.select_button_crop).performClick();
		chooserReturns(wizard, input);
		setText(wizard, R.id.crop_width_edit, "64");
		setText(wizard, R.id.crop_height_edit, "48");
		setText(wizard, R.id.top_left_x_edit, "16");
		setText(wizard, R.id.top_left_y_edit, "8");
		runWizard(wizard);
		// The output size equals the typed width and height; the offsets 16 and 8 only move where
		// the box sits.
		assertEquals("64\n48", probe(outputOf(wizard), "stream=width,height", "-select_streams", "v"));

		// leave it; the next visit shows the same box
		visit.pause().stop().destroy();
		CropWiz next = openWizard(R.id.startCropWiz, CropWiz.class);
		assertEquals("64", text(next, R.id.crop_width_edit));
		assertEquals("48", text(next, R.id.crop_height_edit));
		assertEquals("16", text(next, R.id.top_left_x_edit));
		assertEquals("8", text(next, R.id.top_left_y_edit));
	}

	@Test
	public void aManualSizeWithoutAWholeWidthIsRefused() {
		CropWiz wizard = openWizard(R.id.startCropWiz, CropWiz.class);
		choose(wizard, R.id.size_spinner, "Manual");
		setText(wizard, R.id.res_x_manual_edit, "");
		setText(wizard, R.id.res_y_manual_edit, "60");
		wizard.convertButton.performClick();
		// The message argument is the width and height joined by an x, so an empty width yields
		// "x60".
		assertEquals(wizard.getString(R.string.resolution_invalid_message, "x60"), errorDialogMessage());
		// A null progressBar shows that no conversion was started.
		assertNull(wizard.progressBar);
	}
}
