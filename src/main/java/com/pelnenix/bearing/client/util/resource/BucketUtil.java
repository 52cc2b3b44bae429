/*
 * Maps the device's screen density in dpi to one of five buckets and derives resource and server
 * path names from it. The bucket and its lowercase name are computed lazily on first use from
 * ApplicationDelegate's context. They are then kept in static fields with no reset. Path helpers
 * build names such as "drawable-xhdpi" or "android-xhdpi" and fill a ":size" placeholder with the
 * server postfix.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Locale;

public abstract class BucketUtil {

	private static String cachedResourceBucketName;
	private static DisplayBucket cachedResourceBucket;

	public enum DisplayBucket {
		LDPI(120),
		MDPI(160),
		HDPI(240),
		XHDPI(320),
		XXHDPI(480);

		private final int _value;

		private DisplayBucket(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}

		/**
		 * Overloads Enum's valueOf(String) with a dpi lookup. 213 has its own case because nearest
		 * would round it down to MDPI (213 ≥ 160 but < 240), while this maps it up to HDPI.
		 */
		public static DisplayBucket valueOf(int value) {
			switch (value) {
				case 160: return MDPI;
				case 120: return LDPI;
				case 240:
				case 213: return HDPI;
				case 320: return XHDPI;
				case 480: return XXHDPI;
				default:
					return nearest(value);
			}
		}

		/**
		 * Rounds down to the largest bucket not above dpi, e.g. 400 → XHDPI, 560 → XXHDPI, 100 →
		 * LDPI.
		 */
		protected static DisplayBucket nearest(int dpi) {
			if (dpi >= XXHDPI.value()) {
				return XXHDPI;
			} else if (dpi >= XHDPI.value()) {
				return XHDPI;
			} else if (dpi >= HDPI.value()) {
				return HDPI;
			} else if (dpi >= MDPI.value()) {
				return MDPI;
			}

			return LDPI;
		}
	}

	/**
	 * The drawable resource directory for the current device.
	 */
	public static String getResourceBucketDir() {
		return "drawable-" + getBucket();
	}

	/**
	 * The asset type and drawable bucket postfix for the server.
	 */
	public static String getServerAssetPostfix() {
		return "android-" + getBucket();
	}

	static String getBucket() {
		if (cachedResourceBucketName == null) {
			// Locale.ENGLISH keeps lowercasing independent of the device locale, so XHDPI always
			// becomes "xhdpi".
			cachedResourceBucketName = getDisplayBucket().toString().toLowerCase(Locale.ENGLISH);
		}

		return cachedResourceBucketName;
	}

	public static DisplayBucket getDisplayBucket() {
		if (cachedResourceBucket == null) {
			Context context = ApplicationDelegate.getContext();
			cachedResourceBucket = DisplayBucket.valueOf(context.getResources().getDisplayMetrics().densityDpi);
		}

		return cachedResourceBucket;
	}

    /**
     * Replaces the ":size" placeholder in the given path with the server asset postfix.
     * @param path given path as a string
     * @return parsed path with the bucket filled in if needed
     */
    public static String parseBucketFlag(@Nullable String path) {
        // Null or empty paths are returned unchanged, and every ":size" is replaced, e.g.
        // "img/:size/a.png" on XHDPI → "img/android-xhdpi/a.png".
        return !TextUtils.isEmpty(path) && path.contains(":size") ? path.replace(":size", getServerAssetPostfix()) : path;
    }

    public static String parseThumbBucketFlag(String path) {
		// Same as parseBucketFlag, but with a thumb prefix, e.g. ":size" → "thumb-android-xhdpi".
		return !TextUtils.isEmpty(path) && path.contains(":size") ? path.replace(":size", String.format("thumb-%s", BucketUtil.getServerAssetPostfix())) : path;
	}


	public static String addBucketPrefixIfNeeded(String path) {
		// Null and paths already starting with "drawable" pass through, e.g. "icon.png" on HDPI →
		// "drawable-hdpi/icon.png".
		if (path != null && !path.startsWith("drawable")) {
			return BucketUtil.getResourceBucketDir() + '/' + path;
		}
		return path;
	}

	public static boolean isHighResBucket() {
		switch (getDisplayBucket()) {
		case XHDPI:
		case XXHDPI:
			return true;
		default:
			return false;
		}
	}
}
