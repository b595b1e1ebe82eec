/*
 * Declares a binder interface for an attestation service, with a Stub that serves it and a Proxy
 * that calls it from another process. The Proxy's private call method sends every request the same
 * way: the interface token, then one int timeout. The Stub checks the token, reads that int for
 * every code, and runs the matching method. It answers with a no-exception marker, then the
 * result. getVersion takes no timeout, so the Proxy sends 0 in its place to keep that layout.
 * After call returns, the caller must read the reply before recycling it.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device's attestation service, as a binder interface. Each call takes a timeout in ms.
 * fetch answers a 4-byte little-endian length, the payload, then its signature.
 */
public interface Octans extends IInterface {

    /**
     * The Stub sends the answer as the int 1 or 0, and the Proxy reads any nonzero int as true.
     */
    boolean isReady(int timeoutMillis) throws RemoteException;

    void prepare(int timeoutMillis) throws RemoteException;

    Result fetch(int timeoutMillis) throws RemoteException;

    int getVersion() throws RemoteException;

    void release(int timeoutMillis) throws RemoteException;

    /**
     * Holds the raw bytes that fetch answers. On the Proxy side they come from createByteArray,
     * which gives null when the service wrote a null array.
     */
    class Result {
        public final byte[] data;

        public Result(byte[] data) {
            this.data = data;
        }
    }

    abstract class Stub extends Binder implements Octans {
        /**
         * The Proxy writes this string as the token and the Stub checks it with enforceInterface,
         * so both sides must use the same text. It is also the answer to INTERFACE_TRANSACTION.
         */
        public static final String DESCRIPTOR = "com.tencent.turingfd.sdk.ams.ad.Octans";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. onTransact's range check needs
         * isReady to stay lowest and release highest. The switch's default branch needs release to
         * be the only code left, so a code added after release also needs the range and the switch
         * changed.
         */
        static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_prepare = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_fetch = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so a lookup of that descriptor in the same
            // process gets this object back instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the token check, because an interface query carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_isReady || code > TRANSACTION_release) {
                // Codes outside this interface's range go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws when the token differs. The timeout is read for every code,
            // getVersion included, and the Proxy always writes one.
            data.enforceInterface(DESCRIPTOR);
            int timeout = data.readInt();
            switch (code) {
                case TRANSACTION_isReady:
                    boolean ready = isReady(timeout);
                    // The marker goes first because the Proxy calls readException before it reads
                    // any value.
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    break;
                case TRANSACTION_prepare:
                    prepare(timeout);
                    reply.writeNoException();
                    break;
                case TRANSACTION_fetch:
                    Result result = fetch(timeout);
                    reply.writeNoException();
                    reply.writeByteArray(result.data);
                    break;
                case TRANSACTION_getVersion:
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    break;
                default:
                    // After the range check, release is the only code that can reach this branch.
                    release(timeout);
                    reply.writeNoException();
                    break;
            }
            return true;
        }

        /**
         * Each method makes one blocking transact. The timeout is only passed on to the service,
         * and the Proxy itself waits for as long as transact takes.
         */
        public static class Proxy implements Octans {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            // The caller reads the answer and recycles the reply.
            private Parcel call(int code, int timeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(timeout);
                    // Flags 0 make this a two-way call that waits for the reply. readException
                    // then rethrows any exception the service reported.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here and the exception rethrown, so the
                    // caller never holds it. The data parcel is recycled in finally on every path.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isReady(int timeoutMillis) throws RemoteException {
                Parcel reply = call(TRANSACTION_isReady, timeoutMillis);
                boolean ready = reply.readInt() != 0;
                reply.recycle();
                return ready;
            }

            @Override
            public void prepare(int timeoutMillis) throws RemoteException {
                call(TRANSACTION_prepare, timeoutMillis).recycle();
            }

            @Override
            public Result fetch(int timeoutMillis) throws RemoteException {
                Parcel reply = call(TRANSACTION_fetch, timeoutMillis);
                // createByteArray reads a length, then that many bytes.
                Result result = new Result(reply.createByteArray());
                reply.recycle();
                return result;
            }

            @Override
            public int getVersion() throws RemoteException {
                // getVersion has no timeout argument, so 0 fills the int slot the Stub reads for
                // every code.
                Parcel reply = call(TRANSACTION_getVersion, 0);
                int version = reply.readInt();
                reply.recycle();
                return version;
            }

            @Override
            public void release(int timeoutMillis) throws RemoteException {
                call(TRANSACTION_release, timeoutMillis).recycle();
            }
        }
    }
}
