package demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.webkit.WebView;
import android.widget.Button;

import com.kzgame.dino.ylh.R;
import com.tencent.turingfd.sdk.ams.ad.IoUtil;
import com.tencent.turingfd.sdk.ams.ad.Lacerta;
import com.tencent.turingfd.sdk.ams.ad.TuringHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;

import device.AdvertisingIdProvider;
import device.AttestationService;
import server.IdServer;

/**
 * The start command (mvn -q test -Dtest=StartApp): launches the app under Robolectric as a device
 * does on first start and prints what the screen holds. It does the host's part only: the id
 * server stand-in on loopback with the setting that points the app at it, the permissions granted
 * at install, and the device's services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static IdServer startHost() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        IdServer server = new IdServer();
        System.setProperty(TuringHttpClient.SERVER_PROPERTY, server.url());
        Lacerta.providers.put(Lacerta.currentKey, new Lacerta.Entry(new AdvertisingIdProvider()));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("device", AttestationService.class.getName()), new AttestationService());
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        return server;
    }

    @Test
    public void start() throws IOException {
        IdServer server = startHost();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("Screen: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? ", showing" : ", closed"));
            String url = shadowOf((WebView) dialog.findViewById(R.id.user_right_webview)).getLastLoadedUrl();
            System.out.println("Page: " + url);
            try (InputStream page = MyApp.me.getAssets().open(url.replace("file:///android_asset/", ""))) {
                System.out.println(new String(IoUtil.readAll(page), "UTF-8").replaceAll("<[^>]*>", "").trim());
            }
            System.out.println("Buttons: [" + ((Button) dialog.findViewById(R.id.disagree)).getText() + "] ["
                    + ((Button) dialog.findViewById(R.id.agree)).getText() + "]");
        } finally {
            server.stop();
        }
    }
}
