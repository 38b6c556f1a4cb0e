/*
 * Plays one bundled sound at a time for a fixed duration. play releases any current player, starts
 * a new MediaPlayer and posts a delayed reset on a main-thread handler. reset, reached by that
 * timer or by stop, stops and releases the player and cancels the pending timer, and the state
 * string makes repeated resets do nothing.
 */
package com.velbevio.accuprobe.native_module;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class NAPSoundPlayer {
    
    private MediaPlayer mediaPlayer;
    
    private Handler handler;
    
    private Runnable resetRunnable;
    
    /**
     * Holds either "stopped" or "playing"; reset returns early when it is already stopped.
     */
    private String state = "stopped";
    
    public NAPSoundPlayer() {
        handler = new Handler(Looper.getMainLooper());
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                reset();
            }
        };
    }
    
    private void reset() {
        
        // Already reset
        if (state.equals("stopped")) {
            return;
        }
        
        state = "stopped";
        // Cancels a pending auto-stop so that an early stop does not leave the timer to fire later
        // against a newer sound.
        handler.removeCallbacks(resetRunnable);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    public void play(Context context, String soundName, int durationInMilliseconds) {
        reset();
        state = "playing";
        mediaPlayer = MediaPlayer.create(context, NAPSettings.soundNameToResource(soundName));
        mediaPlayer.setVolume(1.0F, 1.0F);
        mediaPlayer.start();
        // The sound ends after durationInMilliseconds even if the file is longer; a value of 3000
        // stops it after three seconds.
        handler.postDelayed(resetRunnable, durationInMilliseconds);
    }
    
    public void stop() {
        reset();
    }
}
