/*
 * Renders the launcher screen off-device. MainAct is set up from a launcher intent, and its decor
 * view is measured and laid out at 720 by 1280. The view is then drawn into a bitmap saved as
 * target/MainAct.png, and the labels of its visible buttons are printed.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app in its host: the manifest's launcher activity under Robolectric (README: mvn test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainAct.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Measure and layout must come before draw, or the decor view has no size to paint; NATIVE
		// graphics mode makes the drawing produce real pixels.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/MainAct.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MainAct shows (picture in target/MainAct.png):");
		printButtons(root);
	}

	private static void printButtons(View view) {
		// isShown also requires every ancestor to be visible, so buttons inside hidden groups are
		// skipped.
		if (view instanceof Button && view.isShown()) {
			System.out.println("  [" + ((Button) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
