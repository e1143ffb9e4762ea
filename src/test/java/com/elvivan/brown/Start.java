/*
 * Runs as a single test with native graphics so that drawing produces real pixels. It builds
 * LoginActivity and gives background work several seconds to finish. If the login screen started
 * another activity, that activity is built and becomes the screen to report. A recursive walk then
 * prints the visible texts, and the decor view is drawn into a bitmap.
 */
package com.elvivan.brown;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivan.brown.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.BrownServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the replacement server when it is not running, runs the launcher under
 * Robolectric with the real BrownApplication, prints what the first screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		BrownServer.ensureStarted();
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity shown = login;
		// Fifty rounds of idling the main looper with a 100 ms sleep each give about five seconds
		// of real time for work on other threads to post its results back to the main thread.
		for (int i = 0; i < 50; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// getNextStartedActivity consumes the recorded intent. Null means the launcher never moved
		// on, and then the login screen itself is captured.
		final android.content.Intent next = shadowOf(login).getNextStartedActivity();
		if (next != null) {
			System.out.println("The launcher opened " + next.getComponent().getClassName());
			// The activity is built from the component's class name with that same intent, so it
			// sees the extras it was started with. The cast assumes the component is an Activity.
			shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		final View root = shown.getWindow().getDecorView();
		System.out.println("Screen " + shown.getClass().getSimpleName() + " shows:");
		print(root);
		// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
		// width or height, as for a root that was never laid out.
		final Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void print(final View v) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole. TextViews with empty text are walked but not printed.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
