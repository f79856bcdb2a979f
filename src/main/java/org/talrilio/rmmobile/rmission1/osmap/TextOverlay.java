/*
 * Draws one text label on an osmdroid map at a fixed geographic point. The constructor sets up a
 * single bold, serif, anti-aliased, centred paint in a dark opaque colour. Each non-shadow draw
 * pass converts the point to view pixels with pointFromGeoPoint and writes the text only when that
 * pixel lies inside the map view.
 */
package org.talrilio.rmmobile.rmission1.osmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class TextOverlay extends Overlay {

    private GeoPoint geoPoint;
    private String text;
    private TextPaint paint;

    public TextOverlay(Context ctx, GeoPoint geoPoint, String text) {
        super(ctx);
        this.geoPoint = geoPoint;
        this.text = text;

        paint = new TextPaint();
        // Paint text size is in pixels, so the label does not scale with screen density.
        paint.setTextSize(11);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        Typeface tf = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        paint.setTypeface(tf);
        paint.setARGB(255, 9, 16, 53);

    }
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing, so the label appears only in the normal pass.
        if (shadow) {
            return;
        }

        canvas.save();
        Point screenPos = pointFromGeoPoint(this.geoPoint, mapView);

        // The bounds include both ends, so a point exactly on the view edge is still labelled.
        // Points outside the view are skipped.
        if(screenPos.x <= mapView.getWidth() && screenPos.y <= mapView.getHeight() && screenPos.x >= 0 && screenPos.y >=0) {
            // With centre alignment the text is centred on x, and its baseline sits 15 pixels
            // below the point.
            canvas.drawText(text, screenPos.x, screenPos.y + 15, paint);   //+15 std
        }

        canvas.restore();
    }
    private Point pointFromGeoPoint(GeoPoint gp, MapView mapView)
    {
        Point rtnPoint = new Point();
        Projection projection = mapView.getProjection();
        projection.toPixels(gp, rtnPoint);
        // Corrige l'offset
        GeoPoint geoPointTopLeft = (GeoPoint) projection.fromPixels(0, 0);
        Point topLeftPoint = new Point();
        projection.toPixels(geoPointTopLeft, topLeftPoint);
        rtnPoint.x -= topLeftPoint.x;
        rtnPoint.y -= topLeftPoint.y;

        return rtnPoint;
    }
}
