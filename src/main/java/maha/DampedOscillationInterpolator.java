package maha;

import android.view.animation.Interpolator;

public class DampedOscillationInterpolator implements Interpolator {
    public double decay;
    public double frequency;

    /**
     * Creates a DampedOscillationInterpolator object with a given
     * decay coefficient and frequency.
     *
     * @param decay decay coefficient
     * @param frequency oscillation frequency
     */
    public DampedOscillationInterpolator(double decay, double frequency) {
        this.decay = decay;
        this.frequency = frequency;
    }


    @Override
    public float getInterpolation(float input) {
        return (float) (-1 * Math.pow(Math.E, -input / decay) *
                Math.cos(frequency * input) + 1);
    }

}
