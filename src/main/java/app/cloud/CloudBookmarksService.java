/*
 * Defines a Binder IPC contract for bookmark operations and both ends of it. A Proxy turns each
 * call into a Parcel and sends it through an IBinder. An abstract Stub decodes incoming Parcels in
 * onTransact and dispatches them to the implementing subclass. Callers get an instance through
 * Stub.asInterface, which returns the local object when the binder lives in the same process and a
 * Proxy otherwise. Each request writes the interface token first and then its arguments in a fixed
 * order, which onTransact must read back in the same order; each reply carries an exception marker
 * before any result.
 */
package app.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call made through a Proxy can fail when the
 * remote process dies or the transaction cannot be delivered.
 */
public interface CloudBookmarksService extends IInterface {
    /**
     * Server side of the contract. A subclass implements the ten methods, and the Binder framework
     * calls onTransact with each incoming code.
     */
    public static abstract class Stub extends Binder implements CloudBookmarksService {
        /**
         * Written as the first item of every request and checked by enforceInterface on receipt,
         * so a Parcel built for a different interface is rejected. Both ends must use the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";
        // Read by the proxies when a transaction is not handled; the value is never used.
        public static final int DEFAULT_IMPL = 0;
        /**
         * These codes are the wire contract between Proxy and Stub. They need not follow
         * declaration order, but a peer built with different numbers would dispatch calls to the
         * wrong method.
         */
        static final int TRANSACTION_addBookmark = 4;
        static final int TRANSACTION_countBookmarks = 8;
        static final int TRANSACTION_deleteBookmark = 2;
        static final int TRANSACTION_getBookmarkTitle = 9;
        static final int TRANSACTION_hasBookmark = 6;
        static final int TRANSACTION_isBookmarked = 3;
        static final int TRANSACTION_removeBookmark = 7;
        static final int TRANSACTION_renameBookmark = 5;
        static final int TRANSACTION_saveBookmark = 1;
        static final int TRANSACTION_syncBookmarks = 10;

        /**
         * Client-side implementation used when the binder belongs to another process. It keeps no
         * state besides the remote binder, so one instance can serve any number of calls.
         */
        private static class Proxy implements CloudBookmarksService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Arguments go out as int, int, long, int. The saveBookmark case in onTransact reads
             * the same types in the same order, so changing one side alone shifts every later
             * field.
             */
            public void saveBookmark(int sid, int bookmarkId, long timestamp, int seconds) throws RemoteException {
                // Both Parcels come from the platform pool and are returned in the finally block,
                // whether the call returns or throws.
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(sid);
                    _data.writeInt(bookmarkId);
                    _data.writeLong(timestamp);
                    _data.writeInt(seconds);
                    // Flag 0 makes this a blocking two-way call: transact returns only after the
                    // remote side has filled _reply. A false return means the remote did not
                    // handle the code.
                    if (!this.mRemote.transact(TRANSACTION_saveBookmark, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    // Rethrows an exception that the remote side wrote in place of the
                    // no-exception marker. It must come before reading any result value.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void deleteBookmark(int bookmarkId, int timestamp) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    _data.writeInt(timestamp);
                    if (!this.mRemote.transact(TRANSACTION_deleteBookmark, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The Stub writes the boolean as an int, and any nonzero value is read as true.
             * Example: a reply int of 1 gives true, while 0 leaves the default false.
             */
            public boolean isBookmarked(int bookmarkId, int timestamp) throws RemoteException {
                boolean isBookmark = false;
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    _data.writeInt(timestamp);
                    if (!this.mRemote.transact(TRANSACTION_isBookmarked, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        isBookmark = true;
                    }
                    return isBookmark;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The title goes through writeString, so a null title arrives as null at the Stub's
             * readString.
             */
            public void addBookmark(int bookmarkId, int timestamp, String title) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    _data.writeInt(timestamp);
                    _data.writeString(title);
                    if (!this.mRemote.transact(TRANSACTION_addBookmark, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void renameBookmark(int bookmarkId, int timestamp, String title) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    _data.writeInt(timestamp);
                    _data.writeString(title);
                    if (!this.mRemote.transact(TRANSACTION_renameBookmark, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the same int, int, String layout as addBookmark and renameBookmark, but reads
             * back a boolean encoded as an int, like isBookmarked.
             */
            public boolean hasBookmark(int bookmarkId, int timestamp, String title) throws RemoteException {
                boolean hasBookmark = false;
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    _data.writeInt(timestamp);
                    _data.writeString(title);
                    if (!this.mRemote.transact(TRANSACTION_hasBookmark, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        hasBookmark = true;
                    }
                    return hasBookmark;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void removeBookmark(int bookmarkId, int timestamp) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    _data.writeInt(timestamp);
                    if (!this.mRemote.transact(TRANSACTION_removeBookmark, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply holds the exception marker followed by exactly one int, produced by the
             * Stub's countBookmarks.
             */
            public int countBookmarks(int bookmarkId) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(bookmarkId);
                    if (!this.mRemote.transact(TRANSACTION_countBookmarks, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The only call whose argument and result are both Strings. A null returned by the
             * remote implementation comes back as null.
             */
            public String getBookmarkTitle(String titleKey) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(titleKey);
                    if (!this.mRemote.transact(TRANSACTION_getBookmarkTitle, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the interface token. The reply is read solely to surface a remote
             * exception.
             */
            public void syncBookmarks() throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_syncBookmarks, _data, _reply, 0)) {
                        int defaultImpl = Stub.DEFAULT_IMPL;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * attachInterface records this object and the descriptor on the Binder, so
         * queryLocalInterface can hand it to callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Example: a binder from a service in this process yields
         * the Stub subclass itself, so calls run directly with no Parcels. A binder from another
         * process yields a new Proxy wrapping it.
         */
        public static CloudBookmarksService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check covers a local object registered under the same descriptor that
            // does not implement this interface; such a binder is also wrapped in a Proxy.
            if (iin == null || !(iin instanceof CloudBookmarksService)) {
                return new Proxy(obj);
            }
            return (CloudBookmarksService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case follows the same steps. It checks the token, reads the arguments in Proxy
         * order and calls the subclass. It then writes the no-exception marker before any result,
         * so the Proxy's readException succeeds before it reads that result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case TRANSACTION_saveBookmark /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    saveBookmark(data.readInt(), data.readInt(), data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deleteBookmark /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    deleteBookmark(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isBookmarked /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isBookmarked(data.readInt(), data.readInt());
                    reply.writeNoException();
                    // The constant used here equals 1, so true goes out as 1 and false as 0,
                    // matching the nonzero check in the Proxy.
                    reply.writeInt(_result ? TRANSACTION_saveBookmark : 0);
                    return true;
                case TRANSACTION_addBookmark /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    addBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_renameBookmark /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    renameBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_hasBookmark /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = hasBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? TRANSACTION_saveBookmark : 0);
                    return true;
                case TRANSACTION_removeBookmark /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    removeBookmark(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_countBookmarks /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    int _result1 = countBookmarks(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case TRANSACTION_getBookmarkTitle /*9*/:
                    data.enforceInterface(DESCRIPTOR);
                    String _result2 = getBookmarkTitle(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                case TRANSACTION_syncBookmarks /*10*/:
                    data.enforceInterface(DESCRIPTOR);
                    syncBookmarks();
                    reply.writeNoException();
                    return true;
                // This code equals IBinder.INTERFACE_TRANSACTION. Answering it with the descriptor
                // lets a caller ask which interface the binder implements, with no token check.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed above fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Parameter names differ from the Proxy's; only position and type matter on the wire.
     */
    void addBookmark(int i, int i2, String str) throws RemoteException;

    int countBookmarks(int i) throws RemoteException;

    void deleteBookmark(int i, int i2) throws RemoteException;

    String getBookmarkTitle(String str) throws RemoteException;

    boolean hasBookmark(int i, int i2, String str) throws RemoteException;

    boolean isBookmarked(int i, int i2) throws RemoteException;

    void removeBookmark(int i, int i2) throws RemoteException;

    void renameBookmark(int i, int i2, String str) throws RemoteException;

    /**
     * The third parameter is the only long in the interface and travels through writeLong and
     * readLong.
     */
    void saveBookmark(int i, int i2, long j, int i3) throws RemoteException;

    void syncBookmarks() throws RemoteException;
}
