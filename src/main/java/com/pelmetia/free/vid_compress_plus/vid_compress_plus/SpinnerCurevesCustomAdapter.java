package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Curves spinner adapter: position 0 is no curves, 1-9 are ffmpeg curves presets,
 * from 10 on one entry per .acv file copied from the assets (name lowercased, spaces to _, + .acv).
 */
public class SpinnerCurevesCustomAdapter extends ArrayAdapter<String> {

	public static String[] strings = { 
		"None",
		"Color Negative", "Cross Process", "Darker", "Increase Contrast", "Lighter",
		"Medium Contrast", "Negative", "Strong Contrast", "Vintage",
		"Warm", "Cool", "Faded", "High Contrast", "Low Contrast", "Brighten",
		"Deep Shadows", "Red Tint", "Green Tint", "Blue Tint", "Sepia", "Matte" };

	public SpinnerCurevesCustomAdapter(Context context, int resource, String[] objects) {
		super(context, resource, R.id.curve_name, objects);
	}
}
