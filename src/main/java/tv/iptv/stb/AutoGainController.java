/*
 * Applies automatic gain in place to blocks of 16-bit little-endian PCM, using 16.16 fixed point
 * where 65536 is a gain of 1.0. Each process call finds the block peak and keeps the largest of
 * the last 25 block peaks. From that peak it derives a desired gain and a ceiling gain, moves the
 * stored gain toward them within step limits, and ramps the samples from the previous gain to the
 * new one. The gain, the peak history and holdCount carry over between calls.
 */
package tv.iptv.stb;

public class AutoGainController
{
    protected static int unityGain = 65536;
    protected static int toFixed(double value)
    {
        return toFixed(value, 16);
    }
    protected static int toFixed(double value, int bits)
    {
        return (int)((1 << bits) * value);
    }
    /**
     * Adding 0.5 rounds non-negative values, so toFixedRounded(0.05, 16) = (int)(3276.8 + 0.5) =
     * 3277.
     */
    protected static int toFixedRounded(double value, int bits)
    {
        return (int)(0.5 + (1 << bits) * value);
    }

    /**
     * Ring of the last 25 block peaks; historyIndex is the next slot to overwrite.
     */
    short[] peakHistory;
    short historyIndex;
    int maxGain;
    int minGain;
    short targetLevel;
    int maxStep;
    short sensitivity;
    short rms;
    short ceiling;
    int gain;
    /**
     * It only ever grows. While it is 0, each block restarts the gain at 0.9 of the desired gain;
     * from 20 on, the step limit and the 0.25 boost stop applying.
     */
    int holdCount;

    public AutoGainController(int maxg, int maxl, short ceil, short sens, short level, short step)
    {
        peakHistory = new short[25];
        maxGain = AutoGainController.toFixed(maxg);
        // The gain floor is unity divided by maxl, so maxl 1 gives 1.0 and maxl 0 throws
        // ArithmeticException.
        minGain = (AutoGainController.unityGain) / maxl;
        targetLevel = level;
        if (step > 0)
        {
            // step counts ten-thousandths of unity, so 500 gives 0.05, which is 3277.
            maxStep = toFixedRounded((double)step / 10000, 16);
        }
        else
        {
            maxStep = 0;
        }
        sensitivity = sens;
        gain = AutoGainController.unityGain;
        rms = 0;
        historyIndex = 0;
        holdCount = 0;
        ceiling = ceil;
    }

    public short clampToShort(int value)
    {
        if(value > Short.MAX_VALUE)
            return Short.MAX_VALUE;
        if(value < Short.MIN_VALUE)
            return Short.MIN_VALUE;
        return (short) value;
    }

    public void process(int channelCount, byte[] data, int offset, int length)
    {
        int spl;
        int powerSum;
        int t;
        short localMax;
        int fadeGain;
        int i;
        long fixedGain;
        powerSum = 0;
        localMax = 0;
        short scaledSample = 0;
        i = offset;

        while(i + 2 <= (length + offset)) {
            spl = ((short)(data[i] & 255 | data[i + 1] << 8));
            // Math.min keeps the magnitude of -32768 at 32767 so that it fits a short.
            t = Math.min(Short.MAX_VALUE, Math.abs(spl));

            powerSum += t;
            localMax = (t > localMax) ? (short)t : localMax;
            i += 2;
        }

        int sampleCount = length / 2;
        int vol = ((short)Math.min(32760, powerSum / sampleCount * targetLevel / sensitivity));

        int oldGain = gain;
        peakHistory[historyIndex++] = localMax;
        if(historyIndex >= 25) {
            historyIndex = 0;
        }

        i = 0;
        int slot;
        for(slot = 0; slot < 25; ++slot) {
            if(i < peakHistory[slot]) {
                i = peakHistory[slot];
            }
        }

        // A history made only of silent blocks has no peak to divide by, so the block passes
        // through unchanged.
        if(i <= 0) {
            return;
        }

        rms = ((short)((vol * 52 + rms * 972) >> 10));
        // 0: quiet block, 1: loud block, 2: gain above the desired gain
        int mode = localMax < 800 ? 0 : 1;
        // These are the gains that would bring the history peak to ceiling and to targetLevel. A
        // peak of 14000 with ceiling 32000 gives 149796; with targetLevel 28000 it gives 131072
        // (2.0).
        int ceilingGain = (ceiling << 16) / i;
        int desiredGain = (targetLevel << 16) / i;
        if(desiredGain < AutoGainController.unityGain) {
            desiredGain = AutoGainController.unityGain;
        }

        if(ceilingGain < oldGain) {
            oldGain = ceilingGain;
        }

        if(holdCount == 0) {
            // 0.9 in 10-bit fixed point is 922, so a desiredGain of 131072 becomes 922 * 131072 >>
            // 10 = 118016.
            gain = AutoGainController.toFixedRounded(0.9, 10) * desiredGain >> 10;
            if(gain < AutoGainController.unityGain) {
                gain = AutoGainController.unityGain;
            }
        }

        if(desiredGain < gain) {
            mode = 2;
        }

        if(mode == 2) {
            gain -= AutoGainController.toFixedRounded(0.05, 16);
        }
        else if(mode == 1 && desiredGain > AutoGainController.toFixedRounded(1.1, 10) * gain >> 10) {
            if(gain > AutoGainController.toFixedRounded(0.96, 16)) {
                if(holdCount < 20) {
                    gain += AutoGainController.toFixedRounded(0.25, 16);
                }
                else {
                    gain += AutoGainController.toFixedRounded(0.05, 16);
                }
            }
            else {
                gain = AutoGainController.unityGain;
            }
        }

        // When the gain comes within 5% of ceilingGain, it drops to 90% of ceilingGain.
        if(ceilingGain < AutoGainController.toFixedRounded(0.95, 10) * gain >> 10) {
            gain = AutoGainController.toFixedRounded(0.9, 10) * ceilingGain >> 10;
        }

        if(gain < minGain) {
            gain = minGain;
        }

        if(desiredGain < gain) {
            gain = desiredGain;
        }

        if(gain > maxGain) {
            gain = maxGain;
        }

        // Each change from oldGain is limited to maxStep, and every change made here counts toward
        // holdCount.
        if(holdCount < 20) {
            if((this.maxStep > 0) && oldGain != this.gain) {
                ++holdCount;

                if(Math.abs(gain - oldGain) > maxStep) {
                    if(gain > oldGain) {
                        gain = maxStep + oldGain;
                    }
                    else {
                        gain = oldGain - maxStep;
                    }
                }
            }
        }

        if(ceilingGain < gain) {
            gain = ceilingGain;
        }

        if(gain != AutoGainController.unityGain) {
            // Ramp linearly from the previous gain to the new one across the block
            fadeGain = oldGain;
            // This is the increment per frame. For example, 1024 stereo bytes are 256 frames, so a
            // ramp from 65536 to 68086 adds 10 per frame.
            int fadeSteps = (gain - fadeGain) / (length / 2 / channelCount - 1);
            i = offset;
            while(i < length + offset - 1) {
                fixedGain = (fadeGain + (((long)fadeSteps) * ((i - offset) / 2 / channelCount)));
                // The long product cannot overflow before the >>16, and clampToShort bounds the
                // result.
                scaledSample = clampToShort((int)(fixedGain * ((short)(data[i] & 255 | data[i + 1] << 8)) >> 16));
                data[i] = ((byte)(scaledSample & 255));
                data[i + 1] = ((byte)((scaledSample) >> 8));
                i = i + 2;
            }
        }
    }
}
