package com.fendavan.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import stubserver.SdkApi;
import stubserver.StubServer;

/** Starts the SDK against the stub server, and waits for answers that come on other threads. */
public final class SdkStub {

  private SdkStub() {
  }

  /** The SDK started against the stub for this test's application, with its event actions loaded. */
  public static Application start() throws Exception {
    StubServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
        .putString("apiUrl", StubServer.BASE_URL + "sdk").putString("apiToken", "futotars-test").commit();
    RokoMobi.start(app);
    await(() -> !RokoMobi.getSettings().eventActionList.isEmpty());
    return app;
  }

  public static SdkApi server() {
    return SdkApi.served;
  }

  /** Runs the main looper until the condition holds. */
  public static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 300 && !condition.call(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.call());
  }

  /** The value once a callback has set it. */
  public static <T> T await(AtomicReference<T> value) throws Exception {
    await(() -> value.get() != null);
    return value.get();
  }

  /** The first view under root showing the text, or null. */
  public static View withText(View root, String text) {
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
      return root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = withText(((ViewGroup) root).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
