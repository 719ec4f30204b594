/*
 * Tracks one service bind for a ConnectionManager, identified by a ServiceKey, and forwards its
 * connection callbacks to every registered client delegate. bind asks the manager's connector to
 * bind, and on success posts a delayed message (what 1, object key) that the connect, disconnect
 * and unbind paths cancel. Connect and disconnect record the binder and component name and notify
 * delegates while holding the manager's lock. state moves to 3 while binding, 1 once connected and
 * 2 after a disconnect, an unbind or a failed bind.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ServiceBinding implements ServiceConnection, ConnectionListener {
    final ConnectionManager owner;
    private final ServiceKey key;
    /**
     * Keys are client connections, used for membership checks and removal; values are the
     * delegates that actually receive the callbacks.
     */
    private final Map<ServiceConnection, ServiceConnection> connections = new HashMap<>();
    /**
     * Starts at 2, the same value used after a disconnect or unbind.
     */
    public int state = 2;
    public IBinder binder;
    public ComponentName componentName;
    public boolean bound;

    public ServiceBinding(ConnectionManager serviceConnectionManager, ServiceKey serviceKey) {
        this.owner = serviceConnectionManager;
        this.key = serviceKey;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        // A dead binding is handled as a disconnect, so the binder is cleared and the delegates
        // are told.
        onServiceDisconnected(componentName);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        synchronized (ConnectionManager.getLock(this.owner)) {
            // Cancels the pending timeout message first, so it cannot fire after the service has
            // connected.
            ConnectionManager.getHandler(this.owner).removeMessages(1, this.key);
            this.binder = service;
            this.componentName = componentName;
            for (ServiceConnection serviceConnection : this.connections.values()) {
                serviceConnection.onServiceConnected(componentName, service);
            }
            // Set only after all delegates have run, so a delegate that reads getState during its
            // callback still sees the previous value.
            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (ConnectionManager.getLock(this.owner)) {
            ConnectionManager.getHandler(this.owner).removeMessages(1, this.key);
            this.binder = null;
            // The component name is kept on disconnect while the binder is cleared, so
            // getComponentName can still identify the lost service.
            this.componentName = componentName;
            for (ServiceConnection serviceConnection : this.connections.values()) {
                serviceConnection.onServiceDisconnected(componentName);
            }
            this.state = 2;
        }
    }

    public final void unbind(String tag) {
        ServiceKey serviceKey = this.key;
        // Cancels the timeout before unbinding, so a bind still in progress can no longer time
        // out.
        ConnectionManager.getHandler(this.owner).removeMessages(1, serviceKey);
        ConnectionManager serviceConnectionManager = this.owner;
        ConnectionManager.getConnector(serviceConnectionManager).unbindService(ConnectionManager.getContext(serviceConnectionManager), this);
        this.bound = false;
        this.state = 2;
    }

    public final boolean hasConnection(ServiceConnection serviceConnection) {
        return this.connections.containsKey(serviceConnection);
    }

    public final boolean hasNoConnections() {
        return this.connections.isEmpty();
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final boolean isBound() {
        return this.bound;
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    public final void addConnection(ServiceConnection serviceConnection, ServiceConnection delegate, String tag) {
        this.connections.put(serviceConnection, delegate);
    }

    public final void bind(String tag, Executor executor) {
        this.state = 3;
        // Saved so the finally block can restore it whether the bind succeeds, fails or throws.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        if (SdkChecks.shouldPermitUnsafeIntentLaunch()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).permitUnsafeIntentLaunch().build());
        }
        try {
            ConnectionManager serviceConnectionManager = this.owner;
            boolean bindService = ConnectionManager.getConnector(serviceConnectionManager).bindService(ConnectionManager.getContext(serviceConnectionManager), tag, this.key.toIntent(ConnectionManager.getContext(this.owner)), this, 4225, executor);
            // bound mirrors the connector's result; only a true result starts the timeout below.
            this.bound = bindService;
            if (bindService) {
                Message message = ConnectionManager.getHandler(this.owner).obtainMessage(1, this.key);
                // If no connect callback arrives within the manager's timeout, the handler
                // receives message 1 for this key.
                ConnectionManager.getHandler(this.owner).sendMessageDelayed(message, ConnectionManager.getTimeout(this.owner));
            } else {
                this.state = 2;
                try {
                    ConnectionManager serviceConnectionManager2 = this.owner;
                    // Unbinding is still attempted after a failed bind, and an
                    // IllegalArgumentException from it is ignored.
                    ConnectionManager.getConnector(serviceConnectionManager2).unbindService(ConnectionManager.getContext(serviceConnectionManager2), this);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void removeConnection(ServiceConnection serviceConnection, String tag) {
        this.connections.remove(serviceConnection);
    }
}
