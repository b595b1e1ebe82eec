// STAND-IN for the device's attestation service.
package device;

import android.os.Build;
import android.os.Process;

import com.tencent.turingfd.sdk.ams.ad.Octans;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * STAND-IN for the device's attestation service, which the SDK binds: it answers fetch with a
 * payload naming this device and app, in the layout Sagittarius.parseAttestationData reads
 * (4-byte little-endian length, payload, then a signature: here the payload's SHA-256).
 */
public class AttestationService extends Octans.Stub {

    private volatile boolean ready;

    @Override
    public boolean isReady(int timeoutMillis) {
        return ready;
    }

    @Override
    public void prepare(int timeoutMillis) {
        ready = true;
    }

    @Override
    public Octans.Result fetch(int timeoutMillis) {
        byte[] payload = ("device=" + Build.FINGERPRINT + ";uid=" + Process.myUid() + ";time="
                + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        byte[] signature;
        try {
            signature = MessageDigest.getInstance("SHA-256").digest(payload);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer data = ByteBuffer.allocate(4 + payload.length + signature.length).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(payload.length).put(payload).put(signature);
        return new Octans.Result(data.array());
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void release(int timeoutMillis) {
        ready = false;
    }
}
