/*
 * Both public methods build an ACTION_SENDTO mailto intent for the address and differ only in the
 * subject extra; the activity starts it on its UI thread.
 */
package card.lib.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the mail app addressed to the given address, with a subject that tells feedback and
 * support apart.
 */
public class EmailHelper {
	private static final EmailHelper instance = new EmailHelper();

	public static EmailHelper getInstance() {
		return instance;
	}

	public void feedBackCardPro(Activity activity, String address) {
		sendMail(activity, address, "Feedback");
	}

	public void callSupport(Activity activity, String address) {
		sendMail(activity, address, "Support");
	}

	private void sendMail(final Activity activity, String address, String subject) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// runOnUiThread runs the start at once on the UI thread and posts it from any other
		// thread, so callers on any thread can use these methods.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivity(intent);
			}
		});
	}
}
