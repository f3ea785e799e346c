/*
 * Shows one training session either as a route on a Google map or as a list of lap distances,
 * chosen by whether the launching intent has a "location" extra. The session id, start and end
 * times come from intent extras; the start fills a date/time info row in both modes. In map mode
 * the location points are loaded before the map is requested, and onMapReady draws start and end
 * markers plus the route polyline, then fits the camera to all points once the map has loaded. The
 * map fragment is kept in a field so lifecycle calls can be forwarded to it, and it stays null in
 * lap mode.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.fragments.TrainingLapFragment;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.MapPolylines;

import java.util.Date;

public class TrainingDetailsActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Null unless the intent has a "location" extra; the lifecycle overrides below check this.
     */
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Filled in onCreate before getMapAsync, so onMapReady reads points already loaded.
     */
    private LocationPoint[] locationPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSubScreen = true;

        setContentView(R.layout.activity_training_details);

        final long trainingSessionId = getIntent().getLongExtra("sessionid", 0L);
        final long date = getIntent().getLongExtra("sessionstart", 0L);
        // A missing or zero end time is replaced by the current time, so the point query reaches
        // up to now.
        long endDate = getIntent().getLongExtra("sessionend", 0L);

        if (endDate == 0L) {
            endDate = System.currentTimeMillis();
        }

        Date dateObject = new Date(date);
        // The date goes into the title slot and the time of day into the data slot of the same
        // row.
        bindInfoRow(findViewById(R.id.date), R.drawable.calendar_active,
                FormatUtils.getDateFormat().format(dateObject), FormatUtils.getTimeFormat().format(dateObject));

        // Only the presence of the extra is tested; its value is not read.
        if (getIntent().hasExtra("location")) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.add(R.id.content, mapFragment);
            ft.commit();

            // Points are loaded from time 0 to endDate for this session id, so the start extra
            // does not narrow the query.
            locationPoints = DataManager.getInstance().getLocationDao()
                    .getLocationPoints(trainingSessionId, 0L, endDate);

            mapFragment.getMapAsync(this);

            AnalyticsTracker.getInstance().trackScreen("training map");
        } else {
            setTitle(R.string.laptimes);
            final TrainingLapFragment lapFragment = new TrainingLapFragment();

            Bundle bundle = new Bundle();
            // The lap fragment reads its data from the "laps" argument, so the key must match what
            // TrainingLapFragment expects.
            bundle.putParcelableArray("laps", DataManager.getInstance().getLocationDao().getLapDistances(trainingSessionId));
            lapFragment.setArguments(bundle);

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, lapFragment, "UserProfileFragment");
            fragmentTransaction.commit();

            AnalyticsTracker.getInstance().trackScreen("training laps");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These forwards run only in map mode; in lap mode the field is null and only the
        // activity's own callback runs.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    /**
     * Populates an information row.
     * @param parentView The info view
     * @param imageId Id of the icon drawable
     * @param title Info title
     * @param data Info data
     */
    private void bindInfoRow(View parentView, int imageId, String title, String data) {
        ((ImageView) parentView.findViewById(R.id.image)).setImageResource(imageId);
        ((TextView) parentView.findViewById(com.fendavan.sdk.R.id.title)).setText(title);
        ((TextView) parentView.findViewById(R.id.data)).setText(data);
        // INVISIBLE keeps the separator's space in the layout, unlike GONE.
        parentView.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // The bounds builder and its points are captured by the map-loaded callback below, which
        // builds the bounds later.
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for(LocationPoint point : locationPoints) {
            boundsBuilder.include(point.position);
        }

        // Clearing first drops any markers or lines from an earlier onMapReady call before
        // redrawing.
        this.googleMap.clear();

        if (locationPoints == null || locationPoints.length == 0) {
            return;
        }

        // The start point gets two markers: a centred home_bug icon and a start_pin with the
        // default anchor, which sets the pin's bottom centre on the point.
        this.googleMap.addMarker(new MarkerOptions()
                .position(locationPoints[0].position)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_bug)));
        this.googleMap.addMarker(new MarkerOptions()
                .position(locationPoints[0].position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_pin)));

        // The end point gets the same pair with stop_pin; for a single point both pairs land on
        // the same position.
        this.googleMap.addMarker(new MarkerOptions()
                .position(locationPoints[locationPoints.length - 1].position)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_bug)));
        this.googleMap.addMarker(new MarkerOptions()
                .position(locationPoints[locationPoints.length - 1].position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin)));

        // The point list is appended to line options made by createLineOptions, and the result is
        // added to the map as polylines.
        MapPolylines.addPolylines(this.googleMap,
                MapPolylines.appendLocationPoints(locationPoints, MapPolylines.createLineOptions(this)));

        // The camera move waits for the map to load because newLatLngBounds with padding needs the
        // map view to have its size; 100 is the padding in pixels around the bounds.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                TrainingDetailsActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
            }
        });
    }
}
