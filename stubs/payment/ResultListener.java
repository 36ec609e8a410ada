/*
 * Stand-in for the mStart payment app's AIDL callback payment.ResultListener (shipped as .aidl
 * with the mStart app, not served by any registry). Binder IPC written out as the AIDL compiler
 * would (one-way callback).
 */
package payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultListener extends IInterface {

    /** status = process status code, resultCode = host result code, iso8583 = hex TLV result data. */
    void onTransactionResult(int status, String resultCode, String iso8583) throws RemoteException;

    /**
     * The AIDL tool always names this nested class Stub, so code built against the real interface
     * uses ResultListener.Stub; this stub names it ResultListenerStub instead.
     */
    abstract class ResultListenerStub extends Binder implements ResultListener {
        private static final String DESCRIPTOR = "payment.ResultListener";
        static final int TRANSACTION_onTransactionResult = IBinder.FIRST_CALL_TRANSACTION;

        public ResultListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ResultListener) {
                return (ResultListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onTransactionResult) {
                data.enforceInterface(DESCRIPTOR);
                int status = data.readInt();
                String resultCode = data.readString();
                String iso = data.readString();
                onTransactionResult(status, resultCode, iso);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * A Proxy generated by the AIDL tool also has getInterfaceDescriptor(), which returns the
         * descriptor; this Proxy lacks that method.
         */
        private static class Proxy implements ResultListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onTransactionResult(int status, String resultCode, String iso8583) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    data.writeString(resultCode);
                    data.writeString(iso8583);
                    remote.transact(TRANSACTION_onTransactionResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
