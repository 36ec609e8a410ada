/*
 * Completes a settable worker-result future with one of two fixed Result values and exposes a
 * prefixed log tag; each public method forwards to a private helper and returns what the future's
 * set call reports.
 */
package work.constraints;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

import logging.WorkLogger;

public final class ConstraintUtils {
  /**
   * Built once when the class loads; getTag hands back this same string on every call.
   */
  private static final String TAG = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr");

  public static final String getTag() {
    return TAG;
  }

  private static final boolean matchesUnconstrained(SettableFuture<ListenableWorker.Result> xs) {
    return xs.set(ListenableWorker.Result.c());
  }

  private static final boolean matchesConstrained(SettableFuture<ListenableWorker.Result> xs) {
    return xs.set(ListenableWorker.Result.a());
  }

public static final boolean isNotConstrained(SettableFuture xs) {
    return matchesUnconstrained(xs);
  }

public static final boolean isConstrained(SettableFuture xs) {
    return matchesConstrained(xs);
  }
}
