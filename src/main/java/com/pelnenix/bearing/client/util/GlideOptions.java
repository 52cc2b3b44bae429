package com.pelnenix.bearing.client.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type for Glide (GlideRequests keeps its options in this type).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
