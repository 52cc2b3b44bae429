// Stand-in for the Estimote Android SDK (com.estimote.sdk): distance estimates from signal strength.
package com.estimote.sdk;

public final class Utils {
    public enum Proximity {
        UNKNOWN,
        IMMEDIATE,
        NEAR,
        FAR
    }

    private Utils() {
    }

    /**
     * Estimated distance in metres from RSSI and the beacon's measured power at 1 m (log-distance
     * path loss); negative when unknown.
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        double ratio = beacon.getRssi() / (double) beacon.getMeasuredPower();
        double rssiCorrection = 0.96 + Math.pow(Math.abs(beacon.getRssi()), 3.0) % 10.0 / 150.0;
        if (ratio <= 1.0) {
            return Math.pow(ratio, 9.98) * rssiCorrection;
        }
        return (0.103 + 0.89978 * Math.pow(ratio, 7.71)) * rssiCorrection;
    }

    /** IMMEDIATE under 0.5 m, NEAR under 3 m, else FAR; UNKNOWN without a signal. */
    public static Proximity computeProximity(Beacon beacon) {
        double accuracy = computeAccuracy(beacon);
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (accuracy <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
