/*
 * Fetches a JSON VersionConfig from the setup URL at most once per check interval and delivers it
 * to a weakly held callback. check() refuses overlapping runs through the checking flag; when the
 * interval since the stored last-check time has passed, or nothing is cached, it records the new
 * check time and downloads on the AsyncTask thread pool, else it notifies at once with the cached
 * config. Any failed download falls back to the cache. The callback receives onDataLoaded with a
 * config, or onCancel when none exists.
 */
package hu.meldalio.futotars.util.component;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.BaseApplication;
import hu.meldalio.futotars.collection.UserPrefs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Lazy-loads settings from URL. Caches downloaded settings content.
 */
public class VersionChecker {

  public interface Callback2 {
    void onCancel();

    void onDataLoaded(VersionConfig config);
  }

  /**
   * Weak, so an activity set as callback is not kept alive by this checker; a collected callback
   * is simply not notified.
   */
  private WeakReference<Callback2> callbackRef;
  /**
   * Guards only callbackRef; check() itself uses the instance monitor.
   */
  private final Object lock = new Object();

  private boolean checking;

  private int checkIntervalSeconds;
  private String setupUrl;

  public VersionChecker(Context context) {
    // Interval in seconds, compared against elapsed milliseconds divided by 1000.
    checkIntervalSeconds = context.getResources().getInteger(R.integer.setup_check);
    setupUrl = context.getResources().getString(R.string.setup_url);
    checking = false;
  }

  public void setCallback(Callback2 callback) {
    synchronized (lock) {
      callbackRef = new WeakReference<>(callback);
    }
  }

  public static VersionChecker from(Context context) {
    // The application's graph object is the one shared checker.
    return ((BaseApplication) context.getApplicationContext()).getGraph();
  }

  public synchronized void check() {
    if (checking) {
      return;
    }
    checking = true;

    long lastCheck = UserPrefs.getSettingsUpdateCheck();
    long now = System.currentTimeMillis();

    final VersionConfig cached = UserPrefs.getSettings();

    // Example: interval 3600 and last check 7,200,000 ms ago gives 7200 > 3600, so a download
    // starts; integer division drops partial seconds.
    if ((now - lastCheck) / 1000 > checkIntervalSeconds || cached == null) {
      // Recorded before the download, so a failed fetch still waits a full interval before the
      // next try.
      UserPrefs.setSettingsUpdateCheck(now);

      new AsyncTask<Void, Void, VersionConfig>() {

        @Override
        protected VersionConfig doInBackground(Void... args) {
          return fetchConfig(args);
        }

        @Override
        protected void onPostExecute(VersionConfig result) {
          deliverResult(result);
        }

        protected VersionConfig fetchConfig(Void... args) {
          // Starting from the cache means every failure path returns the cached config, which may
          // itself be null.
          VersionConfig config = cached;
          HttpURLConnection connection = null;
          try {
            final URL lurl = new URL(setupUrl);

            if (setupUrl.startsWith("https")) {
              HttpsURLConnection httpsConnection = (HttpsURLConnection) lurl.openConnection();

              connection = httpsConnection;
            } else {
              connection = (HttpURLConnection) lurl.openConnection();
            }
            // A server that accepts but never answers ends in a SocketTimeoutException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int rc = connection.getResponseCode();

            if (rc == 200) {
              InputStream inputStream = connection.getInputStream();
              BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
              StringBuffer buffer = new StringBuffer();

              String temp;

              try {
                while ((temp = reader.readLine()) != null) {
                  buffer.append(temp);
                }
              } finally {
                reader.close();
              }
              String content = buffer.toString();
              // The raw text is stored before parsing, so it is kept even when Gson then throws
              // and the cached config is delivered.
              UserPrefs.setSettingsContent(content);

              config = new Gson().fromJson(content, VersionConfig.class);
            }
            // A non-200 response leaves config untouched, so the cached config is delivered.
          } catch (SocketTimeoutException e) {
            // on timeout the cached settings are delivered
          } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
          } finally {
            if (connection != null) {
              connection.disconnect();
            }
            // Cleared on the background thread once the attempt ends, before the result is
            // delivered.
            checking = false;
          }
          return config;
        }

        protected void deliverResult(VersionConfig result) {
          super.onPostExecute(result);

          // onPostExecute runs on the main thread, so the callback is called there.
          VersionChecker.this.notifyCallback(result);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    } else {
      checking = false;
      notifyCallback(cached);
    }
  }

  private void notifyCallback(VersionConfig data) {
    Callback2 callback = null;
    synchronized (lock) {
      if (callbackRef != null && callbackRef.get() != null) {
        callback = callbackRef.get();
      }
    }

    if (callback != null) {
      // Null means nothing was cached and the fetch gave no config.
      if (data == null) {
        callback.onCancel();
      } else {
        callback.onDataLoaded(data);
      }
    }
  }
}
