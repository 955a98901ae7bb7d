/*
 * Checks ToneGenerator's stereo 16-bit PCM buffers: how many samples each build makes and which
 * channel carries each tone. The carrier and beat offsets are static, so @After sets them back to
 * 0 to keep one test's values out of the next.
 */
package com.normelin.apps.brainwavetherapy.c;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ToneGeneratorTest {
    @After
    public void resetOffsets() {
        ToneGenerator.setCarrierOffset(0);
        ToneGenerator.setBeatOffset(0);
    }

    private static short sample(byte[] pcm, int index) {
        // Reads a little-endian 16-bit sample; the low byte is masked to unsigned and the shifted
        // high byte keeps the sign.
        return (short) ((pcm[index * 2] & 0xFF) | (pcm[index * 2 + 1] << 8));
    }

    @Test
    public void samplesCoverTwoPeriodsRoundedUpToWholeStereoFrames() {
        ToneGenerator tone = new ToneGenerator();
        tone.buildLeftWave();
        tone.buildRightWave();
        // 20 hertz: 2 / 20 of 48000 is 4800. 20.5 hertz: 4682.9 rounds to 4683, made even.
        assertEquals(4800, tone.leftSamples);
        assertEquals(4684, tone.rightSamples);

        // The carrier moves both ears, the beat only the right one.
        ToneGenerator.setCarrierOffset(40);
        ToneGenerator.setBeatOffset(10);
        tone.buildLeftWave();
        tone.buildRightWave();
        // With carrier 40, left is 60 hertz: 2/60 of 48000 is 1600. Right is 20.5 + 40 + 10 = 70.5
        // hertz: 1361.7 rounds to 1362, already even.
        assertEquals(1600, tone.leftSamples);
        assertEquals(1362, tone.rightSamples);
    }

    @Test
    public void eachTrackCarriesItsToneInItsOwnChannelOnly() {
        ToneGenerator tone = new ToneGenerator();
        tone.buildLeftWave();
        tone.buildRightWave();
        // Even sample indices are left and odd ones right, so each track's other channel must be
        // all zeros.
        for (int i = 0; i < tone.leftSamples; i += 2) {
            assertEquals(0, sample(tone.leftPcm, i + 1));
        }
        for (int i = 0; i < tone.rightSamples; i += 2) {
            assertEquals(0, sample(tone.rightPcm, i));
        }
        assertEquals(32767, sample(tone.leftPcm, 0));
        assertEquals(32767, sample(tone.rightPcm, 1), 1);
        // Half a period in, each tone is at its trough: frame 1200 of 2400 at 20 hertz, and with a
        // beat of 17 frame 640 of 1280 at 37.5 hertz.
        assertEquals(-32767, sample(tone.leftPcm, 2400), 1);
        ToneGenerator.setBeatOffset(17);
        tone.buildRightWave();
        assertEquals(-32767, sample(tone.rightPcm, 1281), 1);
    }
}
