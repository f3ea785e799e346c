/*
 * Static UI helpers: they tint drawables, resolve theme attributes to colours or resource ids,
 * show a blocking progress dialog, colour the status bar, and report whether a package is enabled.
 * Theme lookups fall back to fixed values when the context is null, and the status bar and
 * progress dialog helpers build on those lookups and on string resources.
 */
package hu.meldalio.futotars.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import hdopen.vivicitta.R;

public class UiHelper {


    public static Drawable tintDrawable(Drawable drawable, int color) {
        // wrap may return a different object, so callers must use the returned drawable for the
        // tint to show.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, colors);
        return drawable;
    }

    public static int resolveThemeColor(Context context, int attr) {
        if (context == null) {
            // With no context there is no theme, so the system dark gray is returned.
            return android.content.res.Resources.getSystem().getColor(android.R.color.darker_gray);
        }
        TypedValue typedValue = new TypedValue();
        // If the theme is null or the attribute does not resolve, typedValue keeps its defaults
        // and data is 0.
        if (context.getTheme() != null) {
            context.getTheme().resolveAttribute(attr, typedValue, true);
        }
        return typedValue.data;
    }

    public static int resolveThemeResourceId(Context context, int attr) {
        if (context == null) {
            // With no context, the app's own drawable is returned as a fallback.
            return R.drawable.futotars;
        }
        TypedValue typedValue = new TypedValue();
        if (context.getTheme() != null) {
            context.getTheme().resolveAttribute(attr, typedValue, true);
        }
        return typedValue.resourceId;
    }

    public static ColorStateList themeColorStateList(Context context, int attr) {
        return new ColorStateList(
                new int[][]{new int[0]},
                new int[]{resolveThemeColor(context, attr)});
    }

    public static ProgressDialog showProgressDialog(Context context, int titleId) {
        if (context == null) {
            // Returns null when there is no context; the dialog cannot be cancelled by the user,
            // so the caller must dismiss the returned dialog.
            return null;
        }
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(titleId);
        dialog.setMessage(context.getString(R.string.action_loading_wait));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void setStatusBarColor(Activity activity, int attr) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag must be cleared and the bar-background flag set for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(resolveThemeColor(activity, attr));
        }
    }

    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // If the package is not installed, this throws, installed stays false and the method
            // returns false; if the second lookup fails after this one, the method returns true.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            AppLogger.logInfo("info:", pi.toString(), ai.toString());
            return ai.enabled;
        } catch (Exception e) {
            AppLogger.logInfo(e);
        }
        return installed;
    }

}
