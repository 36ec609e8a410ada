/*
 * Exception holding a map from keys to ConnectionState whose message is built lazily, on each
 * getMessage call, from every entry in the map.
 */
package app.apierrors;

import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;

import collections.KeyedMap;
import services.ConnectionState;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityException extends Exception {
  private final KeyedMap<com.google.android.gms.common.api.internal.b_2<?>, ConnectionState> results;

  public AvailabilityException(@RecentlyNonNull KeyedMap<com.google.android.gms.common.api.internal.b_2<?>, ConnectionState> availabilityMap) {
    this.results = availabilityMap;
  }

  @Override
  public String getMessage() {
    List<String> list = new ArrayList();
    boolean flag = true;

    for (com.google.android.gms.common.api.internal.b_2<?> key : this.results.keySet()) {
      ConnectionState availability = com.google.android.gms.common.internal.h_2.f(this.results.get(key));
      if (availability.isSuccess())
        flag = false;

      String b = key.b();
      String s = String.valueOf(availability);
      StringBuilder sb = new StringBuilder(
          String.valueOf(b).length() + 2 + s.length());
      sb.append(b);
      sb.append(": ");
      sb.append(s);
      list.add(sb.toString());
    }

    StringBuilder sb = new StringBuilder();
    if (flag)
      sb.append("None of the queried APIs are available. ");
    else
      sb.append("Some of the queried APIs are unavailable. ");

    sb.append(TextUtils.join("; ", list));
    return sb.toString();
  }
}
