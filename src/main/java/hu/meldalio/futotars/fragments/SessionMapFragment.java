/*
 * Draws the route of the running session on a Google map. It forwards the fragment's lifecycle
 * calls to its MapView and stores the map once getMapAsync delivers it. The host then calls
 * appendLocationPoints with the session start time and recent fixes. That call loads the stored
 * points newer than the last drawn point, adds newer fixes, remembers the newest as lastPoint,
 * redraws the route and a position marker, and moves the camera while following is on. Dragging
 * the map turns following off, and the location button turns it back on and recenters.
 */
package hu.meldalio.futotars.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.ui.widget.DraggableFrameLayout;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.MapPolylines;

import java.util.ArrayList;
import java.util.List;

public class SessionMapFragment extends Fragment implements OnMapReadyCallback {

    private View rootView;
    private MapView mapView;
    /**
     * Null until onMapReady; while null, appendLocationPoints and moveToLastLocation do nothing.
     */
    private GoogleMap map;
    private LatLng startLocation;
    /**
     * Newest point drawn so far; its timestamp is the lower bound of the next DAO query.
     */
    private LocationPoint lastPoint;
    private DraggableFrameLayout mapFrame;
    private FloatingActionButton locationButton;
    /**
     * Kept across calls. Each call passes only the new points to MapPolylines.appendPoints and
     * then redraws the cleared map from these options.
     */
    private PolylineOptions[] routeOptions;

    boolean followLocation = true;

    public static SessionMapFragment newInstance(LatLng location) {

        Bundle args = new Bundle();
        args.putParcelable("location", location);

        SessionMapFragment fragment = new SessionMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If inflation fails, the error is logged and the fields stay null. rootView may then be
        // null, and the lifecycle forwards below skip the missing MapView.
        try {
            startLocation = (LatLng) getArguments().getParcelable("location");
            rootView = inflater.inflate(R.layout.content_session_map, container, false);

            MapsInitializer.initialize(getActivity());
            mapView = rootView.findViewById(R.id.map);
            // A MapView must receive the fragment's lifecycle calls, which is why onCreate here
            // and the overrides below forward them.
            mapView.onCreate(savedInstanceState);
            // Delivers the map asynchronously to onMapReady.
            mapView.getMapAsync(this);
            this.routeOptions = MapPolylines.createLineOptions(getActivity());

            this.mapFrame = (DraggableFrameLayout) this.rootView.findViewById(R.id.mapFrame);
            // Stop following the current location once the user drags the map
            this.mapFrame.setOnDragListener(new DraggableFrameLayout.OnDragListener() {
                @Override
                public void onDrag() {
                    followLocation = false;
                }
            });

            this.locationButton = (FloatingActionButton) this.rootView.findViewById(R.id.locationFAB);
            this.locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    followLocation = true;
                    moveToLastLocation();
                }
            });

        } catch (InflateException e) {
            AppLogger.logException(e);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        // Centers at once on the best known position; before any point is drawn, that is the start
        // location.
        moveToLastLocation();
    }

    /**
     * Prefers the last drawn point, falling back to the start location, and zooms to level 16; it
     * does nothing without a map or any position.
     */
    private void moveToLastLocation() {
        if (map != null) {

            if (lastPoint != null && lastPoint.position != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastPoint.position, 16.0f));
            } else if (startLocation != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(startLocation, 16.0f));
            }
        }
    }

    /**
     * Returns null before the map is ready. Otherwise it returns lastPoint, which stays unchanged
     * when nothing new arrived and can still be null.
     */
    public LocationPoint appendLocationPoints(long startTime, List<LocationPoint> recent) {

        if (map == null) {
            return null;
        }
        // With nothing drawn yet, the query starts at 0 so the whole session is loaded.
        long start = lastPoint != null ? lastPoint.timestamp : 0;
        LocationPoint[] loaded = DataManager.getInstance().getLocationDao().getLocationPoints(startTime, start, System.currentTimeMillis());
        List<LocationPoint> list = new ArrayList<>();
        // recent fixes count from the last drawn point on, which they repeat
        LocationPoint point = lastPoint;
        // The first loaded point is the last one already drawn
        for (int i = lastPoint != null ? 1 : 0; i < loaded.length; i++) {
            point = loaded[i];
            list.add(point);
        }
        if (recent != null) {
            for (LocationPoint location : recent) {
                // Only fixes later than point are taken; point is the newest loaded point, or
                // lastPoint if none loaded. With point at 110 and recent fixes at 108, 112 and
                // 115, the fixes at 112 and 115 are added.
                if (point == null || point.timestamp < location.timestamp) {
                    list.add(location);
                }
            }
        }

        // Nothing is redrawn and lastPoint is kept when no new point arrived.
        if (list.size() > 0) {
            lastPoint = list.get(list.size() - 1);

            // Clearing removes the old marker along with the lines, so the route is redrawn in
            // full before the single marker is added.
            map.clear();
            MapPolylines.appendPoints(list, this.routeOptions);
            MapPolylines.addPolylines(map, this.routeOptions);
            if (lastPoint != null && lastPoint.position != null) {
                map.addMarker(new MarkerOptions()
                        .position(lastPoint.position)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_bug)));
                if (followLocation) {
                    // Below zoom 10, the camera zooms in to 16; otherwise it only pans, keeping
                    // the user's zoom.
                    if (map.getCameraPosition().zoom < 10) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastPoint.position, 16.0f));
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(lastPoint.position));
                    }
                }
            }
        }
        return lastPoint;
    }
}
