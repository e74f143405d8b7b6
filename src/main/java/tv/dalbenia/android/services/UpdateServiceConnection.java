/*
 * Binds to the local UpdateService and gives access to its instance once the binder arrives. bind
 * records whether the bind was accepted, and unbind releases it only in that case. The connector
 * is told when the service becomes available.
 */
package tv.dalbenia.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class UpdateServiceConnection
        implements ServiceConnection {

    private final UpdateServiceConnector mConnector;
    private boolean mBindRequested;
    private UpdateService mService;

    public UpdateServiceConnection(UpdateServiceConnector connector) {
        mConnector = connector;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast holds only for the in-process binder that UpdateService returns.
        UpdateService.UpdateServiceBinder binder = (UpdateService.UpdateServiceBinder)service;
        mService = binder.getService();
        // call listener
        if (mConnector != null) {
            // The connector may be null; then the connection just stores the service.
            mConnector.onUpdateServiceAvailable();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }

    /**
     * Null until onServiceConnected has run.
     */
    public UpdateService getService() {
        return mService;
    }

    public void bind(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        // bindService returns false when the bind is refused; unbind then does nothing.
        mBindRequested = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds whenever a bind request is registered, whether or not the connection has arrived
     * or is still alive.
     */
    public void unbind(Context context) {
        if (mBindRequested) {
            context.unbindService(this);
            mBindRequested = false;
        }
    }
}
