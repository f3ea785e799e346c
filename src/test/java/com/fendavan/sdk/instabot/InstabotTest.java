/*
 * Robolectric tests of the Instabot chat screen. openChatController enables the Instabot component
 * and reports a fifth training, so a seeded event action starts InstabotActivity, then waits until
 * the greeting and its choices show. Each test then clicks balloons or types a free-text answer.
 * It checks one of four outcomes: the completed response the stub server stored, the chat resuming
 * after being covered, the chat finishing after recreation, or an app-page choice opening the main
 * screen.
 */
package com.fendavan.sdk.instabot;

import static com.fendavan.sdk.SdkStub.await;
import static com.fendavan.sdk.SdkStub.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fendavan.sdk.R;
import com.fendavan.sdk.SdkStub;
import com.google.gson.Gson;

import hu.meldalio.futotars.util.RokoTracker;
import hu.meldalio.futotars.util.component.VersionConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstabotTest {

  /** The chat that the seeded event action opens for this event, shown up to its choice node. */
  private static InstabotActivity openChat(Application app) throws Exception {
    return openChatController(app).get();
  }

  /**
   * Returns the controller rather than the activity so that callers can drive lifecycle steps such
   * as pause, stop and recreate.
   */
  private static ActivityController<InstabotActivity> openChatController(Application app) throws Exception {
    // as the app reports its fifth recorded training
    RokoTracker tracker = new RokoTracker(app);
    // Gson builds the config from a JSON list holding only Instabot, so that is the single
    // component named for this tracker.
    tracker.configure(app, new Gson().fromJson("{\"roko_components\":[\"Instabot\"]}", VersionConfig.class));
    tracker.reportAppTrainingCount(app, 5);
    Intent[] started = new Intent[1];
    // The first disjunct short-circuits once an intent is held, because getNextStartedActivity
    // consumes the intent and a second call would return the next one or null.
    await(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(InstabotActivity.class.getName(), started[0].getComponent().getClassName());
    ActivityController<InstabotActivity> controller = Robolectric.buildActivity(InstabotActivity.class, started[0]).setup();
    View screen = controller.get().findViewById(R.id.instabot);
    // Waiting for both texts ensures the balloons are rendered up to the choice node before any
    // test clicks "Easy".
    await(() -> withText(screen, "5 trainings recorded, nice work!") != null && withText(screen, "Easy") != null);
    return controller;
  }

  @SuppressWarnings("unchecked")
  @Test
  public void chatRunsThroughItsBalloonsAndSendsTheAnswers() throws Exception {
    Application app = SdkStub.start();
    // Chats stay on the shared stub server across tests, so the ids present now are excluded when
    // looking for this test's completed chat.
    Set<Long> earlier = new HashSet<>(SdkStub.server().chats.keySet()); // other tests' chats
    InstabotActivity chat = openChat(app);
    View screen = chat.findViewById(R.id.instabot);

    withText(screen, "Easy").performClick();
    await(() -> chat.findViewById(R.id.freeTextBlock).getVisibility() == View.VISIBLE);
    ((EditText) chat.findViewById(R.id.freeTextInput)).setText("A half marathon");
    chat.findViewById(R.id.freeTextSend).performClick();

    await(() -> withText(screen, "A half marathon") != null);
    Map<String, Object>[] response = new Map[1];
    await(() -> {
      for (Map<String, Object> c : SdkStub.server().chats.values()) {
        // A chat with no response yet falls back to an empty map, whose status lookup gives null
        // and so never matches "completed".
        if (!earlier.contains(c.get("objectId")) && "completed".equals(((Map<String, Object>) c.getOrDefault("response", Map.of())).get("status"))) {
          response[0] = (Map<String, Object>) c.get("response");
        }
      }
      return response[0] != null;
    });
    List<Map<String, Object>> answers = (List<Map<String, Object>>) response[0].get("answers");
    // The chosen option and the free text sit at answer indexes 1 and 2 of the stored response.
    assertEquals("Easy", answers.get(1).get("answer"));
    assertEquals("A half marathon", answers.get(2).get("answer"));
    // Gson parses numbers in untyped maps as Double, so the node id is compared as 703.0.
    assertEquals(703.0, ((Map<String, Object>) response[0].get("lastNode")).get("objectId"));
  }

  @Test
  public void chatGoesOnWhenTheUserComesBackToIt() throws Exception {
    Application app = SdkStub.start();
    ActivityController<InstabotActivity> controller = openChatController(app);
    InstabotActivity chat = controller.get();

    withText(chat.findViewById(R.id.instabot), "Easy").performClick();
    // the answer balloon is shown, the bot's reply and the text input still wait in the queue
    for (int i = 0; i < 6; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // another screen covers the chat, then the user comes back to it
    Robolectric.buildActivity(Activity.class).setup();
    // Pause, save state and stop, then restart and resume the same instance, so the queued
    // balloons must survive a stop without recreation.
    controller.pause().saveInstanceState(new Bundle()).stop();
    controller.restart().resume();

    await(() -> withText(chat.findViewById(R.id.instabot), "Great! What is your next goal?") != null
        && chat.findViewById(R.id.freeTextBlock).getVisibility() == View.VISIBLE);
  }

  @Test
  public void chatClosesAfterTheScreenTurnsWhileItsCloseWaits() throws Exception {
    Application app = SdkStub.start();
    ActivityController<InstabotActivity> controller = openChatController(app);
    InstabotActivity chat = controller.get();
    withText(chat.findViewById(R.id.instabot), "Easy").performClick();
    await(() -> chat.findViewById(R.id.freeTextBlock).getVisibility() == View.VISIBLE);
    ((EditText) chat.findViewById(R.id.freeTextInput)).setText("A half marathon");
    chat.findViewById(R.id.freeTextSend).performClick();

    // the screen turns while the close after the last answer still waits in the queue
    Robolectric.buildActivity(Activity.class).setup();
    controller.recreate();
    // Recreation yields a new activity instance, and the close queued before it must still finish
    // that new instance.
    assertTrue(controller.get() != chat);
    await(() -> controller.get().isFinishing());
  }

  @Test
  public void appPageActionOpensTheTabTheChatNames() throws Exception {
    Application app = SdkStub.start();
    InstabotActivity chat = openChat(app);

    withText(chat.findViewById(R.id.instabot), "Hard, show my plan").performClick();

    // The choice starts the page at once, so the intent is read without waiting; it must carry the
    // tab as JSON in the parameters extra and resolve to the app's main activity.
    Intent page = shadowOf(app).getNextStartedActivity();
    assertEquals("hu.meldalio.futotars.INSTABOT_ACTIVITY", page.getAction());
    assertEquals("{\"tab\":\"plan\"}", page.getStringExtra("parameters"));
    assertEquals("hu.meldalio.futotars.activities.MainActivity",
        app.getPackageManager().resolveActivity(page, 0).activityInfo.name);
    assertTrue(chat.isFinishing());
  }
}
