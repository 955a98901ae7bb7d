package com.normelin.apps.brainwavetherapy.c;

import android.media.AudioTrack;

/**
 * Streams the left buffer until leftTrack is set to null elsewhere.
 */
public final class ToneGenerator$1
        extends Thread
{
    final ToneGenerator tone;

    public ToneGenerator$1(ToneGenerator paramToneGenerator)
    {
        this.tone = paramToneGenerator;
    }

    public final void run()
    {
        int i = 0;
        try
        {
            // The buffer size comes from leftSamples as it is when the thread starts.
            this.tone.leftTrack = new AudioTrack(3, 48000, 12, 2, this.tone.leftSamples * 2, 1);
            this.tone.leftTrack.flush();
            while (true)
            {
                if (this.tone.leftTrack == null) {
                    break;
                }
                this.tone.leftTrack.write(this.tone.leftPcm, 0, this.tone.leftPcm.length / 2);
                // Playback starts only after the first write, so the track has data to play. The
                // volume is then set to 0.
                if (i == 0)
                {
                    this.tone.leftTrack.play();
                    this.tone.setLeftVolume(0.0F);
                }
                // Rebuilding each pass lets frequency changes reach the next write.
                this.tone.buildLeftWave();
                i += 1;
            }
            return;
        }
        catch (OutOfMemoryError localOutOfMemoryError) {}catch (Exception localException) {}
    }
}
