// TEMPORARY shell, not a stand-in: src/main/java/hu/meldalio/futotars/activities/SessionActivity.java (first
// commit) doesn't compile yet (it waits for BaseActivity and the session views), but the workout engine
// (NotificationHelper, BackgroundService) names SessionActivity.class in its notification intents. This file
// lies outside the package folders so pom.xml's exclude of the real file doesn't match it. DELETE THIS FILE
// (and the stubs/pending source line in pom.xml) as soon as the real SessionActivity compiles.
package hu.meldalio.futotars.activities;

import android.app.Activity;

public class SessionActivity extends Activity {
}
