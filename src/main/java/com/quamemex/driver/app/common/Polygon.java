package com.quamemex.driver.app.common;

/**
 * Closed polygon given by its corners in order; the last corner joins the first.
 */
public class Polygon {

    private final Point[] corners;

    public Polygon(Point... corners) {
        this.corners = corners;
    }

    /**
     * Ray casting: counts the edges that a ray from the point crosses; an odd count is inside.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
            Point a = corners[i];
            Point b = corners[j];
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
