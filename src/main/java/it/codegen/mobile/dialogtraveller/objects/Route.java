/*
 * Holds a path as an ordered list of {latitude, longitude} degree pairs plus a bounding box that
 * is set separately and is never derived from the points.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route: its path as {latitude, longitude} pairs in degrees and its bounding box.
 */
public class Route {

	private List<double[]> points = new ArrayList<double[]>();
	private double minLatitude, maxLatitude, minLongtitude, maxLongtitude;

	public List<double[]> getPoints() {
		return points;
	}

	public void addPoint(double latitude, double longitude) {
		points.add(new double[] { latitude, longitude });
	}

	/**
	 * Arguments come as the south-west corner then the north-east corner, an order unlike the
	 * field declaration, so swapping them inverts the box.
	 */
	public void setBounds(double minLatitude, double minLongtitude, double maxLatitude, double maxLongtitude) {
		this.minLatitude = minLatitude;
		this.minLongtitude = minLongtitude;
		this.maxLatitude = maxLatitude;
		this.maxLongtitude = maxLongtitude;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMinLongtitude() {
		return minLongtitude;
	}

	public double getMaxLongtitude() {
		return maxLongtitude;
	}
}
