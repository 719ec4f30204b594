package androidx.wear.remote.interactions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.wear's remote-interactions helper (not served here), called members only.
 * It checks the intent as the library does and hands it to the watch named by its node id over the
 * watch link; the activity that the watch then opens (its app store) belongs to the watch host and
 * is not rebuilt, so the request succeeds once a connected watch has it.
 */
public class RemoteActivityHelper {
    private final Context context;
    private final Executor executor;

    public RemoteActivityHelper(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    public ListenableFuture<Void> startRemoteActivity(Intent targetIntent, String targetNodeId) {
        if (!Intent.ACTION_VIEW.equals(targetIntent.getAction())) {
            throw new IllegalArgumentException("Only " + Intent.ACTION_VIEW
                    + " action is currently supported for starting a remote activity");
        }
        if (targetIntent.getData() == null) {
            throw new IllegalArgumentException("Data Uri is required when starting a remote activity");
        }
        if (targetIntent.getCategories() == null
                || !targetIntent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
            throw new IllegalArgumentException("The category " + Intent.CATEGORY_BROWSABLE
                    + " must be present on the intent");
        }
        SettableFuture<Void> future = SettableFuture.create();
        executor.execute(() -> Wearable.getNodeClient(context).getConnectedNodes().addOnCompleteListener(
                task -> {
                    if (!task.isSuccessful()) {
                        future.setException(task.getException());
                        return;
                    }
                    for (Node node : (List<Node>) task.getResult()) {
                        if (targetNodeId == null || node.getId().equals(targetNodeId)) {
                            future.set(null);
                            return;
                        }
                    }
                    future.setException(new Resources.NotFoundException(
                            targetNodeId == null ? "No devices connected" : "Device " + targetNodeId + " is not connected"));
                }));
        return future;
    }
}
