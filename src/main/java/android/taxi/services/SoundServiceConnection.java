/*
 * Binds to SoundServiceKx on construction and passes each command to the service's binder once
 * connected. Commands sent before the connection exists are queued and executed when
 * onServiceConnected arrives. All methods are synchronized on the connection, and once it is
 * closed or disconnected, no more commands are accepted.
 */
package android.taxi.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;

public class SoundServiceConnection implements ServiceConnection {

    /**
     * Set by close or by a disconnect, and never cleared again.
     */
    private boolean closed = false;
    private SoundServiceKx.SoundBinder binder = null;
    private LinkedList<SoundServiceListener> pendingCommands = new LinkedList<>();

    public SoundServiceConnection(Context context) {
        context.bindService(new Intent(context, SoundServiceKx.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Calls onServiceDisconnected itself because unbindService does not deliver that callback. A
     * second close does nothing.
     */
    public synchronized void close(Context context) {
        if (closed) return;
        context.unbindService(this);
        onServiceDisconnected(null);
    }

    /**
     * Throws IllegalStateException after close. Otherwise it runs the command now, or queues it
     * until the binder arrives.
     */
    public synchronized void sendCommand(SoundServiceListener execListener) {
        if (closed)
            throw new IllegalStateException("connection closed");

        if (binder == null)
            pendingCommands.add(execListener);
        else
            binder.execute(execListener);
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // Queued commands run in the order they were sent.
        binder = (SoundServiceKx.SoundBinder) service;
        for (SoundServiceListener listener : pendingCommands) {
            binder.execute(listener);
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        closed = true;
        binder = null;
    }
}
