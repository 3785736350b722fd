/*
 * Walks the app from its launcher entry through each activity that a screen starts, then dumps the
 * last screen. start builds and sets up each activity with the intent that started it. It then
 * drains the main looper and takes the next started intent as the next step. print walks the final
 * decor view depth first. The decor view is then drawn into a bitmap of its own size.
 */
package com.letv.superbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (not a test): Robolectric, the host, opens the manifest's launcher activity as
 * Android would, follows the activities it starts, prints the texts the last screen shows and
 * writes its screenshot to target/screen.png. The cloud server replacement is up (HostApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		// If no activity starts another, the loop ends. If the package has no launcher intent, the
		// loop never runs and activity stays null.
		while (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("== " + cls.getSimpleName());
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Draining the main looper runs work that the activity posted during setup before the
			// started intent is read. Work such as a redirect sent from a handler would otherwise
			// be missed.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent it returns, so each screen is visited
			// once and only the first activity a screen starts is followed.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		print(root);
		// Width and height come from the layout pass in setup(). The native graphics mode lets
		// draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText is tested first because it is also a TextView. Inputs print their hint in
		// brackets instead of their text, and empty labels print nothing.
		if (view instanceof EditText) {
			System.out.println("[" + ((EditText) view).getHint() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
