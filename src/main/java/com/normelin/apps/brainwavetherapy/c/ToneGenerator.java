/*
 * Plays a binaural tone as two streaming AudioTracks, one sounding only the left channel and one
 * only the right, each fed by its own thread. A build method fills a 48 kHz interleaved stereo
 * buffer with a cosine at its channel's frequency and turns it into 16-bit PCM; the thread writes
 * that buffer, starts playback muted on the first pass, then rebuilds it after every write so
 * offset changes apply to the next chunk. Frequencies and remembered volumes are static and shared
 * by all instances.
 */
package com.normelin.apps.brainwavetherapy.c;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class ToneGenerator
{
    public AudioTrack leftTrack;
    public AudioTrack rightTrack;
    private final int sampleRate = 48000;
    private double leftFrequency;
    private double rightFrequency;
    private double leftBufferRatio = 1.0D;
    private double rightBufferRatio = 1.0D;
    /**
     * These sizes assume a one-second buffer, 48000 samples and 192000 PCM bytes, and are replaced
     * by the first build.
     */
    int leftSamples = (int)Math.round(this.sampleRate * this.leftBufferRatio);
    int rightSamples = (int)Math.round(this.sampleRate * this.rightBufferRatio);
    private double[] leftWave = new double[this.leftSamples * 2];
    private double[] rightWave = new double[this.rightSamples * 2];
    byte[] leftPcm = new byte[this.leftSamples * 4];
    byte[] rightPcm = new byte[this.rightSamples * 4];
    public Thread leftThread = null;
    public Thread rightThread = null;
    private static double baseFrequency = 20.0D;
    private static int carrierOffset = 0;
    private static int beatOffset = 0;
    private static float leftVolume = 0.5F;
    private static float leftVolumeCurrent = 0.0F;
    private static float rightVolume = 0.5F;
    private static float rightVolumeCurrent = 0.0F;

    public ToneGenerator() {}

    public final void buildLeftWave()
    {
        this.leftFrequency = (baseFrequency + carrierOffset);
        // At 20 Hz the ratio is 0.1 and leftSamples 4800; the loop below fills 4800 interleaved
        // values, 2400 frames, which is one full cycle, and the thread writes just those 9600
        // bytes, leaving the array's upper half as zeros.
        this.leftBufferRatio = (1.0D / this.leftFrequency * 2.0D);
        this.leftSamples = ((int)Math.round(this.sampleRate * this.leftBufferRatio));
        // An even count keeps every tone and silence pair whole.
        if (this.leftSamples % 2 != 0) {
            this.leftSamples += 1;
        }
        this.leftWave = new double[this.leftSamples * 2];
        this.leftPcm = new byte[this.leftSamples * 4];
        // Interleaved stereo: the left sample carries the tone, the right one stays silent
        int i = 0;
        while (i < this.leftSamples)
        {
            // The divisor is frames per cycle, 2400 at 20 Hz; i / 2 is the frame of this pair.
            this.leftWave[i] = Math.cos(2 * Math.PI * (i / 2) / (this.sampleRate / this.leftFrequency));
            this.leftWave[(i + 1)] = 0.0D;
            i += 2;
        }
        // 16-bit little-endian PCM
        int j = 0;
        i = 0;
        while (i < this.leftWave.length)
        {
            // A cosine lies in -1..1, so scaling by Short.MAX_VALUE stays within a short.
            short s = (short)(this.leftWave[i] * Short.MAX_VALUE);
            this.leftPcm[j] = ((byte)(s & 0xFF));
            this.leftPcm[(j + 1)] = ((byte)((s & 0xFF00) >>> 8));
            j += 2;
            i += 1;
        }
    }

    public final void buildRightWave()
    {
        // The beat is beatOffset plus 0.5 Hz: with carrier offset 180 and beat offset 10, left is
        // 200 Hz and right 210.5 Hz.
        this.rightFrequency = (baseFrequency + carrierOffset + beatOffset + 0.5D);
        this.rightBufferRatio = (1.0D / this.rightFrequency * 2.0D);
        this.rightSamples = ((int)Math.round(this.sampleRate * this.rightBufferRatio));
        // At 20.5 Hz, 4682.93 rounds to 4683 and is bumped to 4684, so each chunk is 2342 frames
        // against a period of 2341.46, not a whole cycle.
        if (this.rightSamples % 2 != 0) {
            this.rightSamples += 1;
        }
        this.rightWave = new double[this.rightSamples * 2];
        this.rightPcm = new byte[this.rightSamples * 4];
        // Interleaved stereo: the right sample carries the tone, the left one stays silent
        int i = 0;
        while (i < this.rightSamples)
        {
            this.rightWave[i] = 0.0D;
            this.rightWave[(i + 1)] = Math.cos(2 * Math.PI * (i / 2) / (this.sampleRate / this.rightFrequency));
            i += 2;
        }
        // 16-bit little-endian PCM
        int j = 0;
        i = 0;
        while (i < this.rightWave.length)
        {
            short s = (short)(this.rightWave[i] * Short.MAX_VALUE);
            this.rightPcm[j] = ((byte)(s & 0xFF));
            this.rightPcm[(j + 1)] = ((byte)((s & 0xFF00) >>> 8));
            j += 2;
            i += 1;
        }
    }

    public final void setLeftVolume(float volume)
    {
        leftVolume = volume;
        leftVolumeCurrent = volume;
        if (this.leftTrack != null) {
            // Both channels of this track get the same gain; its other channel is silent anyway,
            // so this sets one ear.
            this.leftTrack.setStereoVolume(volume, volume);
        }
    }

    public final void setRightVolume(float volume)
    {
        rightVolumeCurrent = volume;
        rightVolume = volume;
        if (this.rightTrack != null) {
            this.rightTrack.setStereoVolume(volume, volume);
        }
    }

    public static void setBeatOffset(int offset)
    {
        beatOffset = offset;
    }

    public static double getBaseFrequency()
    {
        return baseFrequency;
    }

    public static void setCarrierOffset(int offset)
    {
        carrierOffset = offset;
    }

    public static float getLeftVolume()
    {
        return leftVolume;
    }

    public static float getRightVolume()
    {
        return rightVolume;
    }

    public static final class LeftThread
            extends Thread
    {
        final ToneGenerator tone;

        public LeftThread(ToneGenerator tone)
        {
            this.tone = tone;
        }

        public final void run()
        {
            int i = 0;
            try
            {
                // The buffer size follows leftSamples when the thread starts: 96000 bytes if no
                // build has run.
                this.tone.leftTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        this.tone.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, this.tone.leftSamples * 2,
                        AudioTrack.MODE_STREAM);
                this.tone.leftTrack.flush();
                while (true)
                {
                    // The loop ends only when leftTrack is set to null or an exception is thrown;
                    // either way the thread exits quietly.
                    if (this.tone.leftTrack == null) {
                        break;
                    }
                    // In stream mode write blocks until the data is queued, which paces the loop
                    // to playback; without an earlier build, the first write sends 24000 frames,
                    // half a second of silence.
                    this.tone.leftTrack.write(this.tone.leftPcm, 0,
                            this.tone.leftPcm.length / 2);
                    if (i == 0)
                    {
                        this.tone.leftTrack.play();
                        // This also sets the static leftVolume to 0, so getLeftVolume returns 0
                        // until it is set again.
                        this.tone.setLeftVolume(0.0F);
                    }
                    this.tone.buildLeftWave();
                    i += 1;
                }
            }
            catch (OutOfMemoryError ignored) {}catch (Exception ignored) {}
        }
    }

    public static final class RightThread
            extends Thread
    {
        final ToneGenerator tone;

        public RightThread(ToneGenerator tone)
        {
            this.tone = tone;
        }

        public final void run()
        {
            int i = 0;
            try
            {
                this.tone.rightTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        this.tone.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, this.tone.rightSamples * 2,
                        AudioTrack.MODE_STREAM);
                this.tone.rightTrack.flush();
                while (true)
                {
                    if (this.tone.rightTrack == null) {
                        break;
                    }
                    this.tone.rightTrack.write(this.tone.rightPcm, 0,
                            this.tone.rightPcm.length / 2);
                    if (i == 0)
                    {
                        this.tone.rightTrack.play();
                        this.tone.setRightVolume(0.0F);
                    }
                    this.tone.buildRightWave();
                    i += 1;
                }
            }
            catch (OutOfMemoryError ignored) {}catch (Exception ignored) {}
        }
    }
}
