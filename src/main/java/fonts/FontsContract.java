/*
 * Static entry points for fetching downloadable fonts, plus the value types they pass around.
 * fetchFontFamily asks FontProvider for a FontFamilyResult, which holds a status code and FontInfo
 * entries. buildTypeface turns such entries into a Typeface in the normal style. requestFont wraps
 * the caller's FontRequestCallback and Handler in a FontResultReceiver and passes the request to
 * TypefaceLoader, which runs it either on the calling thread or asynchronously.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.util.Preconditions;

public abstract class FontsContract {

    /**
     * The style is fixed at Typeface.NORMAL; requestFont is the path that accepts a style
     * argument.
     */
    public static Typeface buildTypeface(Context context, CancellationSignal cancellationSignal,
                                         FontInfo[] fonts) {
        return androidx.core.graphics.TypefaceCompat.createFromFontInfo(context, cancellationSignal, fonts, Typeface.NORMAL);
    }

    public static FontFamilyResult fetchFontFamily(Context context,
                                                   CancellationSignal cancellationSignal, FontRequest request)
            throws PackageManager.NameNotFoundException {
        return FontProvider.query(context, request, cancellationSignal);
    }

    /**
     * In blocking mode this returns the fetched Typeface or null. In async mode it returns the
     * cached Typeface on a cache hit and null otherwise. In every case the result is also sent
     * through the callback wrapper.
     */
    public static Typeface requestFont(Context context,
                                       FontRequest request, int style, boolean isBlocking, int timeout,
                                       final Handler handler,
                                       final FontRequestCallback callback) {
        FontResultReceiver callbackWrapper = new FontResultReceiver(callback, handler);
        // The blocking path passes timeout on, where -1 means fetching on the calling thread with
        // no limit. The async path ignores timeout and passes a null executor, so TypefaceLoader
        // falls back to its shared pool.
        if (isBlocking) {
            return TypefaceLoader.requestTypefaceBlocking(context, request, callbackWrapper, style,
                    timeout);
        } else {
            return TypefaceLoader.requestTypefaceAsync(context, request, style, null,
                    callbackWrapper);
        }
    }

    /**
     * Status code 0 means the provider answered; TypefaceLoader maps 1 to -2 and any other nonzero
     * status to -3.
     */
    public static class FontFamilyResult {
        private final FontInfo[] fonts;
        private final int statusCode;

        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        static FontFamilyResult create(int statusCode,
                                       FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public FontInfo[] getFonts() {
            return fonts;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * One font file returned by the provider: ttcIndex selects a face inside a collection file,
     * and TypefaceLoader treats any nonzero resultCode as a failure for the whole family.
     */
    public static class FontInfo {
        private final Uri uri;

        private final int ttcIndex;

        private final int weight;

        private final boolean italic;

        private final int resultCode;

        public FontInfo(Uri uri, int ttcIndex,
                        int weight, boolean italic, int resultCode) {
            // A null uri fails here at construction instead of reaching typeface creation later.
            this.uri = Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        static FontInfo create(Uri uri, int ttcIndex,
                               int weight, boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public Uri getUri() {
            return uri;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }

    public abstract static class FontRequestCallback {
        public abstract void onTypefaceRetrieved(Typeface typeface);

        public abstract void onTypefaceRequestFailed(int reason);
    }
}
