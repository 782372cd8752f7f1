/*
 * Holds a sliding window of recent volume samples with their mean and sample standard deviation,
 * recomputed after each added volume. deviationFactor expresses a volume as a number of standard
 * deviations from the mean, and hasStarved tells when a full window has a mean of zero.
 */
package nl.cyrofen.eventcount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Norm implements Serializable {

    private float mean = 0;
    private float standardDeviation = 0;
    private List samples;

    Norm() {
        super();
        samples = new ArrayList();
    }

    Norm(int volume) {
        samples = new ArrayList();
        putVolume(volume, 1);
    }

    void putVolume(int volume, int numberOfSamples) {
        samples.add(new Integer(volume));
        // Drops the oldest samples first; e.g. window 3 holding 5, 6, 7 plus a new 8 leaves 6, 7,
        // 8.
        while (samples.size() > numberOfSamples) {
            samples.remove(0);
        }
        calculateMeanAndStandardDeviation();
    }

    void calculateMeanAndStandardDeviation() {
        int number = samples.size();
        long sum = 0;
        long sumSquared = 0;
        if (number >= 1) { // Does average if only one value;
            for (int count = 0; count < number; count++) {
                Integer val = (Integer) samples.get(count);
                sum += val.intValue();
                // Widened to long before squaring so large volumes do not overflow int.
                sumSquared += ((long) val.intValue() * val.intValue());
            }
            mean = (float) sum / number;
            if (number >= 2) { // Std. dev. only if two values.
                // Computes (sumSquared - sum*sum/n)/(n-1); e.g. samples 2, 4, 6 give sum 12 and
                // squares 56, so (56-48)/2 = 4 and a deviation of 2.
                standardDeviation =
                    (float) Math.sqrt(
                        (sumSquared - (double) sum * sum / number)
                            / (number - 1));
            }
        }
    }

    boolean hasStarved(int numberOfSamples) {
        return mean == 0 && samples.size() >= numberOfSamples;
    }

    float getMean() {
        return mean;
    }

    float getStandardDeviation() {
        return standardDeviation;
    }

    float deviationFactor(int volume) {
        float df = 0;
        // Fewer than two samples give a factor of 0, so nothing is flagged.
        if (samples.size() >= 2) {
            // A flat history makes any differing volume an outlier with factor 100 instead of a
            // division by zero.
            if (standardDeviation == 0) {
                if (volume == mean) {
                    df = 0;
                } else {
                    df = 100;
                }
            } else {
                df = (volume - mean) / standardDeviation;
            }
        }

        return df;
    }

}
