/*
 * Bound service that plays lists of sound ids through SoundQueuePlayer objects. Clients reach it
 * through SoundBinder.execute, which hands the service itself to a listener. Requests without
 * breakPrevious go to one default player created in onCreate. Requests with breakPrevious get a
 * fresh player, which stays in activeTasks until it reports that playback has finished. On
 * destroy, each player is told its queue is done.
 */
package android.taxi.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class SoundServiceKx extends Service {

    /**
     * Players created for breakPrevious requests. Each one removes itself when its playback
     * finishes.
     */
    private LinkedBlockingQueue<SoundQueuePlayer> activeTasks = new LinkedBlockingQueue<>();
    private SoundQueuePlayer defaultTask;
    private SoundBinder binder = new SoundBinder();
    private String tag = getClass().getSimpleName();

    public SoundBinder getBinder(Intent intent) {
        return binder;
    }

    /**
     * With breakPrevious false, the ids are appended to the default player's queue. With true, a
     * new player is registered in activeTasks before its ids are enqueued, and its listener
     * removes it when playback finishes.
     */
    public synchronized void playSounds(List<Integer> ids, boolean breakPrevious) {
        if (!breakPrevious) {
            defaultTask.enqueue(ids);
            return;
        }
        SoundQueuePlayer task = new SoundQueuePlayer(this);
        task.addListener(new SoundQueuePlayer.PlaybackListener() {
            @Override
            public void onPlaybackFinished(SoundQueuePlayer task) {
                activeTasks.remove(task);
            }
        });
        activeTasks.add(task);
        task.enqueue(ids);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        defaultTask = new SoundQueuePlayer(this);
    }

    @Override
    public synchronized void onDestroy() {
        defaultTask.notifyQueueDone();
        for (SoundQueuePlayer task : activeTasks) {
            task.notifyQueueDone();
        }
        Log.i(tag, "sound service destroyed");
        super.onDestroy();
    }

    /**
     * Gives the client the service object itself, so commands call its methods directly.
     */
    public class SoundBinder extends Binder {
        public void execute(SoundServiceListener listener) {
            listener.onSoundReady(SoundServiceKx.this);
        }
    }
}
