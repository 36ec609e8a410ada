/*
 * Server-side base for Binder services. attachInterface registers this object under the
 * descriptor, so a local query for that descriptor returns this object. onTransact checks the
 * interface token on user transaction codes before dispatching to handleTransaction, which
 * subclasses override to serve their codes.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the last user transaction are handled by Binder itself.
        if (code > 0x00FFFFFF) {
            // A system code that Binder does not handle falls through to handleTransaction without
            // an interface-token check.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handleTransaction(code, data, reply, flags);
    }

    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
