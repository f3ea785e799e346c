/*
 * Binder IPC contract for driving a training session from another component: start, stop, reset,
 * and read session info, a summary and a status code. `TrainingStub` is the serving side, and its
 * `onTransact` maps each transaction code to one of the abstract methods and writes the result
 * into the reply parcel. `TrainingProxy` is the calling side, handed out by `asInterface` when the
 * binder is not local. Each proxy method writes the interface token and arguments, calls
 * `transact`, rethrows any reported exception and reads the result in the order the stub wrote it.
 * Stub and proxy must agree on codes, argument order and the presence flag written before
 * parcelable results.
 */
package hu.meldalio.futotars;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import hu.meldalio.futotars.collection.model.workout.session.SessionInfo;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;

public interface TrainingInterface extends IInterface {

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void reset() throws RemoteException;

    SessionInfo getSessionInfo(long ts) throws RemoteException;

    Summary getSummary() throws RemoteException;

    int getStatus() throws RemoteException;

    abstract class TrainingStub extends Binder implements TrainingInterface {


        /**
         * Both sides check this string: the proxy writes it with `writeInterfaceToken`, the stub
         * verifies it with `enforceInterface`, and `queryLocalInterface` looks the local object up
         * by it. A change must be made on both ends together.
         */
        private static final String DESCRIPTOR = "hu.meldalio.futotars.TrainingInterface";

        /**
         * Codes are consecutive from `FIRST_CALL_TRANSACTION` and shared by stub and proxy, so
         * renumbering or reordering them changes the wire protocol for both.
         */
        static final int TRANSACTION_START = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_STOP = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_RESET = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_SESSION_INFO = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_SUMMARY = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_CURRENT_STATE = IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * Registers this object under `DESCRIPTOR`, so that `queryLocalInterface` in `asInterface`
         * can return it directly to a caller in the same process.
         */
        public TrainingStub() {
            attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder and the stub itself when the binder is local, so calls
         * skip parceling. Otherwise the binder is wrapped in a new `TrainingProxy`.
         */
        public static TrainingInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof TrainingInterface) {
                return (TrainingInterface) iin;
            }
            return new TrainingProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query is answered without `enforceInterface`, since
                // no token is sent with it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_START: {
                    // The interface token is the first thing the proxy writes, so it must be
                    // checked before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    // `writeNoException` must come before any result, because the proxy calls
                    // `readException` before reading anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_STOP: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RESET: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SESSION_INFO: {
                    data.enforceInterface(DESCRIPTOR);
                    // The single long argument is read in the same position the proxy wrote it
                    // with `writeLong`.
                    long ts = data.readLong();

                    SessionInfo res = this.getSessionInfo(ts);
                    reply.writeNoException();
                    // A 1 or 0 flag comes before the parcelable so the proxy can rebuild a null
                    // result. For example, a null result leaves the reply holding only the
                    // no-exception header and 0.
                    if ((res != null)) {
                        reply.writeInt(1);
                        res.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_SUMMARY:{
                    data.enforceInterface(DESCRIPTOR);
                    Summary res = this.getSummary();
                    reply.writeNoException();
                    if ((res != null)) {
                        reply.writeInt(1);
                        res.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_CURRENT_STATE:{
                    data.enforceInterface(DESCRIPTOR);
                    int res = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }
                default: {
                    // Unknown codes go to `Binder.onTransact`, which handles the framework's own
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class TrainingProxy implements TrainingInterface {

            /**
             * The remote binder every transaction is sent through; `asBinder` returns it so
             * callers can compare or link to the same remote object.
             */
            private IBinder mRemote;

            TrainingProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void start() throws RemoteException {

                // Both parcels come from the shared pool and are recycled in `finally`, so they go
                // back to the pool even when `transact` or `readException` throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_START, _data, _reply, 0);
                    // Rethrows an exception the stub reported in the reply; when the stub wrote no
                    // exception it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_STOP, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_RESET, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public SessionInfo getSessionInfo(long timestamp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SessionInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(timestamp);
                    mRemote.transact(TRANSACTION_SESSION_INFO, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag the stub wrote. 0 means null, and any other value
                    // means a `SessionInfo` follows, read by its `CREATOR`.
                    if ((0 != _reply.readInt())) {
                        _result = SessionInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Summary getSummary() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Summary _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_SUMMARY, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = Summary.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_CURRENT_STATE, _data, _reply, 0);
                    _reply.readException();
                    // The value is read inside `try`, so the parcels are recycled by `finally`
                    // only after `readInt` has run.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
