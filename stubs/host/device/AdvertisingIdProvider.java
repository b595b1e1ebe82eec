// STAND-IN for the device maker's advertising-id service.
package device;

import android.content.Context;
import android.provider.Settings;

import com.tencent.turingfd.sdk.ams.ad.Lacerta;
import com.tencent.turingfd.sdk.ams.ad.LeoMinor;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * STAND-IN for the device maker's advertising-id service (Lacerta's provider). The id is made
 * from the device's Android id, so it stays the same on one device.
 */
public class AdvertisingIdProvider implements Lacerta.Provider {

    @Override
    public LeoMinor fetch(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new LeoMinor(0, UUID.nameUUIDFromBytes(("ad:" + androidId).getBytes(StandardCharsets.UTF_8)).toString());
    }
}
