/*
 * Resolves FontRequests into Typefaces, backed by an in-memory cache keyed by request identifier
 * and style. fetchTypeface is the shared worker: it looks in the cache, queries the provider,
 * checks the result codes, creates the typeface and stores it. requestTypefaceAsync runs that
 * worker on an executor and merges concurrent requests for the same key, so only one fetch runs
 * per key. requestTypefaceBlocking runs it on the caller's thread, or waits on the executor with a
 * timeout. Outcomes travel as TypefaceResult objects through a FontResultReceiver, and
 * pendingRequests is only touched while holding lock.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

abstract class TypefaceLoader {
    /**
     * Holds at most 16 typefaces, because the default LruCache size counts each entry as one.
     */
    static final LruCache<String, Typeface>
            typefaceCache = new LruCache<>(16);
    /**
     * Shared pool used by requestTypefaceBlocking and by requestTypefaceAsync whenever it is given
     * a null executor.
     */
    private static final ExecutorService executor =
            TypefaceExecutors.newExecutor("fonts-androidx", 10,
                    10000);
    static final Object lock = new Object();
    /**
     * Maps a cache key to the callbacks waiting on its in-flight fetch. A key is added when its
     * fetch is submitted and removed when the reply runs.
     */
    static final SimpleArrayMap<String,
            ArrayList<Consumer<TypefaceResult>>>
            pendingRequests = new SimpleArrayMap<>();

    /**
     * Example: identifier X with style 2 gives key X-2, so the same request in another style is
     * fetched and cached separately.
     */
    private static String cacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    // Combines the family status and the per-font result codes into a single result code
    private static int resultCode(FontsContract.FontFamilyResult result) {
        // Family status 1 gives -2 and any other nonzero status gives -3. Status 0 with no fonts
        // gives 1. Otherwise the first font with a nonzero code decides, with negative codes
        // collapsed to -3. Example: status 0 with font codes [0, 2] returns 2.
        if (result.getStatusCode() != 0) {
            if (result.getStatusCode() != 1) {
                return -3;
            }
            return -2;
        }
        final FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            return 1;
        }
        for (FontsContract.FontInfo font : fonts) {
            int code = font.getResultCode();
            if (code != 0) {
                return code < 0 ? -3 : code;
            }
        }
        return 0;
    }

    /**
     * Only successful typefaces are cached, so a failed key is queried again on its next request.
     * The query passes no CancellationSignal.
     */
    static TypefaceResult fetchTypeface(String cacheKey, Context context, FontRequest request, int style) {
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            return new TypefaceResult(typeface);
        }
        FontsContract.FontFamilyResult result;
        try {
            result = FontProvider.query(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package is reported as result code -1.
            return new TypefaceResult(-1);
        }
        int code = resultCode(result);
        if (code != 0) {
            return new TypefaceResult(code);
        }
        Typeface fontFromFontFamily = androidx.core.graphics.TypefaceCompat.createFromFontInfo(context, null, result.getFonts(), style);
        // A null typeface from creation is reported as -3 and is not cached.
        if (fontFromFontFamily != null) {
            typefaceCache.put(cacheKey, fontFromFontFamily);
            return new TypefaceResult(fontFromFontFamily);
        } else {
            return new TypefaceResult(-3);
        }
    }

    /**
     * On a cache hit the typeface is sent to callback on the calling thread and returned.
     * Otherwise this returns null and the result arrives later through callback.
     */
    static Typeface requestTypefaceAsync(final Context context, final FontRequest request, final int style, Executor executor, final FontResultReceiver callback) {

        final String key = cacheKey(request, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            callback.send(new TypefaceResult(typeface));
            return typeface;
        }
        Consumer<TypefaceResult> consumer = new Consumer<TypefaceResult>() {
            @Override
            public void accept(TypefaceResult result) {
                // Substitutes -3 for a null fetch result, so the receiver always gets a result
                // object.
                if (result == null) {
                    result = new TypefaceResult(-3);
                }
                callback.send(result);
            }
        };
        // The check and the insert share one lock, so two callers for the same key cannot both
        // start a fetch. A later caller just joins the waiting list and returns null.
        synchronized (lock) {
            ArrayList<Consumer<TypefaceResult>> callbacks = pendingRequests.get(key);
            if (callbacks != null) {
                callbacks.add(consumer);
                return null;
            }
            callbacks = new ArrayList<>();
            callbacks.add(consumer);
            pendingRequests.put(key, callbacks);
        }
        Callable<TypefaceResult> fetcher = new Callable<TypefaceResult>() {
            @Override
            public TypefaceResult call() {
                try {
                    return fetchTypeface(key, context, request, style);
                } catch (Throwable t) {
                    // Any throwable from the fetch becomes -3, so every waiting callback still
                    // gets a reply.
                    return new TypefaceResult(-3);
                }
            }
        };
        Consumer<TypefaceResult> reply = new Consumer<TypefaceResult>() {
            @Override
            public void accept(TypefaceResult typefaceResult) {
                ArrayList<Consumer<TypefaceResult>> replies;
                // The list is removed under the lock but its callbacks run outside it. A callback
                // that starts a new request for the same key therefore begins a fresh fetch
                // instead of joining a list that has already been drained.
                synchronized (lock) {
                    replies = pendingRequests.get(key);
                    if (replies == null) {
                        return;
                    }
                    pendingRequests.remove(key);
                }
                for (int i = 0; i < replies.size(); i++) {
                    replies.get(i).accept(typefaceResult);
                }
            }
        };
        TypefaceExecutors.executeAsync(executor == null ? TypefaceLoader.executor : executor, fetcher, reply);
        return null;
    }

    static Typeface requestTypefaceBlocking(final Context context, final FontRequest request, FontResultReceiver callback, final int style, int timeout) {

        final String key = cacheKey(request, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            callback.send(new TypefaceResult(typeface));
            return typeface;
        }
        // A timeout of -1 means no limit: the fetch runs synchronously on this thread without the
        // executor.
        if (timeout == -1) {
            TypefaceResult typefaceWrapper = fetchTypeface(key, context, request, style);
            callback.send(typefaceWrapper);
            return typefaceWrapper.typeface;
        }
        Callable<TypefaceResult> fetcher = new Callable<TypefaceResult>() {
            @Override
            public TypefaceResult call() {
                return fetchTypeface(key, context, request, style);
            }
        };
        try {
            // Waits on the shared executor for up to timeout. An interrupt while waiting is
            // reported as -3 and returns null.
            TypefaceResult typefaceResponse = TypefaceExecutors
                    .executeBlocking(executor, fetcher, timeout);
            callback.send(typefaceResponse);
            return typefaceResponse.typeface;
        } catch (InterruptedException e) {
            callback.send(new TypefaceResult(-3));
            return null;
        }
    }

    /**
     * A success result carries a typeface with code 0; a code-only result carries that code and a
     * null typeface.
     */
    static final class TypefaceResult {
        final int resultCode;
        final Typeface typeface;

        TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        boolean isSuccess() {
            return this.resultCode == 0;
        }

        TypefaceResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }

    }
}
