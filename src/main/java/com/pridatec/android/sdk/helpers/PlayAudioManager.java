/*
 * Holds a single static MediaPlayer for the whole process, with every method synchronized on the
 * class, so the field is read and replaced under one lock. playAudio builds a new player, and the
 * other methods act on whichever player exists, turning IllegalStateException into a default value
 * or a log line.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

/**
 * One shared MediaPlayer for audio samples: play a URL, pause, resume, seek and stop. Every
 * method is safe to call when nothing has been played yet.
 */
public class PlayAudioManager {

    private static final String TAG = "PlayAudioManager";

    /**
     * Null until playAudio runs, and null again after killMediaPlayer.
     */
    private static MediaPlayer mediaPlayer;

    private PlayAudioManager() {
    }

    /**
     * Releases any previous player, then prepares the url and starts it. Preparation is
     * synchronous so that the duration is known when this returns.
     */
    public static synchronized void playAudio(final Context context, final String url) throws Exception {
        // The previous player is released first, so at most one player holds audio resources.
        killMediaPlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mediaPlayer.setOnCompletionListener(mp -> LogUtils.d(TAG, "playback completed"));
        mediaPlayer.setDataSource(context, android.net.Uri.parse(url));
        // prepare() blocks the calling thread until the source is ready, and errors from
        // setDataSource or prepare reach the caller.
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    public static synchronized boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws in some states, such as the error state, and that is
            // reported as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static synchronized void pauseIfPlaying() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public static synchronized void resumePlay() {
        // This also covers a player that was never paused; a start that is not allowed in the
        // player's current state is only logged.
        if (mediaPlayer != null && !isPlaying()) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                LogUtils.w(TAG, "cannot resume: " + e.getMessage());
            }
        }
    }

    public static synchronized void stopIfPlaying() {
        if (isPlaying()) {
            mediaPlayer.stop();
        }
        // The player is released whether or not it was playing, so a later resumePlay does
        // nothing.
        killMediaPlayer();
    }

    public static synchronized void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // reset then release; the field is set to null afterwards even when either call
                // throws.
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                LogUtils.w(TAG, "error releasing the player: " + e.getMessage());
            }
            mediaPlayer = null;
        }
    }

    public static synchronized void seekTo(int ms) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(ms);
            } catch (IllegalStateException e) {
                LogUtils.w(TAG, "cannot seek: " + e.getMessage());
            }
        }
    }

    public static synchronized int getDuration() {
        try {
            // 0 when there is no player; MediaPlayer itself reports -1 when no duration is
            // available.
            return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public static synchronized int getCurrentPosition() {
        try {
            // The position is in milliseconds, and 0 when there is no player or its state does not
            // allow the call.
            return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
