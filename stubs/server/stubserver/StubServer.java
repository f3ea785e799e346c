/*
 * Stand-in for the app's servers on this machine: one small HTTP server on a loopback port
 * (JDK com.sun.net.httpserver) that serves the app backend's API, the setup (version config) JSON,
 * the push server's API and the in-app SDK's server API, each from its own class in this folder.
 * It keeps what it receives in memory and answers from it, seeded from the data files beside it.
 * Tests start it in-process (StubServer.ensureStarted()); the README's start command starts it too.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StubServer {

  /** The port that the app's settings (string resources, SDK settings) point at. */
  public static final int PORT = 18080;
  public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

  private static StubServer running;

  private final HttpServer http;

  private StubServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    // each served API registers its contexts here
    new SdkApi(http);
    new BackendApi(http);
    PushApi.register(http);
    http.start();
  }

  /** Starts the server on {@link #PORT} once per JVM and returns it. */
  public static synchronized StubServer ensureStarted() {
    if (running == null) {
      try {
        running = new StubServer(PORT);
      } catch (IOException e) {
        throw new IllegalStateException("stub server can't listen on " + PORT, e);
      }
    }
    return running;
  }

  public static void main(String[] args) throws Exception {
    ensureStarted();
    System.out.println("stub server on " + BASE_URL);
    Thread.currentThread().join();
  }
}
