/*
 * Launch tests for the main activity, run under Robolectric. Each test starts a local id server
 * and a fresh CanisMinor. It then drives the agreement dialog: agree, disagree and its
 * confirmation, back key, and the policy links. Agreeing stores the policy version and lets the
 * SDK's start thread request an id, whose stored fields are then checked. tearDown waits for that
 * thread before stopping the server.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.kzgame.dino.ylh.R;
import com.tencent.turingfd.sdk.ams.ad.CanisMinor;
import com.tencent.turingfd.sdk.ams.ad.Centaurus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import demo.policy.PolicyViewDialog;
import demo.policy.UserRightContentInterface;
import demo.policy.UserRightDialog;
import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private IdServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = StartApp.startHost();
        app = RuntimeEnvironment.getApplication();
        // A new instance per test, so the running flag and cached id checked below never carry
        // over from an earlier test.
        CanisMinor.INSTANCE = new CanisMinor();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server only after the start thread ends keeps a late id request from
        // reaching a closed server.
        awaitSdkStart();
        server.stop();
    }

    // joins the SDK's start thread, which ends once its id request is answered
    static void awaitSdkStart() throws InterruptedException {
        // If no thread has that name, nothing is joined and the method returns at once; a found
        // thread is waited on for at most 30 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("turingfd-start".equals(thread.getName())) {
                thread.join(30000);
            }
        }
    }

    private Dialog launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The latest dialog may be one shown by an earlier launch in the same test, which is what
        // the second launch below relies on.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchShowsAgreementDialogAndAnAgreedLaunchDoesNot() {
        Dialog dialog = launch();
        assertTrue(dialog instanceof UserRightDialog);
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.user_right_webview);
        assertEquals("file:///android_asset/htmls/user_right.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof UserRightContentInterface);
        assertNotNull(dialog.findViewById(R.id.agree));
        assertNotNull(dialog.findViewById(R.id.disagree));

        // Storing the activity's current policy version marks the policy as agreed, as the agree
        // button would.
        MySharedPreferences.setValue(MySharedPreferences.LAST_POLICY_VERSION, MainActivity.me.curLastPolicyVersion);
        // The latest dialog is still the first one, so the second launch showed no new dialog.
        assertEquals(dialog, launch());
    }

    @Test
    public void pageLinksOpenThePolicyPages() throws Exception {
        WebView webView = launch().findViewById(R.id.user_right_webview);
        UserRightContentInterface page = (UserRightContentInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.viewUserPolicy();
        assertEquals(MyApp.me.userRightPolicyUrl, shownPolicyUrl());
        page.viewPrivacyPolicy();
        assertEquals(MyApp.me.privacyPolicyUrl, shownPolicyUrl());
    }

    private String shownPolicyUrl() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyViewDialog);
        assertTrue(dialog.isShowing());
        // The policy dialog's WebView is the first child of its content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Opening the asset fails with an exception unless the URL names a file packaged under the
        // app's assets.
        app.getAssets().open(url.replace("file:///android_asset/", "")).close();
        return url;
    }

    @Test
    public void agreeStoresVersionClosesDialogAndSdkStoresServerId() throws Exception {
        Dialog dialog = launch();
        dialog.findViewById(R.id.agree).performClick();
        assertEquals("1", MySharedPreferences.getValue(MySharedPreferences.LAST_POLICY_VERSION));
        assertFalse(dialog.isShowing());

        awaitSdkStart();
        // Exactly one request reached the server during the start.
        assertEquals(1, server.requests.get());
        String id = Centaurus.read(app, "101");
        // The server answers with the first 32 hex characters of a SHA-256 digest of the device
        // fields.
        assertEquals(32, id.length());
        assertEquals("" + IdServer.TTL_SECONDS, Centaurus.read(app, "107"));
        long now = System.currentTimeMillis() / 1000L;
        // Field 102 is the expiry, that is store time plus TTL, e.g. now 1000 gives about 87400; 5
        // seconds of slack covers the request's delay.
        assertEquals(now + IdServer.TTL_SECONDS, Long.parseLong(Centaurus.read(app, "102")), 5);
        assertEquals(now, Long.parseLong(Centaurus.read(app, "108")), 5);

        // the next launch (a new process) finds the id valid and sends nothing
        CanisMinor.INSTANCE = new CanisMinor();
        launch();
        awaitSdkStart();
        // The count stays at 1 because the stored id is still valid, so no second request was
        // sent.
        assertEquals(1, server.requests.get());
        assertEquals(id, CanisMinor.INSTANCE.getCachedAuriga(app).id);
    }

    @Test
    public void disagreeAsksAndOnlyConfirmFinishes() {
        Dialog dialog = launch();
        dialog.findViewById(R.id.disagree).performClick();
        // The negative button cancels; idling the main looper runs any posted dismiss or finish
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(MainActivity.me.isFinishing());
        assertEquals("", MySharedPreferences.getValue(MySharedPreferences.LAST_POLICY_VERSION));
        // Without agreement the SDK has not been started.
        assertFalse(CanisMinor.INSTANCE.running);

        dialog.findViewById(R.id.disagree).performClick();
        // Only the positive button of the confirmation finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.me.isFinishing());
    }

    @Test
    public void backKeyDoesNotCloseAgreementDialog() {
        Dialog dialog = launch();
        // Both key actions are sent because a dialog handles back on key up after seeing the
        // matching key down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }
}
