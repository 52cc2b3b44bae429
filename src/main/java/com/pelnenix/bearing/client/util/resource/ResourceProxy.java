/*
 * Serves Android resources for the client while substituting theme images and colors where the
 * current theme provides them. Drawable lookups resolve a resource id to its entry name and check
 * the theme JSON for an image under that name. A custom image is wrapped together with the bundled
 * default for the current density, and the bitmap handler loads it. Colors come from app settings
 * or from the event theme's color table, with the superclass as fallback. Resolved loadables and
 * colors are kept in the theme context's caches, which are emptied when a local broadcast reports
 * an event or theme change, or on close. Every other Resources call goes to the real Resources
 * when setRealResources has supplied one that is still reachable, and otherwise to the superclass.
 */
package com.pelnenix.bearing.client.util.resource;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.StringUtility;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ResourceProxy class grabs assets and replaces them if they're themeable or defaults to the client's Android resources.
 */
public class ResourceProxy extends ResourceProxyBase implements IThemedResources, Closeable {

    /**
     * Held weakly so the proxy does not keep the real Resources alive. Every forwarding method
     * below dereferences resourcesRef without a null check, so this must be called before any of
     * them, including getResourceEntryName, which the theme lookups use.
     */
    public void setRealResources(final Resources mCurrentResources) {
        this.resourcesRef = new WeakReference<>(mCurrentResources);
    }

    /**
     * Weak so the proxy does not pin the context; getContext returns null both before setContext
     * and after the context is collected.
     */
    private WeakReference<Context> contextRef;

    protected void setContext(final Context context) {
        contextRef = new WeakReference<>(context);
    }

    protected Context getContext() {
        return contextRef == null? null : contextRef.get();
    }

    private BitmapHandlerFactory bitmapHandlerFactory;

    /* package */ ILoadableHandler getBitmapHandler() {
        // The factory is built once, from whatever getContext returns on the first call, and is
        // reused after that.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getContext());
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    private static final String TAG = ResourceProxy.class.getSimpleName();
    /**
     * Holds the drawable cache, the color cache and the proxy resource cache that the lookups
     * below read and fill; it can be the instance handed out by the application rather than a
     * private one.
     */
    private final ThemeContext themeContext;
    /**
     * APP selects colors from app settings; every other type reads colors from the event theme
     * JSON.
     */
    private final DBContext.DBContextType dbContextType;

    public ResourceProxy(
            final AssetManager assets,
            final DisplayMetrics metrics,
            final Configuration config,
            @NonNull final Context context,
            final DBContext.DBContextType dbContextType
    ) {
        super(assets, metrics, config);

        setContext(context);
        
        // Registration uses the application context from ApplicationDelegate, not the context
        // passed in, and happens before themeContext is assigned.
        registerReceiver();

        this.dbContextType = dbContextType;
        // Reuses the application's event theme context when one exists, so its caches are shared
        // with other users of that context.
        final EventThemeContext eventThemeContext = ApplicationDelegate.getEventThemeContext(context);
        if(eventThemeContext == null) {
            CCLogger.warn(TAG, "ResourceProxy: ", "failed to generate event theme context from application.  building a new one.");
            // Fallback when the application has none: an EventThemeContext for EVENT, a plain
            // ThemeContext for any other type.
            themeContext = dbContextType == DBContext.DBContextType.EVENT? new EventThemeContext() : new ThemeContext();
        } else {
            themeContext = eventThemeContext;
        }
    }

    /**
     * Listens for event and theme changes and clears the theme cache.
     */
    private BroadcastReceiver receiver;

    /**
     * Any broadcast carrying either action empties the theme caches, so the next lookup re-reads
     * the theme.
     */
    private void registerReceiver()
    {
        // The receiver is created once and reused, so unregisterReceiver removes the same instance
        // that was registered.
        if(receiver == null) {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(final Context context, final Intent intent)
                {
                    clearCache();
                }
            };
        }
        final IntentFilter intentFilter = new IntentFilter("com.pelnenix.eventDidChange");
        intentFilter.addAction("com.pelnenix.themeUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Must pair with the registration in the constructor; close() calls it last.
     */
    private void unregisterReceiver()
    {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    /**
     * Called by the receiver and by close(); afterwards getLoadable and getColor rebuild their
     * results from the theme.
     */
    public void clearCache() {
        themeContext.clear();
    }

    /**
     * Returns the associated drawable from R.drawable or themed assets.
     */

    @Override
    public Drawable getDrawable(final int id, final View view) {
        // getLoadable returns null for id 0 or when neither a themed nor a bundled image exists,
        // and the overload then returns null.
        return getDrawable(getLoadable(id), view);
    }

    @Override
    public Drawable getDrawable(final ILoadable loadable, final View view) {
        // Returns null rather than throwing in each failure case: no loadable, no context, or no
        // bitmap handler.
        if(loadable == null) {
            return null;
        }
        if(getContext() == null) {
            CCLogger.error(TAG, "getDrawable", "Resource proxy doesn't have valid context", new Exception("Context is invalid when attempting to retrieve drawable"));
            return null;
        }

        final ILoadableHandler bitmapHandler = getBitmapHandler();
        if(bitmapHandler == null) {
            CCLogger.error(TAG, "getDrawable", "Fetching the bitmap handler failed for an unknown reason", new Exception("Context is invalid when attempting to retrieve drawable"));
            return null;
        }

        // Only loadables the handler says need no fetch are cached here. cacheLoadable further
        // refuses id 0 and loadables that neither exist nor are bundled.
        if(!bitmapHandler.needsFetching(loadable)) {
            if(loadable instanceof ThemedLoadable) {
                cacheLoadable((ThemedLoadable) loadable);
            }
        }

        // With a view the handler gets the view and a null third argument; without one the
        // two-argument load is used.
        return view != null? bitmapHandler.load(loadable, view, null) : bitmapHandler.load(loadable, null);
    }

    /**
     * Caches each ready ThemedLoadable the same way as the single-loadable overload, then loads
     * every loadable together as one ArrayLoadable shaped by the processor.
     */
    @Override
    public Drawable getDrawable(final ILoadable[] pendingLoadables, final View view, final IDrawableProcessor drawableProcessor) {
        for(ILoadable pending : pendingLoadables) {
            if(!getBitmapHandler().needsFetching(pending)) {
                if(pending instanceof ThemedLoadable) {
                    cacheLoadable((ThemedLoadable) pending);
                }
            }
        }
        return getBitmapHandler().load(new ArrayLoadable(drawableProcessor, pendingLoadables), drawableProcessor);
    }

    /**
     * Looks up theme.images.<value> in the proxy resource cache. It returns null when the cache is
     * absent or any level is missing, because getJSONObject throws JSONException and the exception
     * is swallowed.
     */
    protected JSONObject getDrawableAssetJSON(final String value) {
        JSONObject retEntity = null;

        try {
            if(themeContext.getProxyResourceCache() != null) {
                final JSONObject imageEntity = themeContext.getProxyResourceCache().getJSONObject("theme").getJSONObject("images").getJSONObject(value);
                retEntity = imageEntity;
            }
        } catch(JSONException ee) {
        }

        return retEntity;
    }

    /**
     * Requires an exact key under theme.images in the proxy cache; the splash and background
     * fallbacks do not apply to this check.
     */
    private boolean drawableAssetExists(String value) {
        return getDrawableAssetJSON(value) != null;
    }


    /**
     * Reads from Theme.getThemeAsJson, not from the proxy resource cache. It picks one of three
     * lookups by key and returns null for a null key, a missing theme, or a JSON parse failure,
     * which is logged.
     */
    @Nullable public static JSONObject getThemedImageJsonForKey(@Nullable String _key) {

        if (_key == null) return null;

        final JSONObject themeJson = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
        JSONObject themedImageJsonResult = null;

        if (themeJson == null) return themedImageJsonResult;

        try {
            // Matches "_splash" anywhere in the key, so "phone_16x9_splash" takes this branch.
            if (_key.contains("_splash")) {
                themedImageJsonResult = getThemedSplashImageJsonForKey(_key, themeJson);
            } else if(_key.equalsIgnoreCase("android_wallpaper") || _key.equalsIgnoreCase("android_detail_background")) {
                // The comparison ignores case here, and isTintableForImageKey uses the same rule,
                // so the two stay in step.
                themedImageJsonResult = getThemedBackgroundTextureGeneralJsonForKey(_key, themeJson);
            } else {
                // The plain path uses getJSONObject, so a missing image throws, is logged below
                // and yields null.
                final JSONObject imageEntity = themeJson.getJSONObject("theme").getJSONObject("images").getJSONObject(_key);
                themedImageJsonResult = imageEntity;
            }

        } catch (JSONException e) {
            CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
        }

        return themedImageJsonResult;
    }

    /**
     * Splash keys fall back to android_splash (phone 16x9 and tablet portrait) or android_splash_landscape
     * (tablet landscape).  The fallback is used when the requested splash is missing, or when it isn't custom
     * but the fallback is.
     */
    private static JSONObject getThemedSplashImageJsonForKey(@NonNull final String _key, @NonNull final JSONObject theme) throws JSONException {

        JSONObject fallbackResult = null;
        // optJSONObject gives null for a missing splash, but a missing "theme" or "images" object
        // still throws to the caller.
        final JSONObject splashResult = theme.getJSONObject("theme").getJSONObject("images").optJSONObject(_key);

        // Only these three keys have a fallback; any other splash key leaves fallbackResult null.
        if (_key.equals("phone_16x9_splash") || _key.equals("tablet_4x3_portrait_splash")) {
            fallbackResult = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash");
        } else if (_key.equals("tablet_4x3_landscape_splash")) {
            fallbackResult = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash_landscape");
        }

        // Example: "phone_16x9_splash" exists with custom false and android_splash has custom
        // true, so android_splash is returned. If "phone_16x9_splash" were missing, android_splash
        // would be returned whatever its custom flag, or null if it is also absent.
        if (fallbackResult != null && splashResult != null && !splashResult.optBoolean("custom") && fallbackResult.optBoolean("custom")) {
            return fallbackResult;
        } else if(splashResult == null) {
            return fallbackResult;
        } else {
            return splashResult;
        }
    }

    /**
     * If there's a value for background_texture_general we default to that.  Otherwise the image for the key is used.
     */
    private static JSONObject getThemedBackgroundTextureGeneralJsonForKey(@NonNull final String _key, @NonNull final JSONObject theme) throws JSONException {
        // Both lookups are optional, so a missing general texture or key image gives null instead
        // of throwing.
        final JSONObject defaultTexture = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
        JSONObject result = theme.getJSONObject("theme").getJSONObject("images").optJSONObject(_key);

        // The general texture wins whenever it exists, even over an image stored under the key
        // itself.
        if(defaultTexture != null) {
            result = defaultTexture;
        }
        return result;
    }

    /**
     * Background images (android_wallpaper, android_detail_background) are only tintable when the theme has
     * a background_texture_general image; every other image is tintable.
     */
    public boolean isTintableForImageKey(int _id) {
        // Stays false when no theme JSON exists, for every key.
        boolean result = false;

        final JSONObject themeJson = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();

        if (themeJson == null) return result;

        // Throws Resources.NotFoundException for an id the resources don't know.
        String name = getResourceEntryName(_id);
        // Mirrors the background branch of getThemedImageJsonForKey: a background key is tintable
        // exactly when that method would return background_texture_general in place of the key's
        // own image.
        if(!name.equalsIgnoreCase("android_wallpaper") && !name.equalsIgnoreCase("android_detail_background")) {
            result = true;
        } else {
            // A missing "theme" or "images" object is logged and leaves the result false.
            try {
                final JSONObject defaultTexture = themeJson.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");

                if (defaultTexture != null) {
                    result = true;
                }
            } catch(JSONException ee) {
                CCLogger.warn(ResourceProxy.class, "isTintableForImageKey", ee.getMessage());
            }
        }

        return result;
    }

    @Override
    public ILoadable getLoadable(final int key) {
        // Id 0 never names a resource, and cacheLoadable refuses to store it.
        if (key == 0) {
            return null;
        }
        // The cast assumes the drawable cache holds only ThemedLoadable values, which is all
        // cacheLoadable stores. A hit is returned as is, without a PendingLoadable wrapper.
        ThemedLoadable retVal = (ThemedLoadable) themeContext.getDrawableCache().get(key);

        if (retVal != null) {
            return retVal;
        }

        // Existence is checked against the proxy resource cache, but the image JSON is then read
        // from Theme.getThemeAsJson, so both must contain the key for a custom image to be used.
        if (drawableAssetExists(getResourceEntryName(key))) {
            retVal = getLoadableFromDatabase(key);

            if (retVal != null) {
                retVal.setId(key);
            }
        }

        // Nothing is cached here; results enter the drawable cache only through cacheLoadable in
        // getDrawable.
        if (retVal == null) {
            return getDefaultLoadable(key);
        } else {
            // if we have a custom one,
            // we have a fallback.
            return new PendingLoadable(retVal, getDefaultLoadable(retVal.getId()));
        }
    }
    /**
     * Builds a ThemedLoadable from the theme's image JSON, with splash and background fallbacks
     * applied, tagged with the id; it returns null when the theme has no entry.
     */
    private ThemedLoadable getLoadableFromDatabase(int id) {
        final JSONObject imageJSON = getThemedImageJsonForKey(getResourceEntryName(id));
        final ThemedLoadable retVal;
        if (imageJSON != null) {
            retVal = new ThemedLoadable(imageJSON);
            retVal.setId(id);
        } else {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Gets the bundled path of the default drawable for the current density, or null for xml resources
     */
    /* package */ String getDefaultDrawablePath(int _id) {
        String result = null;

        try {
            // The density bucket for densityDpi is lowercased with Locale.ENGLISH so the name
            // doesn't change with the device language. It is passed with the id to getString. A
            // NullPointerException or ClassCastException along the way yields null.
            result = getString(_id, BucketUtil.DisplayBucket.valueOf(getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH));
            // A path ending in ".xml" points at an XML drawable rather than a bitmap file, so it
            // counts as having no default.
            if(result != null && result.endsWith(".xml")) {
                result = null;
            }
        } catch(NullPointerException | ClassCastException ee) {
        }

        return result;
    }

    /**
     * Gets the default loadable for the requested drawable
     */

    private ThemedLoadable getDefaultLoadable(final int _id) {
        // Returns null when getDefaultDrawablePath finds no bitmap path, so callers may receive a
        // null default.
        final String filepath = getDefaultDrawablePath(_id);
        if(filepath != null) {
            final ThemedLoadable retVal = new ThemedLoadable(filepath);
            retVal.setId(_id);
            // Marking it bundled lets cacheLoadable store it even when exists() is false.
            retVal.setBundled(true);
            return retVal;
        }
        return null;
    }

    /**
     * populates the cache with a new themed loadable - could be a custom themed loadable or a PendingLoadable
     */
    /* package */ boolean cacheLoadable(ThemedLoadable loadable) {
        // Returns true without replacing an entry already cached for the id, so the first loadable
        // cached for an id stays until clearCache. Example: a bundled loadable with id 5 and
        // exists() false is stored and true is returned.
        final Object cached = themeContext.getDrawableCache().get(loadable.getId());
        if(cached != null) {
            return true;
        } else if(loadable.getId() == 0) {
            return false;
        } else if(!loadable.exists() && !loadable.isBundled()) {
            return false;
        } else {
            themeContext.getDrawableCache().put(loadable.getId(), loadable);
            return true;
        }
    }

    /**
     * Order of resolution: color cache, then custom theme color, then the superclass color; the
     * last two are both cached.
     */
    @Override
    @ColorInt
    public int getColor(@ColorRes int id, @Nullable final Resources.Theme theme) throws Resources.NotFoundException {
        {
            // A cached value of 0 is treated as a miss, so a color that resolves to 0x00000000 is
            // looked up again on every call.
            int cachedColor = themeContext.getColorCache().get(id);
            if (cachedColor != 0) {
                return cachedColor;
            }
        }

        // Custom colors apply in the APP context, or in other contexts only once the proxy
        // resource cache exists.
        if(shouldLoadCustomColor()) {
            int result = 0;
            try {
                // An IllegalArgumentException raised during the name lookup or color parsing is
                // logged and treated like "no custom color".
                result = getColor(getResourceEntryName(id));
            } catch(IllegalArgumentException ee) {
                CCLogger.warn(TAG, String.format("getColor: encountered %s", ee.getMessage()));
            }
            // 0 means no custom value, so resolution falls through to the bundled color.
            if(result != 0) {
                themeContext.getColorCache().put(id, result);
                return result;
            }
        }

        // Goes to the superclass directly, not through resourcesRef like the other overrides;
        // theme is null when called from getColor(int).
        int color = super.getColor(id, theme);
        themeContext.getColorCache().put(id, color);

        return color;
    }

    /**
     * Same lookup with no theme, so bundled colors resolve without theme attributes.
     */
    @Override
    public int getColor(@ColorRes int id) throws Resources.NotFoundException {
        return getColor(id, null);
    }

    /**
     * True for APP, whatever the proxy cache holds; for other types true only when the proxy cache
     * exists.
     */
    private boolean shouldLoadCustomColor() {
        return DBContext.DBContextType.APP == dbContextType || themeContext.getProxyResourceCache() != null;
    }

    /**
     * A null name, or a setting that is missing or empty, gives 0, which getColor treats as no
     * custom color.
     */
    private int getAppColor(String name) {
        if(name == null) {
            return 0;
        }
        // The entry name is camel-cased (with the flag true) to form the app setting name.
        String value = AppSetting.settingValueForName(StringUtility.toCamelCase(name, true));
        if(TextUtils.isEmpty(value)) {
            return 0;
        } else {
            return RGBColor.colorFromString(value);
        }
    }

    /**
     * Reads theme.colors.<name>.rgb from the proxy cache. A missing "theme", "colors" or "rgb"
     * throws JSONException, which getColor(String) turns into 0.
     */
    private int getEventColor(final String name) throws JSONException {
        final JSONObject proxyCache = themeContext.getProxyResourceCache();
        String hex = null;
        if(proxyCache != null) {
                final JSONObject colors = proxyCache.getJSONObject("theme").getJSONObject("colors");
                // A name absent from the color table leaves hex null before it is parsed.
                if (colors.has(name)) {
                    final JSONObject color = colors.getJSONObject(name);
                    hex = color.getString("rgb");
                }
        }
        return RGBColor.colorFromString(hex);
    }

    /**
     * Public entry point by entry name; it never throws JSONException, because event lookups that
     * fail return 0.
     */
    public int getColor(final String resourceEntryName) {
        if(DBContext.DBContextType.APP == dbContextType) {
            return getAppColor(resourceEntryName);
        } else {
            try {
                return getEventColor(resourceEntryName);
            } catch(JSONException ee) {
                return 0;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // getBitmapHandler builds the factory if none exists yet, so close can create a handler
        // only to test and close it.
        if(getBitmapHandler() instanceof Closeable) {
            ((Closeable)getBitmapHandler()).close();
        }
        // Caches are cleared before the receiver is removed, so a later theme broadcast no longer
        // reaches this proxy.
        clearCache();
        unregisterReceiver();
    }

    // the methods below forward to the real resources when they are available

    private WeakReference<Resources> resourcesRef;


    /**
     * Each override from here on reads resourcesRef once into a local, so a reference cleared
     * mid-call can't make the null check and the use disagree.
     */
    @NonNull
    @Override
    public XmlResourceParser getLayout(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getLayout(id);
        }
        return super.getLayout(id);
    }

    /**
     * Integers are not themed; only the real or base resources answer.
     */
    @Override
    public int getInteger(@IntegerRes int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getInteger(id);
        }
        return super.getInteger(id);
    }

    /**
     * The themed image path is getDrawable(int, View); this override returns the plain drawable,
     * through ResourcesCompat for the real resources.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public Drawable getDrawable(int id, @Nullable Resources.Theme theme) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return ResourcesCompat.getDrawable(resources, id, theme);
        }
        return super.getDrawable(id, theme);
    }

    /**
     * Forwarded unchanged; XML resources are never replaced by theme content.
     */
    @NonNull
    @Override
    public XmlResourceParser getXml(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getXml(id);
        }
        return super.getXml(id);
    }

    /**
     * Text is never themed; it comes from the real resources or the base.
     */
    @NonNull
    @Override
    public CharSequence getText(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getText(id);
        }
        return super.getText(id);
    }

    @NonNull
    @Override
    public CharSequence getQuantityText(int id, int quantity) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if (resources != null) {
            return resources.getQuantityText(id, quantity);
        }
        return super.getQuantityText(id, quantity);
    }

    /**
     * Strings resolve against the real resources when present, so text follows their
     * configuration.
     */
    @NonNull
    @Override
    public String getString(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getString(id);
        }
        return super.getString(id);
    }

    /**
     * Formatting is done by whichever Resources receives the call.
     */
    @NonNull
    @Override
    public String getString(int id, Object... formatArgs) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getString(id, formatArgs);
        }
        return super.getString(id, formatArgs);
    }

    @NonNull
    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getQuantityString(id, quantity, formatArgs);
        }
        return super.getQuantityString(id, quantity, formatArgs);
    }

    @NonNull
    @Override
    public String getQuantityString(int id, int quantity) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getQuantityString(id, quantity);
        }
        return super.getQuantityString(id, quantity);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getText(id, def);
        }
        return super.getText(id, def);
    }

    /**
     * Array lookups forward unchanged and throw NotFoundException for unknown ids.
     */
    @NonNull
    @Override
    public CharSequence[] getTextArray(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getTextArray(id);
        }
        return super.getTextArray(id);
    }

    @NonNull
    @Override
    public String[] getStringArray(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getStringArray(id);
        }
        return super.getStringArray(id);
    }

    @NonNull
    @Override
    public int[] getIntArray(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getIntArray(id);
        }
        return super.getIntArray(id);
    }

    /**
     * Per the Resources contract, the caller owns the returned TypedArray and must recycle it.
     */
    @NonNull
    @Override
    public TypedArray obtainTypedArray(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.obtainTypedArray(id);
        }
        return super.obtainTypedArray(id);
    }

    /**
     * Dimensions use the real resources' display metrics when those are present.
     */
    @Override
    public float getDimension(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getDimension(id);
        }
        return super.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getDimensionPixelOffset(id);
        }
        return super.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getDimensionPixelSize(id);
        }
        return super.getDimensionPixelSize(id);
    }

    @Override
    public float getFraction(int id, int base, int pbase) {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getFraction(id, base, pbase);
        }
        return super.getFraction(id, base, pbase);
    }

    /**
     * Deprecated form; it passes a null theme to ResourcesCompat for the real resources.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    @Deprecated
    public Drawable getDrawable(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return ResourcesCompat.getDrawable(resources, id, null);
        }
        return super.getDrawable(id);
    }

    /**
     * Density-specific lookups skip theme images just like the other drawable overloads.
     */
    @RequiresApi(15)
    @Override
    @Deprecated
    public Drawable getDrawableForDensity(int id, int density) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return ResourcesCompat.getDrawableForDensity(resources, id, density, null);
        }
        return super.getDrawableForDensity(id, density);
    }

    /**
     * Calls the real resources directly instead of through ResourcesCompat.
     */
    @RequiresApi(21)
    @Override
    public Drawable getDrawableForDensity(int id, int density, Resources.Theme theme) {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getDrawableForDensity(id, density, theme);
        }
        return super.getDrawableForDensity(id, density, theme);
    }

    @Override
    public Movie getMovie(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getMovie(id);
        }
        return super.getMovie(id);
    }

    @SuppressLint("UseCompatLoadingForColorStateLists")
    @NonNull
    @Override
    public ColorStateList getColorStateList(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            // requireNonNull throws NullPointerException if ResourcesCompat returns null, which
            // keeps the @NonNull promise.
            return Objects.requireNonNull(ResourcesCompat.getColorStateList(resources, id, null));
        }
        return super.getColorStateList(id);
    }

    @Override
    public boolean getBoolean(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getBoolean(id);
        }
        return super.getBoolean(id);
    }

    @NonNull
    @Override
    public XmlResourceParser getAnimation(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getAnimation(id);
        }
        return super.getAnimation(id);
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    @NonNull
    @Override
    public InputStream openRawResource(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.openRawResource(id);
        }
        return super.openRawResource(id);
    }

    @NonNull
    @Override
    public InputStream openRawResource(int id, TypedValue value) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.openRawResource(id, value);
        }
        return super.openRawResource(id, value);
    }

    /**
     * The caller must close the returned descriptor.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.openRawResourceFd(id);
        }
        return super.openRawResourceFd(id);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            resources.getValue(id, outValue, resolveRefs);
            // The early return keeps the superclass from writing into outValue a second time.
            return;
        }
        super.getValue(id, outValue, resolveRefs);
    }

    @RequiresApi(15)
    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            resources.getValueForDensity(id, density, outValue, resolveRefs);
            return;
        }
        super.getValueForDensity(id, density, outValue, resolveRefs);
    }

    /**
     * Name-based lookup follows the same forward-then-fallback rule as the id-based one.
     */
    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            resources.getValue(name, outValue, resolveRefs);
            return;
        }
        super.getValue(name, outValue, resolveRefs);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.obtainAttributes(set, attrs);
        }
        return super.obtainAttributes(set, attrs);
    }

    /**
     * getDefaultDrawablePath reads densityDpi through this, so the density bucket follows the real
     * resources when they are set.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getDisplayMetrics();
        }
        return super.getDisplayMetrics();
    }

    /**
     * Returns the real resources' configuration when set, otherwise the one given to the
     * constructor.
     */
    @Override
    public Configuration getConfiguration() {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getConfiguration();
        }
        return super.getConfiguration();
    }

    /**
     * Per the Resources contract, returns 0 when the name is not found.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getIdentifier(name, defType, defPackage);
        }
        return super.getIdentifier(name, defType, defPackage);
    }

    @Override
    public String getResourceName(int resid) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getResourceName(resid);
        }
        return super.getResourceName(resid);
    }

    @Override
    public String getResourcePackageName(int resid) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getResourcePackageName(resid);
        }
        return super.getResourcePackageName(resid);
    }

    @Override
    public String getResourceTypeName(int resid) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getResourceTypeName(resid);
        }
        return super.getResourceTypeName(resid);
    }

    /**
     * Every theme lookup converts ids to keys here, so theme JSON keys must match these entry
     * names; unknown ids throw NotFoundException out of getLoadable, getColor and
     * isTintableForImageKey.
     */
    @Override
    public String getResourceEntryName(int resid) throws Resources.NotFoundException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            return resources.getResourceEntryName(resid);
        }
        return super.getResourceEntryName(resid);
    }

    /**
     * Bundle extras are parsed by the real resources when present, otherwise by the base.
     */
    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws XmlPullParserException, IOException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            resources.parseBundleExtras(parser, outBundle);
            return;
        }
        super.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
        final Resources resources = resourcesRef.get();
        if(resources != null) {
            resources.parseBundleExtra(tagName, attrs, outBundle);
            return;
        }
        super.parseBundleExtra(tagName, attrs, outBundle);
    }

}
