/*
 * Keeps one shared MediaPlayer that plays a single audio URI at a time and swaps a play/pause icon
 * on the ImageView it is given. togglePlayback is the entry point. If the URI equals the one
 * already loaded, it pauses or resumes the prepared player. If not, it resets the player, loads
 * the new source and prepares it asynchronously, and playback starts when preparation finishes.
 * currentUri links these calls: it is null until a source loads and again after a load fails.
 */
package app.scoreboard;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.valbeto.valbeto.R;

import java.io.IOException;

public class AudioPlayer {

    private static final String tag = "AudioPlayer";
    private static AudioPlayer instance;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Uri currentUri;

    /**
     * Resets first so the player is back in its idle state before it takes a new source. On
     * IOException currentUri is cleared, which is the signal togglePlayback checks before
     * preparing.
     */
    private void loadSource(Context context, Uri url) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, url);
            currentUri = url;
        } catch (IOException e) {
            currentUri = null;
            Log.e(tag, "Wrong url " + url.toString());
        }
    }

    /**
     * Creates the shared player lazily on first use; every later call returns the same object and
     * its MediaPlayer.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void togglePlayback(final Context context, final Uri url, final ImageView imageView) {

        // The URI is already loaded, so the prepared player only toggles. Pausing shows the play
        // icon and starting shows the pause icon, so the icon always offers the opposite action.
        if (currentUri != null && currentUri.equals(url)) {
            // Toggling status to paused/playing
            if (currentUri.equals(url)) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow_circle));
                } else {
                    mediaPlayer.start();
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pause_circle));
                }
            }

        } else {
            // Assign a new url to the player
            loadSource(context, url);
            // loadSource leaves currentUri null when the source could not be set, so preparing
            // here would act on a player with no data source.
            if (currentUri == null) {
                return; // no source set: the player stays idle
            }
            // Preparation runs off the calling thread, and the listener starts playback and
            // switches to the pause icon only once the player reports it is ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    mediaPlayer.start();
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pause_circle));

                }
            });
        }
    }

    public Uri getCurrentUri() {
        return currentUri;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
