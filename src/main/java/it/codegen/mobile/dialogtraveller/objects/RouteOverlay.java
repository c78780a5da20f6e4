/*
 * Converts a Route's degree pairs to map GeoPoints in microdegrees once, at construction, then on
 * each draw projects them to screen pixels and strokes them as one connected path.
 */
package it.codegen.mobile.dialogtraveller.objects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a route's path on the map as a line in the given colour.
 */
public class RouteOverlay extends Overlay {

	private List<GeoPoint> points = new ArrayList<GeoPoint>();
	private Paint paint;

	public RouteOverlay(Route route, int color) {
		// Degrees times 1E6 are truncated to int, e.g. 7.5 degrees becomes 7500000.
		for (double[] point : route.getPoints())
			points.add(new GeoPoint((int) (point[0] * 1E6), (int) (point[1] * 1E6)));
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// A line needs at least two points, and skipping the shadow pass draws it only once.
		if (shadow || points.size() < 2)
			return;
		Projection projection = mapView.getProjection();
		Path path = new Path();
		// One Point is reused for every projection, so each coordinate is used before the next
		// call overwrites it.
		Point screen = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), screen);
			if (i == 0)
				path.moveTo(screen.x, screen.y);
			else
				path.lineTo(screen.x, screen.y);
		}
		canvas.drawPath(path, paint);
	}
}
