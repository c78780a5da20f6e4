package it.codegen.mobile.dialogtraveller.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws the search area on the map: a translucent disc with an outline, of the given radius in
 * metres around a centre.
 */
public class CircleOverlay extends Overlay {

	private GeoPoint centre;
	private int radiusMeters;
	private double latitude;
	private Paint fill, outline;

	public CircleOverlay(Context context, double latitude, double longitude, int radiusMeters) {
		this.centre = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		this.latitude = latitude;
		this.radiusMeters = radiusMeters;

		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(0x300000FF);
		outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		outline.setColor(0xA00000FF);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point point = projection.toPixels(centre, null);
		// Pixels per metre at the equator, stretched by 1/cos(latitude) as a Mercator map is.
		float radius = (float) (projection.metersToEquatorPixels(radiusMeters) / Math.cos(Math.toRadians(latitude)));
		canvas.drawCircle(point.x, point.y, radius, fill);
		canvas.drawCircle(point.x, point.y, radius, outline);
	}
}
