/*
 * Contract for objects that hand out a non-null Status.
 */
package app.apierrors;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;

public interface StatusProvider {
    @RecentlyNonNull
    Status getStatus();
}
