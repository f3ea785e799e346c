/*
 * Routes diagnostic text either to logcat or to a timestamped file in the app's private files
 * directory, and also carries small static helpers for permission checks, alignment padding,
 * service lookup and receiver registration. logInfo and logError both pass through the logLevel
 * gate, join their text, and then check logDir: when it is null they call Log, otherwise they
 * prepend a timestamp and go through appendToFile. File output is switched on only when
 * logFileName is non-empty at the moment initLogDir runs. All state is static and shared by every
 * caller.
 */
package hu.meldalio.futotars.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLogger {
    /**
     * Gate read by logInfo and logError through containsValue: "ALL" lets both through, "INFO" or
     * "ERROR" lets only that one through, and null or any other value silences both.
     */
    private static String logLevel = "ALL";
    private static boolean debugEnabled = true;
    private static String logTag = "FUTOLOG";
    /**
     * Must hold a non-empty name before initLogDir is called for file logging to start; while it
     * is empty, output stays in logcat.
     */
    public static String logFileName = "";
    private static File logDir;

    public static void initLogDir(Context context){
        // logFileName is read only here, so setting it after this call changes nothing until
        // initLogDir runs again.
        logDir = logFileName.length() > 0 ? context.getFilesDir() : null;
    }

    public static void logInfo(Object... messages){
        if (logLevel != null && containsValue(logLevel, "ALL", "INFO")){
            StringBuilder line = new StringBuilder();
            for (Object message : messages) {
                // Pieces are joined with no separator, so logInfo("x=", 5) yields "x=5", and null
                // pieces print as "null".
                line.append(message == null ? "null" : message.toString());
            }
            if (logDir == null) {
                Log.i(logTag, line.toString());
            } else {
                // The timestamp is joined directly to the text with no space between them; only
                // file output gets a timestamp, because logcat adds its own.
                line.insert(0, new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US).format(new Date()));
                appendToFile(logFileName, line.toString());
            }
        }
    }

    public static void logError(String message){
        if (logLevel != null && AppLogger.containsValue(logLevel, "ALL", "ERROR")){
            if (logDir == null){
                Log.e(logTag, message == null ? "null" : message);
            } else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US);
                String line =  sdf.format(new Date()) + (message == null ? "null" : message);
                appendToFile(logFileName, line);
            }
        }
    }

    public static void logException(Throwable e){
        if (debugEnabled) {
            // The stack trace goes to stderr only in debug mode, but the exception text always
            // goes through logError, so it is still subject to the ERROR level gate.
            e.printStackTrace();
        }
        logError(e.toString());
    }

    private static void appendToFile(String filename, String line) {
        File file  = new File(logDir, filename);
        // The file is created on first use; if creation returns false or throws, the line is
        // dropped and only a stack trace is printed.
        boolean canWrite = file.exists();
        if (!canWrite) {
            try {
                canWrite = file.createNewFile();
            } catch (IOException e) { e.printStackTrace(); }
        }
        if (canWrite) {
            // The file is opened in append mode as UTF-8 and closed on every call, so each call
            // writes exactly one line.
            try (BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8") )) {
                buf.append(line);
                buf.newLine();

            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public static boolean containsValue(Object value, Object... values){
        boolean ret = false;
        // Stops at the first element equal to value; an empty values list returns false.
        for (int idx=0; (idx < values.length && !ret); ++idx){
            if (values[idx].equals(value)) ret  = true;
        }
        return ret;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static long alignPadding(long pos, long alignTo) {
        // For example, pos 10 with alignTo 8 gives 8 - 2 = 6; an already aligned pos such as 16
        // gives 8, a full alignTo rather than 0.
        return alignTo - pos % alignTo;
    }

    public static boolean isServiceRunning(Context context, String clazzName) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, and the match is on the full class
            // name; any exception is logged at info level and the method returns false.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(clazzName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logInfo(e);
        }
        return false;
    }

    /**
     * Registers a receiver for the app's own broadcasts; from Android 13 it is not exported, so
     * other apps cannot send to it.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists only from API 33, so older
        // versions fall back to the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
