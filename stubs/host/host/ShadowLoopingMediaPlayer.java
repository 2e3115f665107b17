/*
 * Host wiring, not project code: Robolectric's media player schedules the next playback event
 * twice when a looping clip starts over (once on restarting, once after the event), so a looping
 * clip such as the order ring doubles the main looper's messages every loop until the device
 * hangs. Here a newly scheduled playback event replaces the pending one.
 */
package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowLoopingMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void postEventDelayed(MediaEvent e, long delay) {
        getHandler().removeMessages(MEDIA_EVENT);
        super.postEventDelayed(e, delay);
    }
}
