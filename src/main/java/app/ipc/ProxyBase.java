/*
 * Client-side base for Binder proxies. A subclass gets a request parcel from newRequestParcel,
 * which already starts with the interface token, writes its arguments, then passes the parcel to
 * one of the two send methods. The synchronous send waits for a reply and rethrows any exception
 * the remote side wrote into it. The one-way send returns without a reply. Both send methods
 * recycle the request parcel, so a caller must not touch it after sending.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * The reply parcel is obtained here, so callers never see it. The finally block recycles both
     * parcels even when transact or readException throws.
     */
    protected final void transactAndReadException(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, request, reply, 0);
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    /**
     * transact's checked RemoteException escapes through sneakyThrow unchanged, so this method
     * declares no checked exception. FLAG_ONEWAY means there is no reply parcel to read.
     */
    protected final void transactOneway(int code, Parcel request) {
        try {
            try {
                remote.transact(code, request, null, IBinder.FLAG_ONEWAY);
            } finally {
                request.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected ProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
