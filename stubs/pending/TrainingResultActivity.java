// TEMPORARY shell, not a stand-in: src/main/java/hu/meldalio/futotars/activities/TrainingResultActivity.java
// (issue 11) extends BaseActivity, which doesn't compile yet, but TrainingService and NotificationHelper name
// TrainingResultActivity.class. This file lies outside the package folders so pom.xml's exclude of the real
// file doesn't match it. DELETE THIS FILE as soon as the real TrainingResultActivity compiles.
package hu.meldalio.futotars.activities;

import android.app.Activity;

public class TrainingResultActivity extends Activity {
}
