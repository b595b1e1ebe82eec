/*
 * Lets the web page open either policy in a PolicyViewDialog, using the URLs held by MyApp.me.
 */
package demo.policy;

import android.webkit.JavascriptInterface;

import demo.MainActivity;
import demo.MyApp;

public class UserRightContentInterface {
	@JavascriptInterface
	public void viewUserPolicy() {

		// JavaScript interface calls arrive on a background thread, so the dialog is built on the
		// UI thread.
		MainActivity.me.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new PolicyViewDialog(MainActivity.me, MyApp.me.userRightPolicyUrl).show();
			}
		});
	}

	@JavascriptInterface
	public void viewPrivacyPolicy() {

		MainActivity.me.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new PolicyViewDialog(MainActivity.me, MyApp.me.privacyPolicyUrl).show();
			}
		});
	}
}
