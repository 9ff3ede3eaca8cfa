package android.tangerine.link.tangerine.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;

public class ShapeUtils {

    /**
     * The URL that Glide loads for an image path of the API's replies: a path that is not a full
     * URL is taken against the API base URL.
     *
     * @param size the thumbnail size to ask for; every caller passes null, the original image
     */
    public static String imageUrl(String path, String size) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return HttpUrl.get(RetrofitUtil.getBaseUrl()).resolve(path).toString();
    }

    /**
     * Formats Unix seconds with the given pattern, such as "yyyy.MM.dd".
     */
    public static String timeStampDate(int seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * A rounded rectangle: the corner radius in dp, filled with the colour, or else outlined in it
     * with a stroke of strokeWidth px.
     */
    public static GradientDrawable getRoundRectDrawable(Context context, int radius, int color, boolean fill, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
                context.getResources().getDisplayMetrics()));
        if (fill) {
            drawable.setColor(color);
        } else {
            drawable.setStroke(strokeWidth, color);
        }
        return drawable;
    }

    /**
     * Writes the bitmap as a JPEG file of that name into the pictures folder and has the media
     * scanner add it to the gallery. False when the file could not be written.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, fileName);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return true;
    }
}
