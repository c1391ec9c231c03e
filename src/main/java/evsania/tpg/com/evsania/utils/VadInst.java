/*
 * Holds the working state of a voice-activity detector as package-private fields: per-channel
 * noise and speech Gaussian means and deviations, filter and resampler states, and counters.
 */
package evsania.tpg.com.evsania.utils;

public class VadInst {
    public static final short kNumChannels = 6;
    public static final short kNumGaussians = 2;
    /**
     * Six channels with two Gaussians each gives 12 entries per model table.
     */
    public static final short kTableSize = kNumChannels * kNumGaussians;
    public static final short kMinEnergy = 10;

    int[] downsampling_filter_states = new int[4];
    VadInst.WebRtcSpl_State48khzTo8khz state_48_to_8;
    short[] noise_means = new short[kTableSize];
    short[] speech_means = new short[kTableSize];
    short[] noise_stds = new short[kTableSize];
    short[] speech_stds = new short[kTableSize];

    int frame_counter;
    short over_hang;
    short num_of_speech;

    /**
     * 16 entries for each of the six channels, 96 in all.
     */
    short[] index_vector = new short[16 * kNumChannels];
    short[] low_value_vector = new short[16 * kNumChannels];
    short[] mean_value = new short[kNumChannels];
    short[] upper_state = new short[5];
    short[] lower_state = new short[5];
    short[] hp_filter_state = new short[4];
    short[] over_hang_max_1 = new short[3];
    short[] over_hang_max_2 = new short[3];
    short[] individual = new short[3];
    short[] total = new short[3];

    int init_flag;
    int vad;

    /**
     * Being an inner class, each instance needs an enclosing VadInst.
     */
    class WebRtcSpl_State48khzTo8khz {
        int[] S_48_24 = new int[8];
        int[] S_24_24 = new int[16];
        int[] S_24_16 = new int[8];
        int[] S_16_8 = new int[8];
    }
}
