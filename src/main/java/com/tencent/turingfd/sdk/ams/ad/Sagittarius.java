/*
 * Produces an attestation result wrapped in a Pegasus, either locally from a platform keystore or
 * remotely from a bound service. attest first invokes a reflected no-argument static method. It
 * then finds a security provider whose name starts with providerPrefix, opens its keystore and
 * makes sure an RSA key exists under the alias "dddd" plus the app's uid. Depending on the form of
 * the provider name, it returns the certificate chain wrapped in a Pyxis, or hands the key's
 * encoded bytes to parseAttestationData. queryRemoteAttestation binds a service, fetches data on a
 * worker thread, parses it the same way and waits up to 5000 ms for the outcome.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class Sagittarius {

    /**
     * Read once when the class loads; attest picks the first provider whose name starts with this
     * value.
     */
    public static final String providerPrefix = EncodedStrings.decode(EncodedStrings.PROVIDER_PREFIX);

    /**
     * Each failing step returns its own negative code through Pegasus.localError, so the first
     * step that fails decides the result. On success the Pegasus carries 0, 100, the elapsed
     * milliseconds since startTime, the payload content and -1 in its last slot.
     */
    public static Pegasus attest() {
        // 记录认证耗时
        final long startTime = System.currentTimeMillis();
        // 先通过反射调用一个无参静态方法
        try {
            // The reflective call runs before any keystore work; any failure here ends attestation
            // with a code from -1101 to -1104, where -1101 means the invoked method itself threw.
            Class<?> klass = Class.forName(EncodedStrings.decode(EncodedStrings.REFLECT_CLASS));
            Method method = klass.getMethod(EncodedStrings.decode(EncodedStrings.REFLECT_METHOD));
            method.setAccessible(true);
            try {
                method.invoke(null);
            } catch (InvocationTargetException e) {
                return Pegasus.localError(-1101);
            }
        } catch (NoSuchMethodException e) {
            return Pegasus.localError(-1102);
        } catch (IllegalAccessException e) {
            return Pegasus.localError(-1103);
        } catch (ClassNotFoundException e) {
            return Pegasus.localError(-1104);
        }
        // A null provider list gives -1201, and no name matching the prefix gives -1202.
        Provider[] providers = Security.getProviders();
        if (providers == null) {
            return Pegasus.localError(-1201);
        }
        String providerName = null;
        for (Provider provider : providers) {
            String name = provider.getName();
            if (name != null && name.startsWith(providerPrefix)) {
                providerName = name;
                break;
            }
        }
        if (TextUtils.isEmpty(providerName)) {
            return Pegasus.localError(-1202);
        }
        // A provider name without a dot splits into one part and selects the old path; a name such
        // as "A.B" splits into two and selects the newer one. The choice sets the second argument
        // of Orion.builder to 4 or 16, and decides whether the result comes from the certificate
        // chain or from the key's encoded bytes.
        boolean useOld = providerName.split("\\.").length <= 1;
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(providerName);
            // A KeyStore must be loaded before entries can be read or written; passing null loads
            // it without an input stream.
            ks.load(null);
        } catch (KeyStoreException e) {
            return Pegasus.localError(-1301);
        } catch (CertificateException e) {
            return Pegasus.localError(-1302);
        } catch (IOException e) {
            return Pegasus.localError(-1303);
        } catch (NoSuchAlgorithmException e) {
            return Pegasus.localError(-1304);
        }
        int uid = android.os.Process.myUid();
        boolean alreadyExist;
        try {
            // 通过证书判断对应的key是否已存在
            alreadyExist = ks.getCertificate("dddd" + uid) != null;
        } catch (Throwable ignored) {
            alreadyExist = false;
        }
        if (!alreadyExist) {
            KeyPairGenerator kpg;
            try {
                kpg = KeyPairGenerator.getInstance("RSA", providerName);
            } catch (NoSuchAlgorithmException e) {
                return Pegasus.localError(-1501);
            } catch (NoSuchProviderException e){
                return Pegasus.localError(-1502);
            }
            AlgorithmParameterSpec kgps;
            try {
                // Building the parameter spec can fail with reflection exceptions, each mapped to
                // a code from -1601 to -1605.
                kgps = Orion.builder("dddd" + uid + EncodedStrings.decode(EncodedStrings.ALIAS_SUFFIX),
                        useOld ? 4 : 16)
                                .setDigests("SHA-256")
                                .setSignaturePaddings("PSS")
                                .build();
            } catch (ClassNotFoundException e) {
                return Pegasus.localError(-1601);
            } catch (NoSuchMethodException e) {
                return Pegasus.localError(-1602);
            } catch (IllegalAccessException e) {
                return Pegasus.localError(-1603);
            } catch (InvocationTargetException e) {
                return Pegasus.localError(-1604);
            } catch (InstantiationException e) {
                return Pegasus.localError(-1605);
            }
            try {
                kpg.initialize(kgps);
            } catch (InvalidAlgorithmParameterException e) {
                return Pegasus.localError(-1701);
            }
            try {
                // Generation failures are swallowed, and the code goes on to read whatever entry
                // the keystore holds under the alias.
                kpg.generateKeyPair();
            } catch (Throwable ignored) {

            }
        }
        if (!useOld) {
            try {
                // On the newer path the whole certificate chain goes into the Pyxis; a
                // KeyStoreException is printed and control falls through to -1901.
                Certificate[] certs = ks.getCertificateChain("dddd" + uid);
                Pyxis pyxis = new Pyxis(certs);
                return new Pegasus(0, 100, System.currentTimeMillis() - startTime,
                        pyxis.content, -1);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        } else {
            Key key;
            try {
                // The old path reads the key itself, using a decoded password, and treats its
                // encoded bytes as the length-prefixed block that parseAttestationData splits.
                key = ks.getKey("dddd" + uid,
                        EncodedStrings.decode(EncodedStrings.KEY_PASSWORD).toCharArray());
            } catch (KeyStoreException e) {
                return Pegasus.localError(-1801);
            } catch (NoSuchAlgorithmException e) {
                return Pegasus.localError(-1802);
            } catch (UnrecoverableKeyException e) {
                return Pegasus.localError(-1803);
            }
            if (key != null) {
                ParseResult parseResult = parseAttestationData(key.getEncoded());
                if (parseResult.errorCode != 0) {
                    return Pegasus.localError(parseResult.errorCode);
                }
                Pyxis pyxis = parseResult.payload;

                try {
                    // The entry is deleted after a successful parse, so the next call finds no
                    // certificate and generates a fresh key pair; failures during deletion are
                    // ignored.
                    ks.deleteEntry("dddd" + uid);
                } catch (Throwable ignored) {
                }
                return new Pegasus(0, 100, System.currentTimeMillis() - startTime,
                        pyxis.content, -1);
            }
        }
        // Reached when the old path gets a null key, or when the newer path hits a
        // KeyStoreException.
        return Pegasus.localError(-1901);
    }

    /**
     * Pairs an error code with its payload; every non-zero code is built with a null payload.
     */
    public static class ParseResult {
        public int errorCode;
        public Pyxis payload;

        public ParseResult(int errCode, Pyxis obj) {
            errorCode = errCode;
            payload = obj;
        }
    }

    /**
     * Expects a 4-byte little-endian length, that many payload bytes, then a non-empty trailing
     * block. For example, 05 00 00 00 followed by five payload bytes and three more gives size 5,
     * restLen 3 and code 0. Null input or input shorter than four bytes gives -3001.
     */
    public static ParseResult parseAttestationData(byte[] encoded) {
        if (encoded == null) {
            return new ParseResult(-3001, null);
        }
        if (encoded.length < 4) {
            return new ParseResult(-3001, null);
        }
        byte[] lengthBytes = new byte[4];
        System.arraycopy(encoded, 0, lengthBytes, 0, 4);

        // 获取正文长度（小端序）
        int size = 0;
        for (int i = 0; i < 4; ++i) {
            // Byte i is shifted left by 8*i, so the bytes 10 02 00 00 give 0x10 + (0x02 << 8) =
            // 528.
            size += (lengthBytes[i] & 0xFF) << (8 * i);
        }
        // 不允许超过 1 MB；最高字节 0x80 及以上时长度为负，同样拒绝
        if (size < 0 || size > 1048576) {
            return new ParseResult(-3003, null);
        }

        byte[] payloadBytes = new byte[size];
        // Checked before copying, so the copy never reads past the input; 4 + size cannot overflow
        // because size is at most 1048576.
        if (encoded.length < 4 + size) {
            return new ParseResult(-3004, null);
        }
        System.arraycopy(encoded, 4, payloadBytes, 0, size);

        // The payload bytes are decoded with the platform's default charset.
        String data = new String(payloadBytes);
        Pyxis payload = new Pyxis(data, "");

        int restLen = encoded.length - 4 - size;
        // A payload with nothing after it is rejected, so at least one trailing byte is required.
        if (restLen == 0) {
            return new ParseResult(-3005, null);
        }

        byte[] signature = new byte[restLen];
        System.arraycopy(encoded, 4 + size, signature, 0, restLen);

        Base64.encodeToString(signature, Base64.NO_WRAP);
        return new ParseResult(0, payload);
    }

    /**
     * Returns -2002 if binding fails, -2003 if a service call throws, -2004 if the service
     * disconnects, and -2001 if nothing arrives within the wait; on success it returns 0, 200, the
     * elapsed time, the payload content and the service version.
     */
    public static Pegasus queryRemoteAttestation(final Context context) {
        final long startTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction(EncodedStrings.decode(EncodedStrings.SERVICE_ACTION));
        intent.setPackage(EncodedStrings.decode(EncodedStrings.SERVICE_PACKAGE));

        final Context appContext = context.getApplicationContext();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Pegasus> result = new AtomicReference<>();
        // Preset so that a timeout or an interrupted wait returns -2001.
        result.set(Pegasus.remoteError(-2001));

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                // Captured so the worker thread can unbind this same connection after releasing
                // the service.
                final ServiceConnection connection = this;
                // Binder calls run on their own thread, so the callback's thread is not held.
                new Thread() {
                    @Override
                    public void run() {
                        Octans service;
                        if (binder == null) {
                            service = null;
                        } else {
                            // Uses the local object directly when the service lives in this
                            // process, and otherwise wraps the binder in a proxy.
                            IInterface localInterface = binder.queryLocalInterface(Octans.Stub.DESCRIPTOR);
                            if (localInterface != null && localInterface instanceof Octans) {
                                service = (Octans) localInterface;
                            } else {
                                service = new Octans.Stub.Proxy(binder);
                            }
                        }
                        try {
                            // Each service call gets 2000 as its argument; prepare runs only when
                            // isReady reports false.
                            if (!service.isReady(2000)) {
                                service.prepare(2000);
                            }
                            ParseResult parseResult = parseAttestationData(service.fetch(2000).data);
                            if (parseResult.errorCode != 0)
                                result.set(Pegasus.remoteError(parseResult.errorCode));
                            else {
                                Pyxis payload = parseResult.payload;
                                int serviceVersion = service.getVersion();
                                result.set(new Pegasus(0, 200,
                                        System.currentTimeMillis() - startTime, payload.content, serviceVersion));
                            }
                        } catch (Throwable t) {
                            result.set(Pegasus.remoteError(-2003));
                        }
                        // The latch is released before release and unbind, so the waiting caller
                        // is not held up by cleanup.
                        done.countDown();
                        try {
                            service.release(2000);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        appContext.unbindService(connection);
                    }
                }.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Sets -2004 and releases the waiting caller.
                result.set(Pegasus.remoteError(-2004));
                done.countDown();
            }
        };
        // The application context ties the binding to the process, not to a short-lived component;
        // the worker unbinds once it has released the service. From API 29 the callbacks run on an
        // executor, so a caller waiting on the main thread does not block them.
        boolean bound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? appContext.bindService(intent, Context.BIND_AUTO_CREATE, AsyncTask.THREAD_POOL_EXECUTOR, connection)
                : appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (bound) {
            try {
                // Waits at most 5000 ms; a result that came before the wait began is seen at once.
                done.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        } else {
            result.set(Pegasus.remoteError(-2002));
        }
        // The result current at this moment is returned; a worker that finishes after the timeout
        // changes the reference but not this return value.
        return result.get();
    }
}
