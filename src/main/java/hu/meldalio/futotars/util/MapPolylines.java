/*
 * Builds a two-layer route line for a Google map. createLineOptions returns a wider
 * accent-coloured outer line and a narrower primary-coloured inner line. The append methods feed
 * the same location points into both lines, and addPolylines puts them on the map.
 */
package hu.meldalio.futotars.util;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;

import java.util.List;

public class MapPolylines {

    public static Polyline[] addPolylines(GoogleMap map,
                                          PolylineOptions... lines) {
        // The result is parallel to the input: polylines[i] is drawn from lines[i].
        Polyline[] polylines = new Polyline[lines.length];
        for (int i = 0; i < lines.length; i++) {
            polylines[i] = map.addPolyline(lines[i]);
        }
        return polylines;
    }

    public static PolylineOptions[] createLineOptions(Context context) {
        int outerWidth = context.getResources().getDimensionPixelSize(R.dimen.map_outer_line);
        int innerWidth = context.getResources().getDimensionPixelSize(R.dimen.map_inner_line);

        PolylineOptions outerLine = new PolylineOptions();
        outerLine.color(UiHelper.resolveThemeColor(context, R.attr.textAccent));
        outerLine.width((float) outerWidth);

        PolylineOptions innerLine = new PolylineOptions();
        innerLine.color(UiHelper.resolveThemeColor(context, com.fendavan.sdk.R.attr.colorPrimary));
        innerLine.width((float) innerWidth);

        // Widths come from dimension resources in pixels; the array order is outer, then inner.
        return new PolylineOptions[] {outerLine, innerLine};
    }

    public static void appendPoints(List<LocationPoint> points, PolylineOptions... lines) {
        LocationPoint[] array = points.toArray(new LocationPoint[points.size()]);
        appendLocationPoints(array, lines);
    }

    public static PolylineOptions[] appendLocationPoints(LocationPoint[] points, PolylineOptions... lines) {
        // Every point goes into every line, so all lines get the same vertices. Points without a
        // position are skipped, and an empty array leaves the options unchanged.
        for (LocationPoint point : points) {
            for (PolylineOptions line : lines) {
                if (point.position != null) {
                    line.add(point.position);
                }
            }
        }
        return lines;
    }
}
