/*
 * Returns an exponential moving average step.
 */
package net.nordarel.agent.common;

public class Ema {
    public static double computeEma(double lastValue, double averageValue, int length) {
        // The weight on the new value is 2/(length+1), e.g. length 9 gives 0.2, so last 10 and
        // average 5 give 2 + 4 = 6.
        double factor = 2.0/(length + 1);
        return lastValue*factor + averageValue*(1.0-factor);
    }
}
