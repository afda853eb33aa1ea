/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees, using
 * the spherical law of cosines with its own acos and degree/radian helpers. The arc in degrees is
 * scaled to statute miles and then converted if a unit asks for it.
 */
package com.quamemex.driver.app.common;

import java.util.Locale;

public class DistanceCalc {

    public DistanceCalc(){

    }

    public double CalculateDistance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double dist = 0.0;
        try {
            double Dist     = 0.0;
            double Theta    = lon1 - lon2;
            Dist            = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(Theta));
            Dist            = acos(Dist);
            Dist            = rad2deg(Dist);
            // Each degree of arc is 60 nautical miles, and each nautical mile is 1.1515 statute
            // miles. Two points on the equator one degree of longitude apart give cos 1°, an arc
            // of 1 degree, and about 69.09 miles.
            Dist            = 60 * Dist * 1.1515;
            dist            = Dist;

            // Unit letters match case-insensitively: K gives kilometres (69.09 miles is about
            // 111.19), M gives metres, N gives nautical miles, and any other letter leaves miles.
            // A null unit throws after dist already holds miles, so the catch returns miles.
            if (unit.toUpperCase(Locale.getDefault()).equals("K")) {
                dist = dist * 1.609344;
            }
            if (unit.toUpperCase(Locale.getDefault()).equals("M")) {
                dist = dist * 1609.344;
            } else if (unit.toUpperCase(Locale.getDefault()).equals("N")) {
                dist = dist * 0.8684;
            }
        } catch (Exception ex) {
            // Do Nothing
        }
        return (dist);
    }

    /**
     * A value that rounding has pushed past 1 or -1 counts as 1 or -1, so the result is 0 or PI.
     */
    public double acos(double rad) {
        double tempacos     = 0.0;
        try {
            if (Math.abs(rad) < 1)
                tempacos        = Math.PI / 2 - Math.atan(rad / Math.sqrt(1 - rad * rad));
            else if (rad <= -1)
                tempacos        = Math.PI;
        } catch (Throwable ex) {
            // Do Nothing
        }
        return tempacos;
    }

    public double deg2rad(double Deg) {
        double tempdeg2rad  = 0.0;
        try {
            tempdeg2rad     = (Math.PI * Deg / 180);
        }
        catch (Throwable ex) {
            // Do Nothing
        }
        return tempdeg2rad;
    }

    public double rad2deg(double Rad) {
        double temprad2deg  = 0.0;
        try {
            temprad2deg     = Rad * 180 / Math.PI;
        }
        catch (Throwable ex) {
            // Do Nothing

        }
        return temprad2deg;
    }

}
