/*
 * Each of the four entry points sets the action and the target on the caller's intent, changing
 * that intent in place. It then passes the intent to share, which wraps it in a chooser and runs
 * the action only if the chooser started. Email and SMS use SENDTO with an empty mailto or smsto
 * URI. The two network shares use SEND with a MIME type and pin the app's package only when that
 * app is installed.
 */
package com.fendavan.sdk.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fendavan.sdk.share.RokoShareAction;

/**
 * Shares a prefilled intent through a chooser, then runs the share action (which logs the share).
 */
public final class RokoIntentUtil {

    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private RokoIntentUtil() {
    }

    public static void shareViaEmail(Context context, String title, Intent intent, RokoShareAction action) {
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        share(context, title, intent, action);
    }

    public static void shareViaSms(Context context, String title, Intent intent, RokoShareAction action) {
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"));
        share(context, title, intent, action);
    }

    public static void shareViaFaceBook(Context context, String title, Intent intent, String mimeType, RokoShareAction action) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mimeType);
        setPackageIfInstalled(context, intent, FACEBOOK_PACKAGE);
        share(context, title, intent, action);
    }

    public static void shareViaTwitter(Context context, String title, Intent intent, RokoShareAction action) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        setPackageIfInstalled(context, intent, TWITTER_PACKAGE);
        share(context, title, intent, action);
    }

    private static void setPackageIfInstalled(Context context, Intent intent, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the intent then stays unpinned.
            context.getPackageManager().getPackageInfo(packageName, 0);
            intent.setPackage(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: any app that takes the share may answer
        }
    }

    private static void share(Context context, String title, Intent intent, RokoShareAction action) {
        // The chooser resolves the wrapped intent, so a pinned package limits the list to that one
        // app.
        Intent chooser = Intent.createChooser(intent, title);
        // Short-circuit order: the action runs only after a successful start, so a share that no
        // app could handle does not run it. A null action is skipped.
        if (ActivityUtils.safeStartActivity(context, chooser) && action != null) {
            action.doAction();
        }
    }
}
