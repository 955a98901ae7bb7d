/*
 * Holds one preset's values: a title, base and binaural frequencies, left and right volumes, a
 * wave type name and a row id. All of them are final and set once through the constructor.
 */
package com.normelin.apps.brainwavetherapy.b;

/**
 * One saved preset, as a row of the preset table.
 */
public final class Preset
{
    public final String title;
    public final int baseFrequency;
    public final int binauralFrequency;
    public final int leftVolume;
    public final int rightVolume;
    public final String waveType;
    public final int id;

    public Preset(String title, int baseFrequency, int binauralFrequency, int leftVolume, int rightVolume, String waveType, int id)
    {
        this.title = title;
        this.baseFrequency = baseFrequency;
        this.binauralFrequency = binauralFrequency;
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        this.waveType = waveType;
        this.id = id;
    }
}
