package hu.meldalio.futotars.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import hdopen.vivicitta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportStagesFragmentTest {

    @Test
    public void theStageTestScreenListsTheStagesOfItsPlanDay() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SportStagesFragment()).commitNow();

        RecyclerView stages = host.findViewById(R.id.rec_view);
        stages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        stages.layout(0, 0, 480, 800);
        assertEquals(4, stages.getAdapter().getItemCount());
        assertEquals("Gyaloglás", ((TextView) stages.getChildAt(1).findViewById(R.id.stage_text)).getText().toString());
        assertEquals("2 390 m", ((TextView) stages.getChildAt(1).findViewById(R.id.stage_unit)).getText().toString());
        assertEquals("4 perc", ((TextView) stages.getChildAt(2).findViewById(R.id.stage_unit)).getText().toString());
        host.findViewById(R.id.TST_button).performClick();
    }
}
