package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' Wearable API (play-services-wearable is served, but it
 * reaches a watch only through Google Play services, which is not here). It is one in-process link
 * between the phone app's code and the watch companion's code, which run in the same process:
 * <ul>
 * <li>Devices. This device is the phone: node "phone". The host (the watch start, or a test) pairs
 * the watch with {@link #pair}: its node id and name, the capabilities it advertises (the watch's
 * R.array.android_wear_capabilities) and the classes of the program that runs on it. A client
 * made from a context that is an instance of one of those classes (the watch's services pass
 * themselves) acts as that device; any other context (the application, an activity, a receiver's
 * context) acts as the phone. getConnectedNodes answers the other devices. {@link #reset} is a
 * new start: nothing paired or kept.</li>
 * <li>Listener services. The phone's are found as Play services finds them: the services of this
 * package's manifest whose intent filter takes the event's action (DATA_CHANGED or
 * MESSAGE_RECEIVED) and wear:// uri. A paired device's are its program classes that extend
 * WearableListenerService, and they get all its events. An event is handed over by starting the
 * service (Context.startService, on the main thread) with an intent that names it; the host runs
 * started services as Android would, and WearableListenerService.onStartCommand calls
 * onMessageReceived or onDataChanged.</li>
 * <li>Messages reach the listener services of the target node, and the listeners added there with
 * MessageClient.addListener (called on the main thread).</li>
 * <li>Data items are kept at wear://node-id/path. A put whose content differs from what the path
 * held, and a delete, reach the listener services of every device, the putting one too.</li>
 * </ul>
 * Every call finishes at once: the Task it returns is complete.
 */
public class Wearable {
    public static final Api API = new Api();

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
            return new PendingResult<>(new DataItemBuffer(findDataItems(uri)));
        }

        @Override
        public void deleteDataItems(GoogleApiClient client, Uri uri) {
            Wearable.deleteDataItems(uri);
        }
    };

    static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    /** The stand-in's own extra: the id of the event that a started listener service takes. */
    static final String EXTRA_EVENT = "com.google.android.gms.wearable.EXTRA_EVENT";

    /** A device of the link. */
    static final class Device {
        final Node node;
        final List<String> capabilities;
        final List<Class<?>> programClasses;
        final List<MessageClient.OnMessageReceivedListener> messageListeners = new ArrayList<>();

        Device(Node node, List<String> capabilities, List<Class<?>> programClasses) {
            this.node = node;
            this.capabilities = capabilities;
            this.programClasses = programClasses;
        }
    }

    private static final Device phone = new Device(new Node("phone", Build.MODEL), new ArrayList<>(), new ArrayList<>());
    private static final List<Device> paired = new ArrayList<>();
    private static final Map<String, DataItem> dataItems = new LinkedHashMap<>();
    private static final Map<Integer, Object> events = new HashMap<>();
    private static final Map<CapabilityClient.OnCapabilityChangedListener, Object[]> capabilityListeners = new LinkedHashMap<>();
    private static Context appContext;
    private static int lastId;

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(deviceOf(context));
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(deviceOf(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(deviceOf(context));
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(deviceOf(context));
    }

    /**
     * The stand-in's host call (Play services pairs devices; here the host does): pairs a device
     * with the phone and answers its node; a device paired again under the same node id replaces
     * the one before. Listeners of the capabilities it advertises are told.
     */
    public static synchronized Node pair(String nodeId, String displayName, String[] capabilities, Class<?>... programClasses) {
        Device device = new Device(new Node(nodeId, displayName), Arrays.asList(capabilities), Arrays.asList(programClasses));
        paired.removeIf(other -> other.node.getId().equals(nodeId));
        paired.add(device);
        for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, Object[]> entry : capabilityListeners.entrySet()) {
            Device listening = (Device) entry.getValue()[0];
            String capability = (String) entry.getValue()[1];
            if (listening != device && device.capabilities.contains(capability)) {
                CapabilityInfo info = capability(listening, capability).getResult();
                onMainThread(() -> entry.getKey().onCapabilityChanged(info));
            }
        }
        return device.node;
    }

    /**
     * The stand-in's host call for a new start (a new process): no device is paired, and no data
     * item, pending event or listener is kept.
     */
    public static synchronized void reset() {
        paired.clear();
        phone.messageListeners.clear();
        dataItems.clear();
        events.clear();
        capabilityListeners.clear();
        appContext = null;
    }

    static synchronized Device deviceOf(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            CompanionHost.install(appContext);
        }
        for (Device device : paired) {
            for (Class<?> programClass : device.programClasses) {
                if (programClass.isInstance(context)) {
                    return device;
                }
            }
        }
        return phone;
    }

    private static List<Device> devices() {
        List<Device> devices = new ArrayList<>(paired);
        devices.add(0, phone);
        return devices;
    }

    static synchronized Device connectedDevice(Device from, String nodeId) {
        for (Device device : devices()) {
            if (device != from && device.node.getId().equals(nodeId)) {
                return device;
            }
        }
        return null;
    }

    static synchronized Task<List<Node>> connectedNodes(Device from) {
        List<Node> nodes = new ArrayList<>();
        for (Device device : devices()) {
            if (device != from) {
                nodes.add(device.node);
            }
        }
        return Tasks.forResult(nodes);
    }

    static synchronized Task<String> companionPackage(Device from, String nodeId) {
        return Tasks.forResult(connectedDevice(from, nodeId) != null ? null : "");
    }

    static synchronized Task<CapabilityInfo> capability(Device from, String capability) {
        Set<Node> nodes = new LinkedHashSet<>();
        for (Device device : devices()) {
            if (device != from && device.capabilities.contains(capability)) {
                nodes.add(device.node);
            }
        }
        return Tasks.forResult(new CapabilityInfo(nodes));
    }

    static synchronized Task<Void> addCapabilityListener(Device device, CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        capabilityListeners.put(listener, new Object[]{device, capability});
        return Tasks.forResult(null);
    }

    static synchronized Task<Boolean> removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener) {
        return Tasks.forResult(capabilityListeners.remove(listener) != null);
    }

    static synchronized Task<Void> addMessageListener(Device device, MessageClient.OnMessageReceivedListener listener) {
        device.messageListeners.add(listener);
        return Tasks.forResult(null);
    }

    static synchronized Task<Boolean> removeMessageListener(Device device, MessageClient.OnMessageReceivedListener listener) {
        return Tasks.forResult(device.messageListeners.remove(listener));
    }

    static synchronized Task<Integer> sendMessage(Device from, String nodeId, String path, byte[] data) {
        Device to = connectedDevice(from, nodeId);
        if (to == null) {
            return Tasks.forException(new IllegalStateException("Node " + nodeId + " is not connected"));
        }
        MessageEvent event = new MessageEvent(path, data);
        for (MessageClient.OnMessageReceivedListener listener : new ArrayList<>(to.messageListeners)) {
            onMainThread(() -> listener.onMessageReceived(event));
        }
        Uri uri = new Uri.Builder().scheme("wear").authority(from.node.getId()).path(path).build();
        startListenerServices(to, ACTION_MESSAGE_RECEIVED, uri, event);
        return Tasks.forResult(++lastId);
    }

    static synchronized Task<DataItem> putDataItem(Device from, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(from.node.getId()).path(request.path).build();
        DataItem item = new DataItem(uri, request.dataMap);
        DataItem previous = dataItems.put(uri.toString(), item);
        if (previous == null || !previous.dataMap.equals(item.dataMap)) {
            sendDataEvent(new DataEvent(DataEvent.TYPE_CHANGED, item));
        }
        return Tasks.forResult(item);
    }

    static synchronized Task<Integer> deleteDataItems(Uri uri) {
        int deleted = 0;
        for (DataItem item : findDataItems(uri)) {
            dataItems.remove(item.getUri().toString());
            sendDataEvent(new DataEvent(DataEvent.TYPE_DELETED, item));
            deleted++;
        }
        return Tasks.forResult(deleted);
    }

    /** The items at the uri's path, of the uri's node or, when it names none, of every node. */
    static synchronized List<DataItem> findDataItems(Uri uri) {
        List<DataItem> found = new ArrayList<>();
        for (DataItem item : dataItems.values()) {
            Uri itemUri = item.getUri();
            if (itemUri.getPath().equals(uri.getPath())
                    && (uri.getAuthority() == null || uri.getAuthority().equals(itemUri.getAuthority()))) {
                found.add(item);
            }
        }
        return found;
    }

    private static void sendDataEvent(DataEvent event) {
        for (Device device : devices()) {
            startListenerServices(device, ACTION_DATA_CHANGED, event.getDataItem().getUri(),
                    new DataEventBuffer(new ArrayList<>(Arrays.asList(event))));
        }
    }

    private static void startListenerServices(Device device, String action, Uri uri, Object event) {
        if (appContext == null) {
            return;
        }
        List<String> services = new ArrayList<>();
        if (device == phone) {
            Intent query = new Intent(action, uri).setPackage(appContext.getPackageName());
            for (ResolveInfo info : appContext.getPackageManager().queryIntentServices(query, 0)) {
                services.add(info.serviceInfo.name);
            }
            for (Device other : paired) {
                for (Class<?> programClass : other.programClasses) {
                    services.remove(programClass.getName());
                }
            }
        } else {
            for (Class<?> programClass : device.programClasses) {
                if (WearableListenerService.class.isAssignableFrom(programClass)) {
                    services.add(programClass.getName());
                }
            }
        }
        for (String service : services) {
            int id = ++lastId;
            events.put(id, event);
            Intent intent = new Intent(action, uri).setClassName(appContext, service).putExtra(EXTRA_EVENT, id);
            onMainThread(() -> appContext.startService(intent));
        }
    }

    /** The event that a started listener service is to get, once. */
    static synchronized Object takeEvent(Intent intent) {
        return events.remove(intent.getIntExtra(EXTRA_EVENT, 0));
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
