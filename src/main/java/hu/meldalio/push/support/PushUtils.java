/*
 * Shared helpers for the push library: logging, value conversion, HTTP requests, hashing and
 * random ids. Logging settings are static fields that init copies from PushConfig resources; until
 * init runs, logLevel is null, so logInfo and logError write nothing. sendRequest depends on
 * PushConfig's shared object being created and given credentials, encodes request bodies with
 * JsonConverter, and returns the status code and parsed body. Errors in these helpers are mostly
 * logged through logException rather than thrown.
 */
package hu.meldalio.push.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;

/**
 * This class contains utility methods
 */

public class PushUtils {

    /**
     * Default tag, used until init replaces it from resources.
     */
    private static String logTag = "PushGateway";
    private static String logLevel;
    private static boolean traceErrors;
    private static File logDir;
    private static String logOutput;

    public static void init(Context context) {
        logTag = PushConfig.getLogTag(context);
        logLevel = PushConfig.getLogLevel(context);
        traceErrors = PushConfig.isTraceErrorEnabled(context);
        logOutput = PushConfig.getLogOutput(context);
        // A non-empty output file name redirects logging from logcat to lines appended to that
        // file in the app's files directory.
        if (logOutput.length() > 0) {
            logDir = context.getFilesDir();
        } else {
            logDir = null;
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void logInfo(Object... args) {
        // Arguments are joined with no separator, and a null argument is written as the text
        // "null".
        if (logLevel != null && PushUtils.isOneOf(logLevel, "ALL", "INFO")) {
            StringBuilder msg = new StringBuilder();
            for (Object arg : args) {
                msg.append(arg == null ? "null" : arg.toString());
            }
            if (logDir == null) {
                Log.i(logTag, msg.toString());
            } else {
                // The timestamp is prepended with no space, so the message text follows the
                // milliseconds directly.
                msg.insert(0, new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US).format(new Date()));
                appendToFile(logOutput, msg.toString());
            }
        }
    }

    public static void logError(String msg) {
        if (logLevel != null && PushUtils.isOneOf(logLevel, "ALL", "ERROR")) {
            if (logDir == null) {
                Log.e(logTag, msg == null ? "null" : msg);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US);
                msg = dateFormat.format(new Date()) + (msg == null ? "null" : msg);
                appendToFile(logOutput, msg);
            }
        }
    }

    public static void logException(Throwable e) {
        // The stack trace is printed only when error tracing is enabled; the exception text always
        // goes to logError, which applies the level filter.
        if (traceErrors) {
            e.printStackTrace();
        }
        PushUtils.logError(e.toString());
    }

    /**
     * Save a log entry
     *
     * @param fileName the name of the file
     * @param message  the new entry
     */

    private static void appendToFile(String fileName, String message) {
        boolean fileExists;
        // A missing file is created first. Failures are printed rather than passed to logError,
        // which would call back into this method.
        File file = new File(logDir, fileName);
        fileExists = file.exists();
        if (!fileExists) {
            try {
                fileExists = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileExists) {
            // Opens in append mode with UTF-8, writes one entry per line, and the
            // try-with-resources block closes the writer.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"))) {
                out.append(message);
                out.newLine();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares with arg[i].equals(value) and stops at the first match, so a null value gives false
     * while a null entry in arg throws NullPointerException.
     */
    public static boolean isOneOf(Object value, Object... arg) {
        boolean found = false;
        for (int i = 0; i < arg.length && !found; i++) {
            if (arg[i].equals(value)) {
                found = true;
            }
        }
        return found;
    }

    public static boolean hasPermission(Context context, String permission) {
        return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Handle data read from server or db etc.
     *
     * @param ival  either Number or String representation of an Integer
     * @param iinit either null or a desired init value
     * @return either the converted integer, or the init value
     */

    public static Integer toInteger(Object ival, Integer iinit) {
        // A Number is truncated by intValue (3.9 gives 3), and any other value is parsed from its
        // text; unparsable text such as "3.9" is logged and the initial value returned.
        if (ival != null) {
            try {
                iinit = (ival instanceof Number)
                        ? ((Number) ival).intValue()
                        : Integer.parseInt(ival.toString());
            } catch (NumberFormatException e) {
                logException(e);
            }
        }
        return iinit;
    }

    public static Long toLong(Object lval, Long linit) {
        if (lval != null) {
            try {
                linit = (lval instanceof Number)
                        ? ((Number) lval).longValue()
                        : Long.parseLong(lval.toString());
            } catch (NumberFormatException e) {
                logException(e);
            }
        }
        return linit;
    }

    public static Boolean toBoolean(Object bval, Boolean binit) {
        if (bval != null) {
            try {
                // parseBoolean never throws and maps any text other than a case-insensitive "true"
                // to false, so the initial value is kept only for null input.
                binit = (bval instanceof Boolean)
                        ? (Boolean) bval
                        : Boolean.parseBoolean(bval.toString());
            } catch (NumberFormatException e) {
                logException(e);
            }
        }
        return binit;
    }

    /**
     * Send an http(s) request (via URLConnection)
     *
     * @param url URL to be parsed by URLConnection
     * @param req if null, a GET request is sent, otherwise a POST request with this data
     * @return a map with the response "code" and the parsed response "data"
     */

    public static Map<String, Object> sendRequest(String url, Object req) {

        // These defaults, code 500 and null data, are what the caller gets when the request fails
        // before a response code is read.
        Map<String, Object> hs = new ArrayMap<>(2);
        int resdcode = 500;
        Object resp = null;
        PushConfig config = PushConfig.peekInstance();
        // Basic credentials are the Base64 of serviceName + ":" + swapCase(apiKey). Calling this
        // before PushConfig.getInstance makes config null, and this line then throws
        // NullPointerException.
        String auth = "Basic " + Base64.encodeToString(
                (config.getServiceName() + ":" + swapCase(config.getApiKey())).getBytes(Charset.defaultCharset()),
                Base64.NO_WRAP);

        HttpURLConnection urlc = null;
        DataOutputStream out = null;
        BufferedReader bin = null;
        try {
            URL target = new URL(url);
            // Without a trust manager the default connection is used. With one, a TLS context
            // built from it supplies the socket factory, and the cast means this path needs an
            // https URL.
            if (config.getTrustManager() == null) {
                urlc = (HttpURLConnection) target.openConnection();
            } else {
                TrustManager[] trustAllCerts = new TrustManager[] { config.getTrustManager() };
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, null);
                urlc = (HttpsURLConnection) target.openConnection();
                ((HttpsURLConnection)urlc).setSSLSocketFactory(sc.getSocketFactory());
            }
            urlc.setUseCaches(false);
            urlc.setRequestProperty("Content-Type", "application/json");
            urlc.setRequestProperty("Authorization", auth);
            if (req == null) {
                PushUtils.logInfo("[NETWORK]GET request URL:", url);
                urlc.setRequestMethod("GET");
            } else {
                PushUtils.logInfo("[NETWORK]POST request URL:", url);
                urlc.setDoOutput(true);
                urlc.setRequestMethod("POST");
                // Maps and collections are sent as JSON text and anything else as its toString;
                // Content-Length is the UTF-8 byte count of that text.
                String params =  ((req instanceof Collection) || (req instanceof Map))
                        ? JsonConverter.toJsonString(req)
                        : req.toString();
                PushUtils.logInfo("[NETWORK]POST request DATA:", params);
                byte[] pack = params.getBytes("UTF-8");
                urlc.setRequestProperty("Content-Length", Integer.toString(pack.length));
                out = new DataOutputStream(urlc.getOutputStream());
                out.write(pack);
                out.flush();
            }
            // The status code is read before the body. For error statuses getInputStream throws
            // IOException, so the code is kept but data stays null.
            resdcode = urlc.getResponseCode();
            bin = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one string without
            // them.
            while ((line = bin.readLine()) != null) {
                text.append(line);
            }
            try {
                // parse returns null for text starting with neither bracket, so a body of "OK"
                // gives null data. Only malformed JSON such as "{bad" falls back to the raw text.
                resp = JsonConverter.parse(text.toString());
            } catch(JSONException je) {
                resp = text.toString();
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            logError("[NETWORK]Request failed");
            PushUtils.logException(e);
        } finally {
            // Streams are closed and the connection disconnected whether or not the request
            // succeeded.
            try {
                if (null != out) {
                    out.close();
                }
                if (null != bin) {
                    bin.close();
                }
            } catch (IOException e) {
                PushUtils.logException(e);
            }
            if (null != urlc) {
                urlc.disconnect();
            }
        }
        hs.put("code", resdcode);
        hs.put("data", resp);

        return hs;
    }

    public static String swapCase(String text) {
        Character character;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            character = text.charAt(i);
            // Only ASCII letters change case; for example "aB3" becomes "Ab3".
            if (character >= 'a' && character <= 'z') {
                result.append(Character.toUpperCase(character));
            } else if ((character >= 'A' && character <= 'Z')) {
                result.append(Character.toLowerCase(character));
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * A SHA-512 hexa string, generated from the objects parameter.
     * Null values are ignored
     *
     * @param objects The data to be mashed
     * @return A string
     */

    public static String sha512(Object... objects) {
        // Non-null arguments are joined with no separator, so ("ab", "c") and ("a", "bc") give the
        // same hash.
        String text = "";
        for (Object obj : objects) {
            if (obj != null) {
                text += obj.toString();
            }
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // Uses the platform default charset; the 64-byte digest becomes 128 hex characters.
            byte[] hash = digest.digest(text.getBytes(Charset.defaultCharset()));
            return toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            logException(e);
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte aByte : bytes) {
            // Two uppercase hex digits per byte; a negative byte is formatted unsigned, so -1
            // becomes "FF".
            hexString.append(String.format("%1$02X", aByte));
        }
        return hexString.toString();
    }

    public static int[] randomInts(int length) {
        // Seeded with the current time, so two calls in the same millisecond return identical
        // arrays.
        Random randomizer = new Random(System.currentTimeMillis());
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = randomizer.nextInt();
        }
        return result;
    }

    public static String generateRandomId() {
        // First 16 hex characters of a random UUID with its dashes removed; for this version 4
        // UUID, character 12 is always "4".
        return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
    }

    /**
     * Firebase push token, or null when it cannot be obtained
     */

    public static String getPushToken() {
        String token = null;
        try {
            // Any exception from Firebase is logged and null returned.
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            logException(e);
        }
        return token;
    }
}
