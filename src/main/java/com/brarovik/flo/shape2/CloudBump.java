/*
 * Stores one arc of a cloud outline as plain public values, and being Serializable a bump travels
 * with the shape that holds it.
 */
package com.brarovik.flo.shape2;

import java.io.Serializable;

/*
 * One arc of a CloudShape: the box of the arc, normalised 0..1 to the cloud's width and height,
 * and its start and sweep angles in radians.
 */
public class CloudBump implements Serializable {
    public float left, top, right, bottom;
    public double startAngle, sweepAngle;

    /**
     * Stores the six values unchanged, with no range check.
     */
    public CloudBump(float left, float top, float right, float bottom, double startAngle, double sweepAngle) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }
}
