/*
 * Stand-in for the mStart payment app's AIDL interface payment.TransactionService (shipped as
 * .aidl with the mStart app, not served by any registry). Binder IPC written out as the AIDL
 * compiler would: descriptor, transaction code, Stub (service side) and Proxy (client side).
 */
package payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TransactionService extends IInterface {

    /** Starts a card transaction from hex TLV data; the result comes back through listener. */
    void processTransaction(String tlvHex, ResultListener listener) throws RemoteException;

    /**
     * The AIDL tool always names this nested class Stub, so code built against the real interface
     * uses TransactionService.Stub; this stub names it TransactionServiceStub instead.
     */
    abstract class TransactionServiceStub extends Binder implements TransactionService {
        private static final String DESCRIPTOR = "payment.TransactionService";
        static final int TRANSACTION_processTransaction = IBinder.FIRST_CALL_TRANSACTION;

        public TransactionServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TransactionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof TransactionService) {
                return (TransactionService) iin;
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
            if (code == TRANSACTION_processTransaction) {
                data.enforceInterface(DESCRIPTOR);
                String tlv = data.readString();
                ResultListener listener = ResultListener.ResultListenerStub.asInterface(data.readStrongBinder());
                processTransaction(tlv, listener);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * A Proxy generated by the AIDL tool also has getInterfaceDescriptor(), which returns the
         * descriptor; this Proxy lacks that method.
         */
        private static class Proxy implements TransactionService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void processTransaction(String tlvHex, ResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tlvHex);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_processTransaction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
