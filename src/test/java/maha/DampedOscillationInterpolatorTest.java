/*
 * Checks three points on the interpolation curve built with the arguments 0.2 and 20.
 */
package maha;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DampedOscillationInterpolatorTest {

    @Test
    public void curveStartsAtZeroOvershootsAndSettlesAtOne() {
        DampedOscillationInterpolator curve = new DampedOscillationInterpolator(0.2, 20);
        assertEquals(0f, curve.getInterpolation(0f), 1e-6);
        // half a period in: cos = -1, so 1 + e^(-t/decay)
        assertEquals(1 + Math.exp(-Math.PI / 20 / 0.2), curve.getInterpolation((float) (Math.PI / 20)), 1e-4);
        // By t = 1 the envelope e^(-1/0.2) is about 0.0067, which is inside the 0.01 tolerance.
        assertEquals(1f, curve.getInterpolation(1f), 0.01);
    }
}
