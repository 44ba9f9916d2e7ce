/*
 * Serves two roles. Other tests call launch to get a running VIP777 whose billing service can be
 * bound, and call settle after each action to drain pending work. Run as a test, run replays a
 * script of calls from a file. After each line, report prints only what is new since its last
 * call: toasts, a new dialog, started activities and native log lines, tracked through the three
 * fields.
 */
package com.lantafen.vip777doithuong;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Button;

import card.lib.util.FacebookHelper;

import com.android.vending.billing.BillingServiceStandIn;
import com.facebook.Settings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches VIP777 under Robolectric as Android would, then plays the native game's part
 * from the file of calls named by -Dcalls, one a line: "NAME ARGS" calls the public method NAME of
 * VIP777, "FacebookHelper.NAME ARGS" a static of FacebookHelper, and "click positive|negative"
 * presses a button of the dialog shown. After each line it prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The counts and the dialog already printed, so that report prints each item only once.
	 */
	private int logsSeen;
	private int toastsSeen;
	private AlertDialog dialogSeen;

	/**
	 * Android's part: the app is installed signed (a placeholder certificate), Google Play's
	 * billing stand-in is there to bind, then the launcher activity starts.
	 */
	public static VIP777 launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so code that reads the package's signatures at start
		// finds one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("00")};
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn(app));
		// setup runs create, start, postCreate, resume and visible, so the game is fully on screen
		// when returned.
		VIP777 game = Robolectric.buildActivity(VIP777.class).setup().get();
		settle();
		return game;
	}

	/** Lets the main looper and the SDK's background work finish. */
	public static void settle() {
		// The loop needs the executor's active count and queue, so the executor is cast to
		// ThreadPoolExecutor.
		ThreadPoolExecutor background = (ThreadPoolExecutor) Settings.getExecutor();
		// Repeats because either side can hand work to the other: main-looper tasks may start
		// background jobs, and those may post back. It stops only when both are empty at the same
		// check.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets background threads pick up tasks or post back before the
				// next check.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (background.getActiveCount() > 0 || !background.getQueue().isEmpty()
				|| !shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void run() throws Exception {
		VIP777 game = launch();
		report();
		// The script path comes from the calls system property; without it Paths.get gets null and
		// the test fails.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			// Splits only at the first space, so "click positive" gives ["click", "positive"], and
			// for a call head[1] keeps the rest with its spaces.
			String[] head = line.trim().split(" ", 2);
			if (head[0].equals("click")) {
				// Any word other than positive presses the negative button.
				int which = head[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
				ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
			} else {
				call(game, head[0], head.length > 1 ? head[1] : "");
			}
			settle();
			report();
		}
	}

	private void call(VIP777 game, String name, String rest) throws Exception {
		Class<?> owner = VIP777.class;
		if (name.startsWith("FacebookHelper.")) {
			owner = FacebookHelper.class;
			name = name.substring("FacebookHelper.".length());
		}
		// The first public method with that name is used, so overloads are not told apart.
		for (Method method : owner.getMethods()) {
			if (method.getName().equals(name)) {
				Class<?>[] types = method.getParameterTypes();
				// A method with one parameter gets the whole rest, so a JSON payload containing
				// spaces stays intact. With more parameters the words are split at spaces: "com.x
				// true" for OpenMarket2 gives a String and a boolean.
				String[] words = types.length == 1 ? new String[] {rest} : rest.split(" ");
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					// The word null passes null; other words are converted for int or boolean
					// parameters and passed as strings otherwise.
					args[i] = words[i].equals("null") ? null
							: types[i] == int.class ? Integer.valueOf(words[i])
							: types[i] == boolean.class ? Boolean.valueOf(words[i]) : words[i];
				}
				// Static FacebookHelper methods are invoked with no receiver.
				Object result = method.invoke(owner == VIP777.class ? game : null, args);
				if (method.getReturnType() != void.class) {
					System.out.println("return: " + result);
				}
				return;
			}
		}
		System.out.println("no such method: " + name);
	}

	private void report() {
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Compared by identity, so a dialog is printed only when a new one has appeared.
		if (dialog != null && dialog != dialogSeen) {
			dialogSeen = dialog;
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
					+ " | icon " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(dialog).getIconId())
					+ " | " + buttonText(dialog, AlertDialog.BUTTON_POSITIVE) + " | " + buttonText(dialog, AlertDialog.BUTTON_NEGATIVE));
		}
		Intent started;
		// Taking each started intent off the queue keeps it from being printed again.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("started: " + started.getAction() + " " + started.getData() + " "
					+ started.getComponent() + (started.getExtras() == null ? "" : " " + started.getExtras()));
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("vip777");
		// logsSeen moves past each printed line, so only new log lines are printed.
		for (; logsSeen < logs.size(); logsSeen++) {
			System.out.println("native: " + logs.get(logsSeen).msg);
		}
	}

	private static String buttonText(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		// A dialog without that button prints a dash.
		return button == null ? "-" : button.getText().toString();
	}
}
