/*
 * Reads and writes strings in the private preferences file "demo", reached through MyApp.me, so it
 * works only after MyApp.onCreate has run. A missing key reads as "". apply writes to disk in the
 * background, though the new value is visible to getValue at once.
 */
package demo;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	public static final String LAST_POLICY_VERSION = "LAST_POLICY_VERSION";

	private static SharedPreferences preferences() {
		return MyApp.me.getSharedPreferences("demo", Context.MODE_PRIVATE);
	}

	public static void setValue(String key, String value) {
		preferences().edit().putString(key, value).apply();
	}

	public static String getValue(String key) {
		return preferences().getString(key, "");
	}
}
