package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SegmentWizTest extends AppTest {

	@Test
	public void trimsTheDemoVideo() throws Exception {
		SegmentWiz wizard = openWizard(R.id.startSegmentWiz, SegmentWiz.class);
		runWizard(wizard);
		assertTrue(wizard.playButton.isEnabled());
		assertEquals(2.0, Double.parseDouble(probe(outputOf(wizard), "format=duration")), 0.3);
	}
}
