package android.tangerine.link.tangerine.helper;

import java.util.Locale;

import okhttp3.HttpUrl;

public class StringHelper {

    /**
     * The scheme, host and port of a URL, as a base URL ending in "/".
     */
    public static String getHostName(String url) {
        return HttpUrl.get(url).resolve("/").toString();
    }

    /**
     * A byte count for people to read: B below 1 KB, then KB, then MB.
     */
    public static String getDataSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fKB", size / 1024f);
        }
        return String.format(Locale.getDefault(), "%.2fMB", size / 1024f / 1024f);
    }

    /**
     * "current/total", each as getDataSize gives it.
     */
    public static String getDataStr(long current, long total) {
        return getDataSize(current) + "/" + getDataSize(total);
    }
}
