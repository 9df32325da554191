/*
 * Runs as a program: main hands its arguments to the JUnit test through a system property and
 * exits with 0 only when the test passed. The test follows the launch, the next started activity
 * and, after Save, either a further activity or the same screen again. At each step it prints
 * every TextView's id and text.
 */
package com.telvalin.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvalin.talk.ui.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Starts the app as the launcher does, under Robolectric, with the provisioning server stand-in on
 * loopback, and prints each screen it reaches. Given "username password phone" it also fills the
 * registration screen with them and presses Save.
 */
public class Start extends AppCase {

	public static void main(String[] args) {
		// JUnitCore runs the test in this JVM, so the property carries the arguments; no arguments
		// give an empty string.
		System.setProperty("talk.login", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		print(screen);
		if (screen.isFinishing()) {
			return;
		}
		screen = open(nextStarted());
		print(screen);
		// An empty property splits into one element, so without exactly three words the form is
		// left alone.
		String[] login = System.getProperty("talk.login").split(" ");
		if (screen instanceof UserInfoActivity && login.length == 3) {
			enter(screen, login[0], login[1], login[2]);
			View save = screen.findViewById(R.id.screen_btnsubmit);
			save.performClick();
			// Ends when Save starts an activity or is enabled again after a refusal; the empty
			// Intent, with no component, marks the refusal.
			Intent next = await(() -> {
				Intent started = shadowOf(app()).getNextStartedActivity();
				return started != null ? started : save.isEnabled() ? new Intent() : null;
			});
			print(next.getComponent() != null ? open(next) : screen);
		}
	}

	private static void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title \"" + screen.getTitle() + "\"");
		print(screen.findViewById(android.R.id.content));
		// A dismissed dialog from an earlier step is skipped, since only one still showing is
		// printed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  Dialog: " + shadowOf(dialog).getMessage().toString().trim());
		}
	}

	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, e.g. [Enter Username].
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
	}
}
