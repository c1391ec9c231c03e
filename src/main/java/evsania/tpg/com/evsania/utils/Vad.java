/*
 * Classifies each 16 kHz frame as speech or not in three stages that must run in this order.
 * downsampling halves the rate, then calculateFeatures splits the result through a chain of
 * splitFilter calls into six bands and takes each band's log energy. gmmProbability then weighs
 * those features under a two-Gaussian noise model and a two-Gaussian speech model per band, and
 * updateModel adapts both models. Filter states, model means and stds, the minimum tracker and the
 * hang-over counters persist in inst between calls, so one Vad must see one stream's frames in
 * time order. The features, delta and share arrays are scratch space that gmmProbability fills and
 * updateModel reads within the same frame.
 */
package evsania.tpg.com.evsania.utils;

import java.util.Arrays;

/**
 * Java port of WebRTC's GMM voice activity detector (common_audio/vad) for 16 kHz, 16-bit mono
 * input in 10, 20 or 30 ms frames, aggressive mode only. It keeps the original fixed-point
 * arithmetic, including its 16-bit truncations, so decisions match WebRTC bit for bit.
 * The detector state lives in a {@link VadInst}.
 */
public class Vad {

    public enum AggressivenessEnum { kVadAggressive }

    public enum ActivityEnum { kPassive, kActive }

    private static final int NC = VadInst.kNumChannels;
    private static final int TS = VadInst.kTableSize;

    // Default model, Q7; entry k * NC + channel belongs to Gaussian k.
    private static final short[] kNoiseDataWeights = {
            34, 62, 72, 66, 53, 25, 94, 66, 56, 62, 75, 103};
    private static final short[] kSpeechDataWeights = {
            48, 82, 45, 87, 50, 47, 80, 46, 83, 41, 78, 81};
    private static final short[] kNoiseDataMeans = {
            6738, 4892, 7065, 6715, 6771, 3369, 7646, 3863, 7820, 7266, 5020, 4362};
    private static final short[] kSpeechDataMeans = {
            8306, 10085, 10078, 11823, 11843, 6309, 9473, 9571, 10879, 7581, 8180, 7483};
    private static final short[] kNoiseDataStds = {
            378, 1064, 493, 582, 688, 593, 474, 697, 475, 688, 421, 455};
    private static final short[] kSpeechDataStds = {
            555, 505, 567, 524, 585, 1231, 509, 828, 492, 1540, 1079, 850};
    /**
     * Per-channel multiplier for the log likelihood ratio before it joins the sum compared with
     * inst.total; an llr of 3 in channel 5 adds 48.
     */
    private static final short[] kSpectrumWeight = {6, 8, 10, 12, 14, 16};
    /**
     * Smallest allowed gap between the weighted speech and noise means of a channel, compared in
     * updateModel with a difference taken down to Q5.
     */
    private static final short[] kMinimumDifference = {544, 544, 576, 576, 576, 576}; // Q5
    /**
     * Caps on the weighted speech mean per channel; kMaximumNoise below does the same for noise,
     * and limitMeans enforces both after adaptation.
     */
    private static final short[] kMaximumSpeech = {11392, 11392, 11520, 11520, 11520, 11520};
    private static final short[] kMaximumNoise = {9216, 9088, 8960, 8832, 8704, 8576};
    /**
     * Lower bound for speech means, indexed by Gaussian k rather than by channel.
     */
    private static final short[] kMinimumMean = {640, 768};
    /**
     * Step scales for the noise and speech mean updates; the speech step is about ten times the
     * noise step.
     */
    private static final short kNoiseUpdateConst = 655, kSpeechUpdateConst = 6554; // Q15
    /**
     * Rate at which updateModel pulls noise means towards the tracked feature minimum.
     */
    private static final short kBackEta = 154; // Q8
    /**
     * kMinStd is the floor for every adapted std, kMaxSpeechFrames caps the run of active frames
     * counted for hang-over, and kMinimumMeanValue seeds each channel's smoothed minimum.
     */
    private static final short kMinStd = 384, kMaxSpeechFrames = 6, kMinimumMeanValue = 1600;
    private static final int kInitCheck = 42;


    /**
     * Multiplying a Q10 log2 value by kLogConst and shifting converts it to the Q4 10*log10 scale;
     * kLogEnergyIntPart is 14 in Q10, the integer log2 of a value normalised to 15 bits.
     */
    private static final short kLogConst = 24660, kLogEnergyIntPart = 14336; // Q9, Q10
    /**
     * highPassFilter applies the zeros to the current and two past inputs, and pole entries 1 and
     * 2 to the two past outputs; pole entry 0 is 1.0 in Q14.
     */
    private static final short[] kHpZeroCoefs = {6631, -13262, 6631};  // Q14
    private static final short[] kHpPoleCoefs = {16384, -7756, 5620};  // Q14
    /**
     * Coefficients of the two all-pass branches: the Q15 pair drives splitFilter, and the Q13
     * pair, about the same values divided by four, drives downsampling.
     */
    private static final short[] kAllPassCoefsQ15 = {20972, 5571};
    private static final short[] kAllPassCoefsQ13 = {5243, 1392};
    /**
     * Per-band offset added by logOfEnergy, indexed like features.
     */
    private static final short[] kOffsetVector = {368, 368, 272, 176, 176, 176};
    private static final short kSmoothingDown = 6553, kSmoothingUp = 32439; // 0.2, 0.99 in Q15
    private static final short kLog2Exp = 5909; // log2(e), Q12
    /**
     * gaussianProbability treats a squared distance at or above this as probability zero.
     */
    private static final int kCompVar = 22005;

    /**
     * All adaptive state; the constructor seeds it and each VoiceActivity call advances it.
     */
    private final VadInst inst = new VadInst();
    // Per frame: log energies (Q4), (x-m)/s^2 (Q11), Gaussians' shares (Q14).
    private final short[] features = new short[NC];
    private final short[] deltaN = new short[TS], deltaS = new short[TS];
    private final short[] ngprvec = new short[TS], sgprvec = new short[TS];
    /**
     * Sum that logOfEnergy raises across the six bands of one frame; calculateFeatures zeroes it
     * first.
     */
    private short totalEnergy;

    public Vad(AggressivenessEnum mode) {
        inst.vad = 1;
        // The clones keep updateModel, which edits these arrays in place, from changing the
        // default tables shared by every instance.
        inst.noise_means = kNoiseDataMeans.clone();
        inst.speech_means = kSpeechDataMeans.clone();
        inst.noise_stds = kNoiseDataStds.clone();
        inst.speech_stds = kSpeechDataStds.clone();
        // 10000 marks an empty slot in the minimum tracker; findMinimum also writes it back when
        // an entry expires.
        Arrays.fill(inst.low_value_vector, (short) 10000);
        // Each channel's smoothed minimum starts at 1600, and findMinimum moves it from there.
        Arrays.fill(inst.mean_value, kMinimumMeanValue);
        // Aggressive mode: hang-over lengths, local and global thresholds for 10/20/30 ms.
        inst.over_hang_max_1 = new short[] {6, 3, 2};
        inst.over_hang_max_2 = new short[] {9, 5, 3};
        inst.individual = new short[] {82, 78, 82};
        inst.total = new short[] {285, 260, 285};
        inst.init_flag = kInitCheck; // counters, filter states and index_vector start at 0
    }

    /** frameLength must be 160, 320 or 480; sampleRate must be 16000 (the only path). */
    public ActivityEnum VoiceActivity(short[] audioFrame, int frameLength, int sampleRate) {
        // The downsampled buffer is half as long: 320 samples (20 ms) become 160 samples at 8 kHz,
        // which gmmProbability maps to threshold index 1.
        int len = frameLength / 2;
        short[] speechNB = new short[len];
        downsampling(audioFrame, speechNB, frameLength);
        short totalPower = calculateFeatures(speechNB, len);
        // gmmProbability returns 0, 1, or 2 plus the remaining hang-over; any positive value is
        // reported as active.
        inst.vad = gmmProbability(totalPower, len);
        return inst.vad > 0 ? ActivityEnum.kActive : ActivityEnum.kPassive;
    }

    /**
     * Counts the left shifts that bring a to the bit below the sign, measuring a negative value
     * through ~a. For a = 1 it gives 30, for 0x40000000 it gives 0, and 0 returns 0.
     */
    private static int normW32(int a) {
        return a == 0 ? 0 : Integer.numberOfLeadingZeros(a < 0 ? ~a : a) - 1;
    }

    /**
     * Truncating division; a zero denominator yields Integer.MAX_VALUE instead of throwing.
     */
    private static int divW32W16(int num, short den) {
        return den != 0 ? num / den : 0x7FFFFFFF;
    }

    // Divides |num|, then restores the sign.
    private static short signedDiv(int num, short den) {
        // For num = -7 and den = 2 it divides 7 to get 3 and returns -3.
        return num > 0 ? (short) divW32W16(num, den) : (short) -(short) divW32W16(-num, den);
    }

    // 2x decimation by two all-pass branches.
    private void downsampling(short[] in, short[] out, int inLength) {
        // The state is saved back at the end, so the next frame continues the same filter without
        // a jump.
        int[] state = inst.downsampling_filter_states;
        int s1 = state[0], s2 = state[1];
        // Each pass consumes two input samples, the even one through branch 0 and the odd one
        // through branch 1, and sums the two branch outputs into one output sample.
        for (int n = 0, j = 0; n < inLength / 2; n++) {
            // The branch state is kept at twice its scale, hence the >> 1 before adding the scaled
            // input.
            short t1 = (short) ((s1 >> 1) + ((kAllPassCoefsQ13[0] * in[j]) >> 14));
            s1 = in[j++] - ((kAllPassCoefsQ13[0] * t1) >> 12);
            short t2 = (short) ((s2 >> 1) + ((kAllPassCoefsQ13[1] * in[j]) >> 14));
            s2 = in[j++] - ((kAllPassCoefsQ13[1] * t2) >> 12);
            out[n] = (short) (t1 + t2);
        }
        state[0] = s1;
        state[1] = s2;
    }

    // High pass at 80 Hz for data sampled at 500 Hz.
    private void highPassFilter(short[] in, int length, short[] out) {
        // Slots 0 and 1 hold the last two inputs and slots 2 and 3 the last two outputs, shifted
        // in that order for each sample.
        short[] st = inst.hp_filter_state;
        for (int i = 0; i < length; i++) {
            int tmp = kHpZeroCoefs[0] * in[i] + kHpZeroCoefs[1] * st[0] + kHpZeroCoefs[2] * st[1];
            st[1] = st[0];
            st[0] = in[i];
            tmp -= kHpPoleCoefs[1] * st[2] + kHpPoleCoefs[2] * st[3];
            st[3] = st[2];
            // The Q14 sum is cut back to sample scale; the shifted value is both the output and
            // the newest past output.
            st[2] = (short) (tmp >> 14);
            out[i] = st[2];
        }
    }

    // All-pass on every second sample from inOffset; state in Q(-1).
    private static void allPassFilter(short[] in, int inOffset, int length, short coef,
                                      short[] state, int si, short[] out) {
        // Widening to Q15 keeps full precision between samples; only the top 16 bits are stored
        // back.
        int state32 = state[si] << 16; // Q15
        for (int i = 0, j = inOffset; i < length; i++, j += 2) {
            short tmp16 = (short) ((state32 + coef * in[j]) >> 16);
            out[i] = tmp16;
            state32 = ((in[j] << 14) - coef * tmp16) * 2;
        }
        state[si] = (short) (state32 >> 16);
    }

    // Splits into upper (hp) and lower (lp) half bands, decimated by 2.
    private void splitFilter(short[] in, int length, int band, short[] hp, short[] lp) {
        // hp takes the even-indexed samples and lp the odd ones, each half the input length; band
        // picks this stage's own slot in the shared upper and lower states.
        int half = length >> 1;
        allPassFilter(in, 0, half, kAllPassCoefsQ15[0], inst.upper_state, band, hp);
        allPassFilter(in, 1, half, kAllPassCoefsQ15[1], inst.lower_state, band, lp);
        // The difference of the two branch outputs is the upper band and their sum is the lower
        // band, both written over the branch buffers.
        for (int i = 0; i < half; i++) {
            short tmp = hp[i];
            hp[i] = (short) (hp[i] - lp[i]);
            lp[i] = (short) (lp[i] + tmp);
        }
    }

    // 10*log10(energy) in Q4 plus offset; raises totalEnergy while it is <= kMinEnergy.
    private short logOfEnergy(short[] in, int length, short offset) {
        int smax = -1;
        for (int i = 0; i < length; i++) {
            smax = Math.max(smax, (short) Math.abs(in[i]));
        }
        // nbits is the bit length of length, e.g. 6 for 40 samples; summing that many squares can
        // grow the sum by up to nbits bits.
        int nbits = 32 - Integer.numberOfLeadingZeros(length);
        int t = normW32(smax * smax);
        // Each square is shifted just enough that the sum cannot overflow. With length 40 (nbits
        // 6), smax 1000 gives t 11, so there is no shift; smax 20000 gives t 2, so each square is
        // shifted right by 4.
        int totRshifts = smax == 0 || t > nbits ? 0 : nbits - t;
        int energy = 0; // used as unsigned
        for (int i = 0; i < length; i++) {
            energy += (in[i] * in[i]) >> totRshifts;
        }
        // Silence returns just the offset and leaves totalEnergy unchanged.
        if (energy == 0) {
            return offset;
        }
        // Normalise to 15 bits: log2 ~ 14 + linear fraction, Q10.
        int normalizingRshifts = 17 - Integer.numberOfLeadingZeros(energy);
        totRshifts += normalizingRshifts;
        energy = normalizingRshifts < 0 ? energy << -normalizingRshifts
                : energy >>> normalizingRshifts;
        // The 14 bits below the leading one, cut to 10, serve as a linear fraction of the octave.
        short log2Energy = (short) (kLogEnergyIntPart + ((energy & 0x3FFF) >>> 4));
        short logEnergy = (short) (((kLogConst * log2Energy) >> 19)
                + ((totRshifts * kLogConst) >> 9));
        // Negative logs clamp to 0 before the band offset is added.
        logEnergy = (short) (Math.max(logEnergy, 0) + offset);
        // Once totalEnergy passes kMinEnergy it stops growing, so it only tells gmmProbability
        // whether the frame clears the energy gate. A non-negative shift means the sum is big
        // enough to pass at once; otherwise the normalised sum is shifted back to its true size
        // and added.
        if (totalEnergy <= VadInst.kMinEnergy) {
            totalEnergy += totRshifts >= 0 ? VadInst.kMinEnergy + 1
                    : (short) (energy >>> -totRshifts);
        }
        return logEnergy;
    }

    // Log energies of 80-250, 250-500, 500-1k, 1k-2k, 2k-3k, 3k-4k Hz; returns total energy.
    private short calculateFeatures(short[] in, int length) {
        totalEnergy = 0;
        int half = length >> 1;
        // The buffers are reused as the bands shrink. For 160 input samples, splits give 80, then
        // 40, 20 and 10 samples: features 5, 4 and 3 come from 40 samples, feature 2 from 20, and
        // features 1 and 0 from 10.
        short[] hp120 = new short[half], lp120 = new short[half];
        short[] hp60 = new short[half / 2], lp60 = new short[half / 2];
        int len = half >> 1;

        // Each splitFilter call passes its own band index, so the five stages keep separate filter
        // states.
        splitFilter(in, length, 0, hp120, lp120); // at 2000 Hz
        splitFilter(hp120, half, 1, hp60, lp60);  // at 3000 Hz
        features[5] = logOfEnergy(hp60, len, kOffsetVector[5]);
        features[4] = logOfEnergy(lp60, len, kOffsetVector[4]);
        // This overwrites hp60 and lp60, so features 5 and 4 must be taken before it.
        splitFilter(lp120, half, 2, hp60, lp60);  // at 1000 Hz
        features[3] = logOfEnergy(hp60, len, kOffsetVector[3]);
        splitFilter(lp60, len, 3, hp120, lp120);  // at 500 Hz
        len >>= 1;
        features[2] = logOfEnergy(hp120, len, kOffsetVector[2]);
        splitFilter(lp120, len, 4, hp60, lp60);   // at 250 Hz
        len >>= 1;
        features[1] = logOfEnergy(hp60, len, kOffsetVector[1]);
        highPassFilter(lp60, len, hp120); // drop 0-80 Hz
        features[0] = logOfEnergy(hp120, len, kOffsetVector[0]);
        return totalEnergy;
    }

    // (1/s) * exp(-(x-m)^2 / (2 s^2)) in Q20 (x Q4, m and s Q7); delta[g] = (x-m)/s^2, Q11.
    private static int gaussianProbability(short input, short mean, short std, short[] delta,
                                           int g) {
        // 131072 is 1.0 in Q17, so dividing by a Q7 std gives 1/s in Q10; adding std >> 1 rounds
        // to nearest.
        short invStd = (short) divW32W16(131072 + (std >> 1), std); // Q10
        short tmp16 = (short) (invStd >> 2);
        // Squaring the Q8 inverse and shifting by 2 gives 1/s^2 in Q14.
        short invStd2 = (short) ((tmp16 * tmp16) >> 2);             // Q14
        // Shifting the Q4 feature left by 3 reaches Q7, matching the mean.
        tmp16 = (short) ((short) (input << 3) - mean);              // Q7
        delta[g] = (short) ((invStd2 * tmp16) >> 10);
        int tmp32 = (delta[g] * tmp16) >> 9;                        // Q10
        short expValue = 0;
        // At or above kCompVar the exponential is left at 0, so this Gaussian contributes nothing.
        if (tmp32 < kCompVar) {
            // exp(-x) = 2^(-log2(e) * x): Q10 fraction, then shift by the integer part.
            tmp16 = (short) -(short) ((kLog2Exp * tmp32) >> 12);
            expValue = (short) (0x0400 | (tmp16 & 0x03FF));
            tmp16 = (short) (((short) (tmp16 ^ 0xFFFF) >> 10) + 1);
            expValue = (short) (expValue >> tmp16);
        }
        // The Q10 inverse std times the Q10 exponential gives the Q20 result.
        return invStd * expValue;
    }

    // Keeps the 16 smallest values of the last 100 frames; returns the smoothed median of 5.
    private short findMinimum(short value, int channel) {
        // Each channel owns 16 consecutive slots in both arrays, sorted from the smallest value
        // up.
        int off = channel << 4;
        short[] age = inst.index_vector, smallest = inst.low_value_vector;
        // Ages count frames since insertion. An entry reaching 100 is removed by shifting the
        // later ones up, and the freed last slot gets the empty marker with age 101.
        for (int i = off; i < off + 16; i++) {
            if (age[i] != 100) {
                age[i]++;
            } else {
                System.arraycopy(smallest, i + 1, smallest, i, off + 15 - i);
                System.arraycopy(age, i + 1, age, i, off + 15 - i);
                age[off + 15] = 101;
                smallest[off + 15] = 10000;
            }
        }
        // Sorted list: same slot as WebRTC's binary search.
        for (int i = off; i < off + 16; i++) {
            if (value < smallest[i]) {
                System.arraycopy(smallest, i, smallest, i + 1, off + 15 - i);
                System.arraycopy(age, i, age, i + 1, off + 15 - i);
                smallest[i] = value;
                age[i] = 1;
                break;
            }
        }
        // Before any frame has been counted, the median is fixed at 1600 with alpha 0. While
        // frame_counter is 1 or 2 the smallest value is used; after that, the third smallest.
        short median = 1600, alpha = 0;
        if (inst.frame_counter > 0) {
            median = inst.frame_counter > 2 ? smallest[off + 2] : smallest[off];
            // A falling median is followed fast (0.2 of the old mean kept) and a rising one slowly
            // (0.99 kept).
            alpha = median < inst.mean_value[channel] ? kSmoothingDown : kSmoothingUp;
        }
        // Q15 blend with rounding. With alpha 6553, mean 1600 and median 1000: (6554 * 1600 +
        // 26214 * 1000 + 16384) >> 15 = 1120.
        int tmp32 = (alpha + 1) * inst.mean_value[channel]
                + (Short.MAX_VALUE - alpha) * median + 16384;
        inst.mean_value[channel] = (short) (tmp32 >> 15);
        return inst.mean_value[channel];
    }

    // Adds offset to both Gaussians of channel; returns their weighted sum.
    private static int weightedAverage(short[] data, int channel, int offset, short[] weights) {
        // A non-zero offset shifts the stored means in place, so the returned sum already reflects
        // the shift; with offset 0 it only reads. Q7 means times Q7 weights give a Q14 sum.
        int avg = 0;
        for (int g = channel; g < TS; g += NC) {
            data[g] += offset;
            avg += data[g] * weights[g];
        }
        return avg;
    }

    // Lowers both means if their weighted mean (Q14) exceeds max (Q7).
    private static void limitMeans(short[] means, int channel, int globalMean, short max) {
        // Shifting the Q14 sum by 7 gives the weighted mean in Q7; both Gaussians drop by the same
        // excess, keeping their spacing.
        short excess = (short) (globalMean >> 7);
        if (excess > max) {
            for (int g = channel; g < TS; g += NC) {
                means[g] -= (short) (excess - max);
            }
        }
    }

    // Likelihood ratio test of the noise and speech GMMs, model update, hang-over.
    private short gmmProbability(short totalPower, int frameLength) {
        // frameLength here is the downsampled length: 80 picks index 0, 160 picks 1, and any other
        // length picks 2 in the per-mode tables.
        int fl = frameLength == 80 ? 0 : frameLength == 160 ? 1 : 2;
        short vadflag = 0;
        // Frames below the energy gate skip scoring, model update and frame counting, and reach
        // the hang-over logic with vadflag 0.
        if (totalPower > VadInst.kMinEnergy) {
            int sumLogLikelihoodRatios = 0;
            int[] np = new int[2], sp = new int[2]; // weighted probabilities, Q27
            for (int ch = 0; ch < NC; ch++) {
                // k walks the two Gaussians of this channel; g is their index in the shared
                // tables.
                for (int k = 0, g = ch; k < 2; k++, g += NC) {
                    np[k] = kNoiseDataWeights[g] * gaussianProbability(features[ch],
                            inst.noise_means[g], inst.noise_stds[g], deltaN, g);
                    sp[k] = kSpeechDataWeights[g] * gaussianProbability(features[ch],
                            inst.speech_means[g], inst.speech_stds[g], deltaS, g);
                }
                int h0Test = np[0] + np[1], h1Test = sp[0] + sp[1];
                // log2(h1 / h0) ~ difference of the normalisation shifts.
                short llr = (short) ((h0Test == 0 ? 31 : normW32(h0Test))
                        - (h1Test == 0 ? 31 : normW32(h1Test)));
                // Example: h0Test = 1 << 20 and h1Test = 1 << 24 normalise with 10 and 6 shifts,
                // so llr is 4, which adds 24 to the sum in channel 0.
                sumLogLikelihoodRatios += llr * kSpectrumWeight[ch];
                // One channel alone can decide speech. With threshold 78 (20 ms) llr must reach
                // 20, since 4 * 20 = 80 exceeds 78 but 4 * 19 = 76 does not.
                if (llr * 4 > inst.individual[fl]) {
                    vadflag = 1;
                }
                short h0 = (short) (h0Test >> 12);
                // This is the share of Gaussian 0 within its model, in Q14: its masked Q27
                // probability shifted left by 2, divided by the total shifted right by 12. When
                // the total is too small, noise gives Gaussian 0 the whole share and speech gives
                // neither Gaussian any.
                ngprvec[ch] = h0 > 0 ? (short) divW32W16((np[0] & 0xFFFFF000) << 2, h0) : 16384;
                ngprvec[ch + NC] = (short) (h0 > 0 ? 16384 - ngprvec[ch] : 0);
                short h1 = (short) (h1Test >> 12);
                sgprvec[ch] = h1 > 0 ? (short) divW32W16((sp[0] & 0xFFFFF000) << 2, h1) : 0;
                sgprvec[ch + NC] = (short) (h1 > 0 ? 16384 - sgprvec[ch] : 0);
            }
            // The weighted sum over all channels is the second way to declare speech, e.g. a sum
            // of at least 260 for 20 ms frames.
            if (sumLogLikelihoodRatios >= inst.total[fl]) {
                vadflag = 1;
            }
            updateModel(vadflag != 0);
            inst.frame_counter++;
        }

        // After an active frame over_hang is reloaded, and the following silent frames report 2
        // plus the remaining count while it runs down. With 20 ms frames after a short burst
        // (over_hang 3), the next silent frames return 5, 4, 3, then 0.
        if (vadflag == 0) {
            if (inst.over_hang > 0) {
                vadflag = (short) (2 + inst.over_hang);
                inst.over_hang--;
            }
            inst.num_of_speech = 0;
        } else if (++inst.num_of_speech > kMaxSpeechFrames) {
            inst.num_of_speech = kMaxSpeechFrames;
            inst.over_hang = inst.over_hang_max_2[fl];
        } else {
            inst.over_hang = inst.over_hang_max_1[fl];
        }
        return vadflag;
    }

    // Updates the noise or speech model, corrects noise towards the tracked minimum,
    // and keeps the models apart and bounded.
    private void updateModel(boolean speech) {
        // maxspe is 12800 for channel 0 and is reset at the end of each channel, so the speech
        // mean cap for channel ch > 0 comes from kMaximumSpeech[ch - 1].
        short maxspe = 12800;
        for (int ch = 0; ch < NC; ch++) {
            // The minimum tracker advances on every gated frame, speech or not.
            short featureMinimum = findMinimum(features[ch], ch);
            // Weighted noise mean in Q8, taken from the Q14 sum.
            short noiseMeanQ8 = (short) (weightedAverage(inst.noise_means, ch, 0,
                    kNoiseDataWeights) >> 6);
            for (int k = 0, g = ch; k < 2; k++, g += NC) {
                short nmk = inst.noise_means[g];
                short smk = inst.speech_means[g];
                short nmk2 = nmk;
                if (!speech) {
                    // Noise means adapt to the feature only on non-speech frames, by a step
                    // proportional to the Gaussian's share times its delta.
                    short delt = (short) ((ngprvec[g] * deltaN[g]) >> 11);
                    nmk2 = (short) (nmk + (short) ((delt * kNoiseUpdateConst) >> 22));
                }
                // Every gated frame also pulls the noise mean towards the tracked minimum, both
                // taken in Q8.
                short ndelt = (short) ((featureMinimum << 4) - noiseMeanQ8);
                short nmk3 = (short) (nmk2 + (short) ((ndelt * kBackEta) >> 9));
                // Noise means stay between (k + 5) << 7 and (72 + k - ch) << 7, e.g. 640 to 9216
                // for channel 0, Gaussian 0.
                nmk3 = (short) Math.max(nmk3, (short) ((k + 5) << 7));
                inst.noise_means[g] = (short) Math.min(nmk3, (short) ((72 + k - ch) << 7));

                if (speech) {
                    short delt = (short) ((sgprvec[g] * deltaS[g]) >> 11);
                    short tmp16 = (short) ((delt * kSpeechUpdateConst) >> 21);
                    // The speech step is halved with rounding, and the mean is kept at or above
                    // kMinimumMean[k].
                    short smk2 = (short) Math.max((short) (smk + ((tmp16 + 1) >> 1)),
                            kMinimumMean[k]);
                    inst.speech_means[g] = (short) Math.min(smk2, maxspe + 640);

                    tmp16 = (short) (features[ch] - (short) ((smk + 4) >> 3));
                    int tmp32 = ((deltaS[g] * tmp16) >> 3) - 4096;
                    tmp32 = ((short) (sgprvec[g] >> 2) * tmp32) >> 4; // Q20
                    short ssk = inst.speech_stds[g];
                    tmp16 = (short) (signedDiv(tmp32, (short) (ssk * 10)) + 128);
                    // The std moves by the rounded Q8 part of the update and never falls below
                    // kMinStd; the noise branch below does the same in Q6.
                    inst.speech_stds[g] = (short) Math.max((short) (ssk + (tmp16 >> 8)), kMinStd);
                } else {
                    short tmp16 = (short) (features[ch] - (nmk >> 3));
                    int tmp32 = ((deltaN[g] * tmp16) >> 3) - 4096;
                    tmp32 = ((short) ((ngprvec[g] + 2) >> 2) * tmp32) >> 14; // Q20
                    short nsk = inst.noise_stds[g];
                    tmp16 = (short) (signedDiv(tmp32, nsk) + 32);
                    inst.noise_stds[g] = (short) Math.max((short) (nsk + (tmp16 >> 6)), kMinStd);
                }
            }

            int noiseGlobalMean = weightedAverage(inst.noise_means, ch, 0, kNoiseDataWeights);
            int speechGlobalMean = weightedAverage(inst.speech_means, ch, 0, kSpeechDataWeights);
            // Both Q14 sums shifted by 9 give a Q5 gap comparable with kMinimumDifference.
            short diff = (short) ((short) (speechGlobalMean >> 9) - (short) (noiseGlobalMean >> 9));
            if (diff < kMinimumDifference[ch]) {
                // Move speech up ~0.8 and noise down ~0.2 of the shortfall.
                short d = (short) (kMinimumDifference[ch] - diff);
                speechGlobalMean = weightedAverage(inst.speech_means, ch, (short) ((13 * d) >> 2),
                        kSpeechDataWeights);
                noiseGlobalMean = weightedAverage(inst.noise_means, ch,
                        (short) -(short) ((3 * d) >> 2), kNoiseDataWeights);
            }
            // This is set after the channel's speech means were clamped, so it serves limitMeans
            // here and the clamp of the next channel.
            maxspe = kMaximumSpeech[ch];
            limitMeans(inst.speech_means, ch, speechGlobalMean, maxspe);
            limitMeans(inst.noise_means, ch, noiseGlobalMean, kMaximumNoise[ch]);
        }
    }
}
