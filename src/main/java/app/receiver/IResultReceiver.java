/*
 * Defines a one-method binder interface under a fixed descriptor string. The stub decodes
 * transaction code 1 into a result code and an optional Bundle, then calls onReceiveResult.
 * asInterface returns the local stub when the binder lives in this process and a proxy otherwise.
 * The proxy only holds the remote binder and cannot forward calls.
 */
package app.receiver;

import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onReceiveResult(int resultCode, Bundle bundle);

    abstract class ResultReceiverStub extends Binder implements IResultReceiver {
        public IBinder asBinder() {
            return this;
        }

        public ResultReceiverStub() {
            // Registering under the descriptor lets queryLocalInterface find this object in the
            // same process, so asInterface skips the proxy.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface query = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            return query != null && (query instanceof IResultReceiver) ? (IResultReceiver) query : new ResultReceiverProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundleData = null;
            // Wire format for code 1 is an interface token, an int result code, then an int flag;
            // a nonzero flag means a Bundle follows. For example, 7 then 0 calls
            // onReceiveResult(7, null). INTERFACE_TRANSACTION answers with the descriptor, and
            // other codes go to Binder.
            if (code != 1) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
            // Throws SecurityException if the caller wrote a different interface token.
            data.enforceInterface("android.support.v4.os.IResultReceiver");
            int resultCode = data.readInt();
            if (data.readInt() != 0) {
                bundleData = Bundle.CREATOR.createFromParcel(data);
            }
            onReceiveResult(resultCode, bundleData);
            return true;
        }

        private static class ResultReceiverProxy implements IResultReceiver {
            private IBinder remote;

            ResultReceiverProxy(IBinder iBinder) {
                remote = iBinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            // Remote calls are not supported by this proxy.
            @Override
            public void onReceiveResult(int resultCode, Bundle bundle) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
