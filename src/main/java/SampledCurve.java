// A curve given by evenly spaced samples, read by linear interpolation.
public final class SampledCurve {
    private float[] samples;

    public SampledCurve(float[] samples) {
        this.samples = samples;
    }

    /**
     * Maps x from [min, max] onto the samples, clamped at both ends.
     */
    public final float evaluate(float x, float min, float max) {
        int last = this.samples.length - 1;
        float pos = max > min ? (x - min) / (max - min) * (float) last : 0.0f;
        if (pos <= 0.0f) return this.samples[0];
        if (pos >= (float) last) return this.samples[last];
        int index = (int) pos;
        float frac = pos - (float) index;
        return this.samples[index] + (this.samples[index + 1] - this.samples[index]) * frac;
    }
}
