/*
 * Holds one process-wide Android Context behind a lazily created singleton. `init` must run before
 * `getInstance`, which throws `IllegalStateException` otherwise. Later `init` calls are ignored,
 * so the first context passed stays for the life of the process.
 */
package hu.meldalio.futotars;

import android.content.Context;

public class AppContext {

    private static AppContext instance = null;
    private final Context context;
    private boolean enabled;

    private AppContext(Context context)
    {
        this.enabled = true;
        this.context = context;
    }

    public static void init(Context context)
    {
        if (instance == null)
        {
            instance = new AppContext(context);
        }
    }

    public static AppContext getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("Android context was not initialized.");

        return instance;
    }

    public Context getContext()
    {
        return this.context;
    }
}
