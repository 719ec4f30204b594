/*
 * Starts an activity on connected wearable nodes by checking a view intent, wrapping it in a
 * remote-intent broadcast for each target node, and returning a future that settles once every
 * targeted node reports back. startRemoteActivity builds the future and a callback;
 * startCreatingIntentForRemoteActivity picks the target package and nodes from the device type and
 * node id; createRemoteIntent assembles each broadcast. One CountingReceiver per request counts
 * node results and completes the future, while lookup failures fail it directly through the
 * callback. Every NodeClient listener runs on the supplied executor.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps {@link NodeClient} to provide {@link ListenableFuture} for starting activities on remote
 * devices.
 */
public final class RemoteActivityStarter {

  /**
   * Used both for the watch-feature check and to send every remote-intent broadcast.
   */
  private final Context context;
  /**
   * Runs every success and failure listener attached to NodeClient tasks.
   */
  private final Executor executor;
  
  /**
   * Set once in the constructor, and read through getNodeClient when a request starts.
   */
  public NodeClient nodeClient;

  public RemoteActivityStarter(Context context, Executor executor) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(executor, "executor");
    this.context = context;
    this.executor = executor;
    // Obtained here so each starter has its own client, and checked non-null before it is stored.
    NodeClient nodeClient = Wearable.getNodeClient(context);
    Intrinsics.checkNotNullExpressionValue(nodeClient, "getNodeClient(context)");
    this.nodeClient = nodeClient;
  }

  /**
   * Receives each built remote intent or a lookup failure; onIntentCreated can fire once per node
   * for a single request.
   */
  public interface IntentCallback {
    void onIntentCreated(Intent intent);

    void onFailure(Exception exception);
  }

  /**
   * Starts activity on the device connected to this device specified by {@code targetNodeId}. If
   * {@code targetNodeId} is {@code null}, then the activity is started on all connected devices.
   *
   * <p>The intent action must be {@value android.content.Intent#ACTION_VIEW}, the intent must
   * specify a data URI and it must have the category
   * {@value android.content.Intent#CATEGORY_BROWSABLE}.
   *
   * @param targetIntent an {@link Intent} which targets the remote activity to be started.
   * @param targetNodeId the id of the node (device) where the activity should be started. {@code
   * null} means the activity should be started on all connected nodes.
   */
  public final ListenableFuture startRemoteActivity(
      Intent targetIntent,
      String targetNodeId) {
    Intrinsics.checkNotNullParameter(targetIntent, "targetIntent");
    // getFuture runs the resolver at once, and an exception thrown inside attachCompleter fails
    // the returned future instead of reaching the caller.
    ListenableFuture future = CallbackToFutureAdapter.getFuture( new CallbackToFutureAdapter.Resolver() {
        @Override
        public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
          Intrinsics.checkNotNullParameter(completer, "");
          // All three checks run before any node lookup, so an invalid intent never touches the
          // NodeClient.
          if (!Intrinsics.areEqual(Intent.ACTION_VIEW, targetIntent.getAction())) {
            throw new IllegalArgumentException("Only android.intent.action.VIEW action is currently supported for starting a remote activity");
          }
          if (targetIntent.getData() == null) {
            throw new IllegalArgumentException("Data Uri is required when starting a remote activity");
          }
          Set<String> categories = targetIntent.getCategories();
          // getCategories returns null when no category was added, so the null check makes such an
          // intent fail here rather than throw NullPointerException.
          if (!(categories != null && categories.contains(Intent.CATEGORY_BROWSABLE))) {
            throw new IllegalArgumentException("The category android.intent.category.BROWSABLE must be present on the intent");
          }
          startCreatingIntentForRemoteActivity(
              targetIntent, targetNodeId, completer, RemoteActivityStarter.this.getNodeClient(), new IntentCallback() {
                @Override
                public void onIntentCreated(Intent intent) {
                  Intrinsics.checkNotNullParameter(intent, "intent");
                  // The intent is broadcast, not started here; the future settles later when the
                  // receiver inside the intent gets the node results.
                  context.sendBroadcast(intent);
                }

                @Override
                public void onFailure(Exception exception) {
                  Intrinsics.checkNotNullParameter(exception, "exception");
                  // Any lookup failure fails the whole future, even when other nodes have
                  // succeeded.
                  completer.setException(exception);
                }
              }
          );
          // The returned object serves only as the adapter's tag; the future is settled through
          // the completer.
          return Unit.INSTANCE;
        }
      }
    );
  // Asserts that getFuture returned non-null; the long string is only the message text for that
  // assertion.
  Intrinsics.checkNotNullExpressionValue(future, "@JvmOverloads\n    public fun startRemoteActivity(\n        targetIntent: Intent,\n        targetNodeId: String? = null,\n    ): ListenableFuture<Void> {\n        return CallbackToFutureAdapter.getFuture {\n            require(Intent.ACTION_VIEW == targetIntent.action) {\n                \"Only ${Intent.ACTION_VIEW} action is currently supported for starting a\" +\n                    \" remote activity\"\n            }\n            requireNotNull(targetIntent.data) {\n                \"Data Uri is required when starting a remote activity\"\n            }\n            require(targetIntent.categories?.contains(Intent.CATEGORY_BROWSABLE) == true) {\n                \"The category ${Intent.CATEGORY_BROWSABLE} must be present on the intent\"\n            }\n\n            startCreatingIntentForRemoteActivity(\n                targetIntent, targetNodeId, it, nodeClient,\n                object : Callback {\n                    override fun intentCreated(intent: Intent) {\n                        context.sendBroadcast(intent)\n                    }\n\n                    override fun onFailure(exception: Exception) {\n                        it.setException(exception)\n                    }\n                }\n            )\n        }\n    }");
  return future;

    }

    /**
     * Static bridge giving outside code the private executor; it adds no behavior.
     */
    public static final Executor getExecutor(RemoteActivityStarter starter) {
      return starter.executor;
    }

    /**
     * Static form of the instance method, taking the starter first and delegating unchanged.
     */
    public static final void startCreatingIntentForRemoteActivity(RemoteActivityStarter starter, Intent targetIntent, String targetNodeId, CallbackToFutureAdapter.Completer completer, NodeClient nodeClient, IntentCallback callback) {
      starter.startCreatingIntentForRemoteActivity(targetIntent, targetNodeId, completer, nodeClient, callback);
    }

    /**
     * Static bridge giving outside code the private context.
     */
    public static final Context getContext(RemoteActivityStarter starter) {
      return starter.context;
    }

  public final Intent createRemoteIntent(
      Intent intent,
      ResultReceiver resultReceiver,
      String nodeId,
      String appPackage) {
    // Every optional argument is added only when non-null, so a null node id yields an intent with
    // no NODE_ID extra.
    Intent remoteIntent = new Intent("com.google.android.wearable.intent.action.REMOTE_INTENT");
    if (intent != null) {
      remoteIntent.putExtra("com.google.android.wearable.intent.extra.INTENT", intent);
    }
    if (resultReceiver != null) {
      // The receiver is round-tripped through a Parcel, so the intent carries a new ResultReceiver
      // built from the parceled form rather than the CountingReceiver object itself.
      remoteIntent.putExtra("com.google.android.wearable.intent.extra.RESULT_RECEIVER", copier.copyReceiver(resultReceiver));
    }
    if (nodeId != null) {
      remoteIntent.putExtra("com.google.android.wearable.intent.extra.NODE_ID", nodeId);
    }
    if (appPackage != null) {
      // Limits the broadcast to the chosen package.
      remoteIntent.setPackage(appPackage);
    }
    return remoteIntent;
  }

  public final NodeClient getNodeClient() {
    return this.nodeClient;
  }

  public final void startCreatingIntentForRemoteActivity(
      Intent intent,
      String nodeId,
      CallbackToFutureAdapter.Completer completer,
      NodeClient nodeClient,
      IntentCallback callback) {
      String appPackage;
      // On a watch, no lookup is done: the package is fixed, the receiver expects one result, and
      // nodeId may be null.
      if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
        appPackage = "com.google.android.wearable.app";
        callback.onIntentCreated(createRemoteIntent(
          intent, new CountingReceiver(completer, 1), nodeId, appPackage));
        return;
      }else if(nodeId != null)
    {
        // A specific node asks for that node's companion package before building one intent with a
        // count of one.
        nodeClient.getCompanionPackageForNode(nodeId).addOnSuccessListener(
                this.executor,
                new OnSuccessListener() {
                  @Override
                  public final void onSuccess(Object value) {
                    String remotePackage = (String) value;
                    // A null package falls back to the default wearable app package; an empty one
                    // fails the request as the device not being connected.
                    if (remotePackage == null) {
                      remotePackage = "com.google.android.wearable.app";
                    }
                    if (remotePackage.isEmpty()) {
                      callback.onFailure(
                              new Resources.NotFoundException("Device " + nodeId + " is not connected"));
                    } else {
                      callback.onIntentCreated(createRemoteIntent(
                              intent, new CountingReceiver(completer, 1), nodeId, remotePackage));
                    }
                  }
                }).addOnFailureListener(
                this.executor,
                new OnFailureListener() {
                  @Override
                  public final void onFailure(Exception exception) {
                    Intrinsics.checkNotNullParameter(exception, "");
                    callback.onFailure(exception);
                  }
                });
        return;
      }else
        {
        // With no node id, every connected node is targeted, each with its own package lookup.
        nodeClient.getConnectedNodes().addOnSuccessListener(
                this.executor,
                new OnSuccessListener() {
                  @Override
                  public final void onSuccess(Object value) {
                    List nodes = (List) value;
                    // An empty node list fails the request at once, because a receiver with a
                    // count of zero would never be called.
                    if (nodes.size() == 0) {
                      callback.onFailure(
                              new Resources.NotFoundException("No devices connected"));
                    } else {
                      // One receiver is shared by all nodes; for example, with three nodes the
                      // count starts at 3 and the future settles only after the third result.
                      CountingReceiver countingReceiver = new CountingReceiver(completer, nodes.size());
                      for (Node node : (List<Node>) nodes) {
                        nodeClient.getCompanionPackageForNode(node.getId()).addOnSuccessListener(
                                executor,
                                new OnSuccessListener() {
                                  @Override
                                  public final void onSuccess(Object value) {
                                    String remotePackage = (String) value;
                                    if (remotePackage == null) {
                                      remotePackage = "com.google.android.wearable.app";
                                    }
                                    // Each node gets its own intent with its id, while all of them
                                    // carry the same counting receiver.
                                    callback.onIntentCreated(createRemoteIntent(
                                            intent, countingReceiver, node.getId(), remotePackage));
                                  }
                                }).addOnFailureListener(
                                executor,
                                new OnFailureListener() {
                                  @Override
                                  public final void onFailure(Exception exception) {
                                    Intrinsics.checkNotNullParameter(exception, "");
                                    // A single node's lookup failure fails the future even while
                                    // other nodes' intents are already broadcast.
                                    callback.onFailure(exception);
                                  }
                                });
                      }
                    }
                  }
                }).addOnFailureListener(
                this.executor,
                new OnFailureListener() {
                  @Override
                  public final void onFailure(Exception exception) {
                    Intrinsics.checkNotNullParameter(exception, "");
                    // Failure to list the connected nodes fails the request before any intent is
                    // built.
                    callback.onFailure(exception);
                  }
                });
        return;
      }
    }
  /**
   * Set on the future when at least one node reports a non-zero result code.
   */
  public static final class RemoteActivityException extends Exception {
    public RemoteActivityException(String message) {
      super(message);
      Intrinsics.checkNotNullParameter(message, "message");
    }
  }

  /**
   * Settles one future after a fixed number of node results, succeeding only if every result code
   * was zero; built with a null handler.
   */
  public static final class CountingReceiver extends ResultReceiver {
    
    private final CallbackToFutureAdapter.Completer completer;
    public int pendingCount;
    public int failureCount;

    public CountingReceiver(CallbackToFutureAdapter.Completer completer, int pendingCount) {
      super(null);
      Intrinsics.checkNotNullParameter(completer, "completer");
      this.completer = completer;
      this.pendingCount = pendingCount;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      // Example: with a count of 2 and codes 0 and 3, the first call leaves 1 and returns early;
      // the second reaches 0 with one failure and sets the exception.
      int nodeCount = --pendingCount;
      failureCount += resultCode != 0 ? 1 : 0;
      if (nodeCount > 0) {
        return;
      }
      // Completion happens only once the count reaches zero or below, and any non-zero code among
      // the results fails the future.
      if (this.failureCount == 0) {
        completer.set(null);
      } else {
        completer.setException(new RemoteActivityException("There was an error while starting remote activity."));
      }
    }
  }

  public static final class ReceiverCopier {
    public ReceiverCopier() {
    }

    /**
     * Writes the receiver into a fresh Parcel, rewinds it to position 0 so reading starts at the
     * beginning, rebuilds a receiver through CREATOR, then recycles the Parcel.
     */
    public final ResultReceiver copyReceiver(ResultReceiver resultReceiver) {
      Intrinsics.checkNotNullParameter(resultReceiver, "receiver");
      Parcel obtain = Parcel.obtain();
      Intrinsics.checkNotNullExpressionValue(obtain, "obtain()");
      resultReceiver.writeToParcel(obtain, 0);
      obtain.setDataPosition(0);
      ResultReceiver createFromParcel = ResultReceiver.CREATOR.createFromParcel(obtain);
      obtain.recycle();
      Intrinsics.checkNotNullExpressionValue(createFromParcel, "receiverForSending");
      return createFromParcel;
    }
  }

  /**
   * Shared instance with no state, used by createRemoteIntent.
   */
  public static final ReceiverCopier copier = new ReceiverCopier();
}
