/*
 * Shows the policy dialog until the stored policy version equals this build's, then starts the
 * device-id SDK. onUserAgree fills the shared CanisMinor instance with a config, a Centaurus store
 * and a handler on its own looper thread. It then runs bootstrap on a separate thread, so the
 * activity does not wait for it.
 */
package demo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;

import com.tencent.turingfd.sdk.ams.ad.AgreementListener;
import com.tencent.turingfd.sdk.ams.ad.CanisMinor;
import com.tencent.turingfd.sdk.ams.ad.Centaurus;
import com.tencent.turingfd.sdk.ams.ad.DeviceUtil;
import com.tencent.turingfd.sdk.ams.ad.TuringConfig;

import demo.policy.IUserRightDialogListenner;
import demo.policy.UserRightDialog;

public class MainActivity extends Activity implements IUserRightDialogListenner {
	public static MainActivity me;

	// the policy version this build ships; stored when the user agrees
	public String curLastPolicyVersion = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		// getValue answers "" when nothing is stored, which never equals "1", so the dialog shows
		// on first launch.
		if (!curLastPolicyVersion.equals(MySharedPreferences.getValue(MySharedPreferences.LAST_POLICY_VERSION))) {
			new UserRightDialog(this, this).show();
		} else {
			onUserAgree();
		}
	}

	/**
	 * Starts the device-id SDK, once per process.
	 */
	@Override
	public void onUserAgree() {
		final CanisMinor minor = CanisMinor.INSTANCE;
		// running is set before any setup, so a second call, such as from a recreated activity,
		// returns here and keeps the first config and handler.
		if (minor.running) {
			return;
		}
		minor.running = true;
		Context context = getApplicationContext();
		synchronized (DeviceUtil.class) {
			DeviceUtil.appContext = context;
		}
		TuringConfig config = new TuringConfig();
		config.context = context;
		config.autoRequest = true;
		config.refreshSid = true;
		// The listener reads the stored version again on each call, so it follows whatever is
		// stored at that moment rather than the value at startup.
		config.agreementListener = new AgreementListener() {
			@Override
			public boolean userAgreement() {
				return curLastPolicyVersion.equals(MySharedPreferences.getValue(MySharedPreferences.LAST_POLICY_VERSION));
			}
		};
		minor.config = config;
		minor.store = new Centaurus();
		HandlerThread thread = new HandlerThread("turingfd");
		thread.start();
		// MessageHandler is an inner class bound to minor. Its messages are handled on the
		// turingfd thread, not the main thread.
		minor.handler = minor.new MessageHandler(thread.getLooper(), context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				CanisMinor.bootstrap(minor);
			}
		}, "turingfd-start").start();
	}
}
