package hu.meldalio.futotars.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.DatabaseHelper;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The live map and the manual result editor, each in a plain host activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrainingFragmentsTest {
    private FragmentActivity host;
    private GoogleMap map;

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        DataManager.initialize(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.Theme_Telekom);
        host = controller.setup().get();
    }

    private <T extends Fragment> T show(T fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void liveMapDrawsTheRouteAndFollowsTheLastFix() {
        SessionMapFragment fragment = show(SessionMapFragment.newInstance(new LatLng(47.5, 19.04)));
        List<LocationPoint> fixes = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            fixes.add(new LocationPoint(now - 3000 + i * 1000, new LatLng(47.5 + i * 0.001, 19.04), 100, "run"));
        }
        LocationPoint last = fragment.appendLocationPoints(-1L, fixes);

        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        assertEquals(47.502, last.position.latitude, 1e-9);
        assertEquals(2, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(1).getPoints().size());
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.home_bug, map.getMarkers().get(0).getIcon().resourceId);
        assertEquals(47.502, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void manualResultRecomputesPaceAndCaloriesFromDistanceAndDuration() {
        Summary summary = new Summary();
        summary.setStartTime(1500000000000L);
        summary.setStopTime(1500000000000L);
        TrainingResultEditFragment fragment = show(TrainingResultEditFragment.newInstance(1, summary, 0));

        fragment.onDistanceSet(5000);
        fragment.onTimeSet(1500);

        Summary edited = fragment.getSummary();
        assertEquals(1500000000000L + 1500000L, edited.getStopTime());
        assertEquals(300f, edited.getAvgSpeed(), 0.01f);
        assertTrue(edited.getCalories() > 0);
        View speedRow = fragment.getView().findViewById(R.id.average_speed);
        assertEquals("05'00''/km", ((TextView) speedRow.findViewById(R.id.data)).getText().toString());
    }
}
