/*
 * Plays a list of raw sound resources, passed as the "resources" integer-list extra, one after
 * another. Two players are kept: the one playing and the next one, already created. Each
 * completion starts the prepared player and creates the one after it. The static playing flag is
 * set when a sequence starts and cleared on destroy, and a new start releases the players of any
 * previous sequence.
 */
package android.taxi.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.taxi.net.ConnectionManager;
import android.taxi.data.SafeRunnable;
import android.util.Log;

import java.util.ArrayList;

public class SoundService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, Runnable {

    public static boolean playing;
    MediaPlayer player, nextPlayer;
    ArrayList<Integer> resourceIds;
    /**
     * Index of the next resource to create a player for. It runs one past the list size to mark
     * that the last prepared player has been started.
     */
    int resourceIndex;

    public void playResources() {
        player = MediaPlayer.create(this, resourceIds.get(resourceIndex++));
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.start();
        nextPlayer = MediaPlayer.create(this, resourceIds.get(resourceIndex++));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        try {
            player.release();
            // Trace for three resources: after playResources the index is 2. The first completion
            // starts resource 1 and creates resource 2, so the index is 3. The second starts
            // resource 2 and only bumps the index to 4. The third sees 4 > 3 and stops the
            // service.
            if (resourceIndex <= resourceIds.size()) {
                nextPlayer.setOnCompletionListener(this);
                nextPlayer.setOnErrorListener(this);
                nextPlayer.start();
                this.player = nextPlayer;
                if (resourceIndex < resourceIds.size())
                    nextPlayer = MediaPlayer.create(this, resourceIds.get(resourceIndex++));
                else
                    resourceIndex++;
            } else
                stopSelf();
        } catch (Exception e) {
            ConnectionManager.sendLogToServer(e.getMessage());
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Releases both players and clears playing, which also covers a stop in the middle of a
        // sequence.
        releasePlayers();
        resourceIds = null;
        playing = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes the framework also call onCompletion, so an error moves on to the
        // next resource like a normal finish.
        return false;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        // A new start ends any running sequence by releasing its players first.
        releasePlayers();
        playing = true;
        resourceIds = intent.getIntegerArrayListExtra("resources");
        resourceIndex = 0;
        Thread thread = new Thread(this);
        thread.setName("SoundService");
        thread.start();
    }

    private void releasePlayers() {
        if (player != null) player.release();
        if (nextPlayer != null) nextPlayer.release();
        player = nextPlayer = null;
    }

    @Override
    public void run() {
        try {
            playResources();
        } catch (Exception e) {
            Log.e(SafeRunnable.class.getSimpleName(), "runUnsafe() in SafeRunnable error:", e);
            ConnectionManager.reportExceptionWithMessage(e, "runUnsafe() in SafeRunnable error:\n");
        }
    }
}
