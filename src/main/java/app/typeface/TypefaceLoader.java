package app.typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

/**
 * A static utility class to create and cache Typeface objects.
 */
@SuppressLint("NewApi")
public class TypefaceLoader {
    /**
     * Chosen once per process by the static initializer and shared by all calls.
     */
    private static TypefaceImpl impl;
    private static final n.e_2<String, Typeface> cache;

    static {
        // Levels are checked from highest down. On N, Api24Impl is also required to report
        // support, otherwise Api21Impl is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            impl = new Api29Impl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            impl = new Api28Impl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            impl = new Api26Impl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Api24Impl.isSupported()) {
            impl = new Api24Impl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            impl = new Api21Impl();
        } else {
            impl = new TypefaceImpl();
        }
        cache = new n.e_2<>(16);
    }

    /**
     * Returns a sub style of the given typeface.
     *
     * @param context           A context instance.
     * @param family            An existing Typeface object.
     * @param style             The desired sub-style.
     */
    public static Typeface createTypeface(Context context, Typeface family, int style) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // Below 21, a match found through the impl's font info is tried first. A null result falls
        // back to Typeface.create.
        if (Build.VERSION.SDK_INT < 21) {
            // Pre-v21, try the version specific implementation first.
            Typeface result = createFromPlatform(context, family, style);
            if (result != null) return result;
        }
        return Typeface.create(family, style);
    }

    /**
     * Creates Typeface from a font info array.
     *
     * @param context   A {@link Context} instance.
     * @param cancellationSignal upon cancelled, stops loading the fonts.
     * @param fonts     An array of font infos.
     * @param style     An integer indicating the style of the font to load.
     * @return A {@link Typeface} object.
     */
    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, x.f_2.b_2[] fonts, int style) {
        return impl.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    /**
     * Create a typeface object given a font request and caches it.
     *
     * @param context A context.
     * @param request A font info.
     * @param resources A resources instance.
     * @param id The resource identifier used for the cache key.
     * @param style A font style.
     * @param fontCallback A callback or null.
     * @param handler A handler or null.
     * @param isBlockingFetch Whether the request to a downloadable font uses the request's own
     *                        fetch strategy and timeout.
     * @return A Typeface or null if not available.
     */
    public static Typeface createFromRequest(Context context,
                                             r.c_2.a_2 request,
                                             Resources resources, int id, int style,
                                             r.f_2.c_2 fontCallback,
                                             Handler handler, boolean isBlockingFetch) {
        Typeface typeface;
        // For provider requests the system family is tried first. On a hit the callback gets it
        // and it is returned uncached.
        if (request instanceof r.c_2.d_2) {
            r.c_2.d_2 providerRequest = (r.c_2.d_2) request;
            // Check if the system typeface exists.
            String systemFontFamilyName = providerRequest.c();
            Typeface systemTypeface = createSystemTypeface(systemFontFamilyName);

            if (systemTypeface != null) {
                if(fontCallback != null)
                    fontCallback.b(systemTypeface, handler);
                return systemTypeface;
            }

            // Create a new font from font provider.
            boolean isBlocking = isBlockingFetch ? providerRequest.a() == 0
                    : (fontCallback == null);
            // The request's own timeout applies only to a blocking fetch. Otherwise -1 is passed.
            int timeout = isBlockingFetch ? providerRequest.d()
                    : -1;
            Handler newHandler = r.f_2.c_2.c(handler);
            FontCallbackAdapter callbackAdapter = new FontCallbackAdapter(fontCallback);
            typeface = x.f_2.a(context, providerRequest.b(), style,
                    isBlocking, timeout, newHandler, callbackAdapter);
        } else {
            typeface = impl.createFromResourceInfo(context, (r.c_2.b_2) request, resources, style);
            // Failure goes to the callback's failure method instead of the success one.
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.b(typeface, handler);
                } else {
                    fontCallback.a(-3, handler);
                }
            }
        }

        // Only non-null results are cached, keyed by package name, id and style.
        if (typeface != null) {
            cache.d(cacheKey(resources, id, style), typeface);
        }
        return typeface;
    }

    /**
     * Create a Typeface from a given font file path name and caches it.
     *
     * @param context A context.
     * @param resources A resources instance.
     * @param id The resource identifier of the font resource.
     * @param path A font file path.
     * @param style A font style.
     * @return A Typeface or null if not available.
     */
    public static Typeface createFromResource(Context context, Resources resources,
                                              int id, String path, int style) {

        Typeface typeface = impl.createFromFile(context, resources, id, path, style);
        if (typeface != null) {
            String key = cacheKey(resources, id, style);
            cache.d(key, typeface);
        }
        return typeface;
    }

    private static String cacheKey(Resources resources, int id, int style) {
        // For example, package "app", id 2131230720 and style 1 give "app-2131230720-1". An
        // unknown id makes getResourcePackageName throw Resources.NotFoundException.
        return resources.getResourcePackageName(id) + '-' + id + '-' + style;
    }

    public static Typeface getCached(Resources resources, int id, int style) {
        return cache.c(cacheKey(resources, id, style));
    }

    /**
     * Creates a typeface of the given style from the font info found for the base typeface.
     */
    private static Typeface createFromPlatform(Context context, Typeface base, int style) {
        r.c_2.b_2 info = impl.findFontInfo(base);
        if (info == null) {
            return null;
        }
        return impl.createFromResourceInfo(context, info, context.getResources(), style);
    }

    private static Typeface createSystemTypeface(String systemFontFamilyName) {
        // Null or empty names return null without touching Typeface.
        if (systemFontFamilyName == null || systemFontFamilyName.isEmpty()) return null;

        // Check the system font.
        Typeface typeface = Typeface.create(systemFontFamilyName, Typeface.NORMAL);
        // A result equal to the default typeface counts as not found.
        Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        // Typeface.create falls back to the default for unknown names, so equality with the
        // default means not found. A family that really is the default also reads as not found.
        if (typeface != null && !typeface.equals(defaultTypeface)) {
            return typeface;
        }
        return null;
    }

    /**
     * Forwards a to d and b to e. Calls are dropped when no callback was given, since
     * createFromRequest accepts a null callback.
     */
    public static class FontCallbackAdapter extends x.f_2.c_2 {
        private r.f_2.c_2 callback;

        public FontCallbackAdapter(r.f_2.c_2 callback) {
            this.callback = callback;
        }

        @Override
        public void a(int result) {
            if (callback != null) this.callback.d(result);
        }

        @Override
        public void b(Typeface typeface) {
            if (callback != null) this.callback.e(typeface);
        }
    }
}
