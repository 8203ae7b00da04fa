/*
 * Provides static helpers for the game: zlib compression of byte arrays, Gson conversion between
 * objects and JSON bytes in GameState.charset, local date strings, Wi-Fi and connectivity checks,
 * and Firebase reporting. The byte helpers chain: toJsonBytes then compress packs an object, and
 * decompress then fromJsonBytes restores it. Exceptions in those four are passed to logException
 * and turn into a null result, so callers must check for null.
 */
package app.ixteria.com.android.gms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Enums;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public abstract class AnalyticsUtils {

    /**
     * Firebase instance used by logEvent; while it is null, events are dropped without any report.
     */
    public static FirebaseAnalytics analytics;

    /**
     * finish() is called before the loop so deflate drains the whole stream through the 1024-byte
     * buffer, e.g. 2500 compressed bytes come out in chunks of 1024, 1024 and 452; end() then
     * frees the native zlib state.
     */
    public static byte[] compress(byte[] data) {
        byte[] output = null;
        try {
            Deflater deflater = new Deflater();
            deflater.setInput(data);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

            deflater.finish();
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            deflater.end();
            outputStream.close();
            output = outputStream.toByteArray();
        } catch (Exception e) {
            logException("compress", e);
        }
        return output;
    }

    public static byte[] toJsonBytes(Object object) {
        try {
            return new Gson().toJson(object).getBytes(GameState.charset);
        } catch (Exception e) {
            logException("castObject", e);
        }
        return null;
    }

    /**
     * Mirror of compress: inflates chunk by chunk until the zlib stream reports its end.
     */
    public static byte[] decompress(byte[] data) {
        byte[] output = null;
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(data);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Input cut short would otherwise keep the loop waiting for more input forever.
                if (count == 0 && inflater.needsInput() && !inflater.finished())
                    throw new DataFormatException("Truncated data");
                outputStream.write(buffer, 0, count);
            }
            inflater.end();
            outputStream.close();
            output = outputStream.toByteArray();
        } catch (Exception e) {
            logException("decompress", e);
        }
        return output;
    }

    /**
     * An empty array yields a fresh instance from the no-argument constructor instead of a Gson
     * parse; otherwise the bytes are decoded with GameState.charset and parsed as JSON. The caller
     * casts the Object result to cls.
     */
    public static Object fromJsonBytes(byte[] data, Class<?> cls) {
        if(data.length == 0) {
            try {
                return cls.newInstance();
            } catch (Exception e) {
                logException("castObject", e);
            }
        } else {
            try {
                return new Gson().fromJson(new String(data, GameState.charset), cls);
            } catch (Exception e) {
                logException("castObject", e);
            }
        }
        return null;
    }

    /**
     * Formats the current time in the device's default time zone as yyyy-MM-dd, or with HH:mm:ss
     * appended when dateOnly is false; Locale.ENGLISH keeps the digits ASCII whatever the device
     * language.
     */
    public static String getDateString(boolean dateOnly) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        String dateFormat = dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        return sdf.format(calendar.getTime());
    }

    /**
     * Maps the current Wi-Fi RSSI onto a 0 to 99 scale via calculateSignalLevel with 100 levels;
     * no connection info gives 0.
     */
    static int getWifiSignalLevel(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) return 0;
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    }

    /**
     * True only when there is an active network that reports itself both connected and available.
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager service = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = service.getActiveNetworkInfo();
        if (info == null) return false;
        if (!info.isConnected()) return false;
        if (!info.isAvailable()) return false;
        return true;
    }

    /**
     * Every event carries the category as CONTENT_TYPE and the username as ITEM_ID; the category
     * then picks which extra keys are read and which Firebase event is logged. All values are cast
     * to String, so callers must put strings in the map, numbers included. A category outside the
     * four cases builds the bundle but logs nothing.
     */
    public static void logEvent(HashMap params) {
        if (analytics == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, (String) params.get("category"));
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (String) params.get("username"));
        String category = (String) params.get("category");
        String itemName;
        switch (category) {
            case "Achievement":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) params.get("name"));
                bundle.putString(FirebaseAnalytics.Param.SCORE, (String) params.get("score"));
                analytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
                break;
            case "MenuAccess":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) params.get("screenName"));
                itemName = (String) params.get("screenName");
                if (itemName.equals(Enums.ScreenName.Leaderboard.toString()))
                    bundle.putString(FirebaseAnalytics.Param.VALUE, (String) params.get("playerStats"));
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                break;
            case "GamePlay":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) params.get("gameMode"));
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, (String) params.get("playerCount"));
                itemName = (String) params.get("gameMode");
                if (itemName.equals(Enums.Mode.GmsMultiPlayer.toString()))
                    bundle.putString(FirebaseAnalytics.Param.START_DATE, getDateString(false));
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                break;
            case "Options":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (String) params.get("preferences"));
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                break;
        }
    }

    /**
     * Shared failure path for the helpers in this class: records the exception with Crashlytics
     * and prints its stack trace.
     */
    public static void logException(String name, Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        e.printStackTrace();
    }
}
