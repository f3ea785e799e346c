/*
 * Shows the plan picker dialog over a bare host activity, checks that an overlong name is
 * shortened on the wheel, selects the second entry and presses the button. It then checks that the
 * host got that entry back with its wheel index as position and that the dialog was dismissed.
 */
package hu.meldalio.futotars.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

import hdopen.vivicitta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlanPickerDialogTest {

    /**
     * The dialog reports its choice through this callback; the field keeps the last item delivered
     * so the test can inspect it afterwards.
     */
    public static class Host extends AppCompatActivity implements PlanPickerDialog.PlanPickerListener {
        PlanPickerDialog.PlanItem picked;

        @Override
        public void onItemSelected(PlanPickerDialog.PlanItem item) {
            picked = item;
        }
    }

    @Test
    public void pickingAPlanHandsItToTheHostWithItsPosition() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PlanPickerDialog.PlanItem first = new PlanPickerDialog.PlanItem(1L, "5 km");
        PlanPickerDialog.PlanItem second = new PlanPickerDialog.PlanItem(2L, "A very long plan name that does not fit the wheel");
        PlanPickerDialog dialog = new PlanPickerDialog();
        dialog.setData("Táv", R.drawable.directions, "OK", first, Arrays.asList(first, second));
        dialog.show(host.getSupportFragmentManager(), "picker");
        // Running the main looper executes the show transaction, so the dialog and its
        // NumberPicker exist before findViewById is called.
        ShadowLooper.idleMainLooper();

        NumberPicker picker = dialog.getDialog().findViewById(R.id.numberPicker);
        // The expected label is the name's first 27 characters, up to and including the space
        // after "that", followed by three dots.
        assertEquals("A very long plan name that ...", picker.getDisplayedValues()[1]);
        // Value 1 is the second entry, so the pick must come back with id 2 and position 1.
        picker.setValue(1);
        dialog.getDialog().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Long.valueOf(2L), host.picked.longId);
        assertEquals(1, host.picked.position);
        assertFalse(dialog.isAdded());
    }
}
