/*
 * Loops one raw media resource without gaps by chaining two players: current plays while next is
 * queued through setNextMediaPlayer, and on completion the finished player is released, next
 * becomes current and a new next is queued. The last volume set during playback is copied to each
 * new queued player. The constructor leaves the first player muted and not started.
 */
package com.normelin.apps.brainwavetherapy.c;

import android.content.Context;
import android.media.MediaPlayer;

public final class LoopPlayer
{
    public Context context = null;
    private int resId = 0;
    public MediaPlayer current = null;
    public MediaPlayer next = null;
    // The last volume applied, which each queued player takes on so a loop keeps it.
    private float leftVolume = 0.0F, rightVolume = 0.0F;

    // Swap in the queued player and queue a fresh one behind it
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        public final void onCompletion(MediaPlayer mp)
        {
            // mp is the player that just finished, the old current.
            mp.release();
            current = next;
            prepareNext();
        }
    };

    public LoopPlayer(Context context, int resId)
    {
        this.context = context;
        this.resId = resId;
        this.current = MediaPlayer.create(this.context, this.resId);
        this.current.setVolume(0.0F, 0.0F);
        this.current.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public final void onPrepared(MediaPlayer mp) {}
        });
        prepareNext();
    }

    final void prepareNext()
    {
        this.next = MediaPlayer.create(this.context, this.resId);
        // After setVolume(0.3F, 0.7F) during playback, every later loop is created at 0.3 left and
        // 0.7 right.
        this.next.setVolume(this.leftVolume, this.rightVolume);
        this.current.setNextMediaPlayer(this.next);
        // Completion listeners belong to one player, so each new current needs it set again.
        this.current.setOnCompletionListener(this.completionListener);
    }

    public final void setVolume(float leftVolume, float rightVolume)
    {
        try
        {
            // Volume changes while stopped are dropped, not stored; the queued player follows the
            // current one.
            if ((this.current == null) || (!this.current.isPlaying())) {
                return;
            }
            this.current.setVolume(leftVolume, rightVolume);
            this.next.setVolume(leftVolume, rightVolume);
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
            return;
        }
        catch (IllegalStateException ignored) {}
    }

    public final boolean isPlaying()
    {
        try
        {
            if (this.current != null)
            {
                return this.current.isPlaying();
            }
        }
        catch (IllegalStateException ignored) {}
        return false;
    }
}
