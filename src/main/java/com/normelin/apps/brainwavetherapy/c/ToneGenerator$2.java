package com.normelin.apps.brainwavetherapy.c;

import android.media.AudioTrack;

/**
 * Streams the right buffer until rightTrack is set to null elsewhere.
 */
public final class ToneGenerator$2
        extends Thread
{
    final ToneGenerator tone;

    public ToneGenerator$2(ToneGenerator paramToneGenerator)
    {
        this.tone = paramToneGenerator;
    }

    public final void run()
    {
        int i = 0;
        try
        {
            // The buffer size comes from rightSamples as it is when the thread starts.
            this.tone.rightTrack = new AudioTrack(3, 48000, 12, 2, this.tone.rightSamples * 2, 1);
            this.tone.rightTrack.flush();
            while (true)
            {
                if (this.tone.rightTrack == null) {
                    break;
                }
                this.tone.rightTrack.write(this.tone.rightPcm, 0, this.tone.rightPcm.length / 2);
                // Playback starts only after the first write, so the track has data to play. The
                // volume is then set to 0.
                if (i == 0)
                {
                    this.tone.rightTrack.play();
                    this.tone.setRightVolume(0.0F);
                }
                // Rebuilding each pass lets beat or carrier changes reach the next write.
                this.tone.buildRightWave();
                i += 1;
            }
            return;
        }
        catch (OutOfMemoryError localOutOfMemoryError) {}catch (Exception localException) {}
    }
}
