/*
 * Plays queued raw sound resources one after another, with at most one MediaPlayer alive at a
 * time. enqueue appends ids and starts playback only when no player exists. onCompletion releases
 * the finished player and calls playNext, which either plays the next id or, once the queue is
 * empty, stops, clears and notifies every listener.
 */
package android.taxi.services;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.LinkedList;
import java.util.List;

import ru.elite.client.R;

/**
 * Общий сервис звука. Обеспечивает очередь реплик
 */
public class SoundQueuePlayer implements MediaPlayer.OnCompletionListener {

  public static interface PlaybackListener {
    void onPlaybackFinished(SoundQueuePlayer task);
  }

  private MediaPlayer player = null;
  private final Context context;


  /**
   * Resource ids waiting to play, taken from the front in the order enqueue added them.
   */
  private LinkedList<Integer> pendingIds = new LinkedList<Integer>();
  private LinkedList<PlaybackListener> listeners = new LinkedList<PlaybackListener>();

  public SoundQueuePlayer(Context context) {
    this.context = context;
  }
  
  /**
   * Проверяет статус плеера и если он пуст - запускает следующий трек
   * если треков нет - то останавливает воспроизведение
   */
  private synchronized void startNextIfIdle() {
    if (player == null) {
      playNext();
    }
  }

  private synchronized void playNext() {
    if (pendingIds.isEmpty()) {
      notifyQueueDone();
      return;
    }

    int id = pendingIds.removeFirst();
    this.player = MediaPlayer.create(context, id);

    // If the player for an id cannot be created, R.raw.empty is played instead, so completion
    // still fires and the chain moves on.
    if (null == player) {
      this.player = MediaPlayer.create(context, R.raw.empty);
    }

    this.player.setOnCompletionListener(this);
    this.player.start();
  }

  /**
   * Also reached from playNext when the queue is empty, so listeners are called each time the
   * queue drains.
   */
  public synchronized void notifyQueueDone() {
    stopAndClear();
    for (PlaybackListener listener : listeners) {
      listener.onPlaybackFinished(this);
    }
  }

  public synchronized void addListener(PlaybackListener listener) {
    listeners.add(listener);
  }

  public synchronized void enqueue(List<Integer> ids) {
    pendingIds.addAll(ids);
    startNextIfIdle();
  }

  /**
   * Останавливает плеер и очищает очередь
   */
  public void stopAndClear() {
    pendingIds.clear();
    
    if (null == player) {
      return;
    }

    player.stop();
    player.release();
    player = null;
  }

  @Override
  public synchronized void onCompletion(MediaPlayer mp) {
    player.release();
    player = null;
    
    playNext();
  }
}
