/*
 * A circular control point with a center, a size and a touch radius fixed at 40. distanceTo gives
 * the straight-line distance from a point to the center. contains tests that distance against the
 * touch radius. setPosition moves the point and changes its size but leaves touchRadius as it is.
 * Errors are printed, and only the constructor also reports them through CrashReporter under the
 * tag.
 */
package com.brarovik.flo.shape2;

import android.content.Context;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;

public class ControlPoint implements Serializable{
	private final String tag = "imageeditpointcircle";
	public float centerX;
	public float centerY;
	public float size;
	public float touchRadius;
	CrashReporter errorReporter = new CrashReporter();
	
	public ControlPoint(float centerX, float centerY, float size, Context context) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.size = size;
		try {
		this.touchRadius = 40.0F;
		} catch (Exception e) { e.printStackTrace(); 
	    	errorReporter.reportAsync(context, e, tag);
		}
	}

	public double distanceTo(float x, float y) {
		// If the computation throws, Integer.MAX_VALUE comes back, so this point ranks as farthest
		// in a nearest-handle search.
		double distance = Integer.MAX_VALUE;
		try {
			distance = Math.sqrt((Math.pow(x-centerX, 2) + Math.pow(y-centerY, 2)));
		} catch (Exception e) { e.printStackTrace();
		}

		return distance;
	}

	public void setPosition(float x, float y, float size) {
		centerX = x;
		centerY = y;
		this.size = size;
	}
	
	public boolean contains(float x, float y) {
		boolean contains = false;
		try {
		// The test is inclusive: with center (0,0), the point (40,0) counts as inside.
		if (Math.sqrt((Math.pow(x-centerX, 2) + Math.pow(y-centerY, 2))) <= touchRadius) {
			contains = true;
		}
		} catch (Exception e) { e.printStackTrace(); }
		return contains;
	}
}
