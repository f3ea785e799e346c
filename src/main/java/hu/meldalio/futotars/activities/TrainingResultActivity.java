package hu.meldalio.futotars.activities;

import android.app.Activity;

/**
 * Shell of the result screen, which TrainingService and NotificationHelper open with the extra
 * "sessionid"; the screen itself is written with the training screens (issue 11).
 */
public class TrainingResultActivity extends Activity {
}
