/*
 * Parcelable that carries a binder-based result callback. Writing it creates a local
 * BinderCallback on first use and sends that binder. Reading it on the other side wraps the
 * received binder through IResultReceiver. Results reaching the local callback go to
 * dispatchResult, which does nothing here and can be overridden.
 */
package app.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class CallbackParcel implements Parcelable {

  public static final Parcelable.Creator<CallbackParcel> CREATOR = new Parcelable.Creator<CallbackParcel>() {
    public CallbackParcel createFromParcel(Parcel parcel) {
      return new CallbackParcel(parcel);
    }

    public CallbackParcel[] newArray(int size) {
      return new CallbackParcel[size];
    }
  };

  IResultReceiver binder;

  /**
   * Final and null, so BinderCallback always calls dispatchResult directly on the thread that
   * delivers the binder call.
   */
  final Handler handler = null;

  class BinderCallback extends IResultReceiver.ResultReceiverStub {
      public void onReceiveResult(int resultCode, Bundle resultData) {
          final Handler handler = CallbackParcel.this.handler;
          if (handler != null) {
              handler.post(new DispatchTask(resultCode, resultData));
          } else {
              CallbackParcel.this.dispatchResult(resultCode, resultData);
          }
      }
  }

  class DispatchTask implements Runnable {
      final int resultCode;
      final Bundle resultData;

      DispatchTask(int resultCode, Bundle resultData) {
          this.resultCode = resultCode;
          this.resultData = resultData;
      }

      public void run() {
          dispatchResult(resultCode, resultData);
      }
  }

  /**
   * A null binder yields null; in the sending process asInterface returns the local stub,
   * elsewhere a proxy.
   */
  CallbackParcel(Parcel parcel) {
    binder = IResultReceiver.ResultReceiverStub.asInterface(parcel.readStrongBinder());
  }

  protected void dispatchResult(int resultCode, Bundle resultData) {
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    // Synchronized so concurrent writes create only one BinderCallback and every parcel carries
    // the same binder.
    synchronized (this) {
        if (binder == null) {
            this.binder = new CallbackParcel.BinderCallback();
        }

        parcel.writeStrongBinder(this.binder.asBinder());
    }
  }

}
