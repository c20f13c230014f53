// Stand-in for the Larix streaming SDK's AudioConfig (commercial SDK, not served).
package com.wmspanel.libstream;

public class AudioConfig {
    public int sampleRate;
    public int channelCount;
    public int audioSource;
    public int bitRate;

    /**
     * An AAC bit rate for the format: about 1.5 bits per sample and channel for AAC-LC (profile 2),
     * half that for other profiles. 44.1 kHz mono LC gives 66150.
     */
    public static int calcBitRate(int sampleRate, int channelCount, int profile) {
        int perChannel = sampleRate * 3 / 2;
        if (profile != 2) {
            perChannel /= 2;
        }
        return perChannel * channelCount;
    }
}
