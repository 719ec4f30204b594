/*
 * Completion callback that removes one pending result from its registry, whatever the reported
 * status.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultRemover implements PendingStatus.StatusCallback {
  final PendingResultRegistry owner;
  final BasePendingResult result;

  public PendingResultRemover(PendingResultRegistry owner, BasePendingResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onComplete(Status status) {
    // The status argument is ignored, so successful, failed or cancelled results are all removed
    // alike.
    PendingResultRegistry.getPendingResults(owner).remove(result);
  }
}
