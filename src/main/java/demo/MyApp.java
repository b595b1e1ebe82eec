/*
 * Keeps the running Application in the static me, set in onCreate, for code without a Context, and
 * holds the asset URLs of the two policy pages.
 */
package demo;

import android.app.Application;

public class MyApp extends Application {
	public static MyApp me;

	public String userRightPolicyUrl = "file:///android_asset/htmls/user_policy.html";
	public String privacyPolicyUrl = "file:///android_asset/htmls/privacy_policy.html";

	@Override
	public void onCreate() {
		super.onCreate();
		me = this;
	}
}
