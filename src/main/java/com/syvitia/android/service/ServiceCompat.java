/*
 * Base for services that are started and bound together. startService starts the service and also
 * binds it when a connection is given, and onBind hands out IntentServiceBinder objects. Each
 * binder adds its client's callback to the shared callbacks list and removes it again.
 * IntentServiceConnection keeps the binder while connected, so subclasses can call registerRemote
 * and unregisterRemote on it.
 */
package com.syvitia.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.syvitia.android.client.aidl.IRemoteCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service of the app's own process that keeps one callback for each bound connection.
 */
public abstract class ServiceCompat extends Service {

    /**
     * CopyOnWriteArrayList copies the array on every add or remove, so the service can iterate
     * over callbacks while binders change the list.
     */
    protected final List<IRemoteCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * 启动服务, 有connection时同时绑定
     */
    public static void startService(Context context, IntentServiceConnection connection, Intent intent) {
        // Starting before binding keeps the service running after the connection unbinds, until
        // stopService is called.
        context.startService(intent);
        if (connection != null) {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void stopService(Context context, Intent intent) {
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IntentServiceBinder();
    }

    /**
     * A connection's binder: registers and unregisters that connection's callback.
     */
    public class IntentServiceBinder extends Binder {
        private IRemoteCallback callback;

        public void registerRemote(IRemoteCallback callback) throws RemoteException {
            this.callback = callback;
            callbacks.add(callback);
        }

        /**
         * Removes only the callback that this binder registered, leaving other binders' entries in
         * place.
         */
        public void unregisterRemote() throws RemoteException {
            callbacks.remove(callback);
            callback = null;
        }
    }

    public static class IntentServiceConnection implements ServiceConnection {
        protected IntentServiceBinder mIntentService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any binder that is not an IntentServiceBinder leaves mIntentService null, so users
            // must check it before calling through; it is null again after a disconnect.
            mIntentService = service instanceof IntentServiceBinder ? (IntentServiceBinder) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIntentService = null;
        }
    }
}
