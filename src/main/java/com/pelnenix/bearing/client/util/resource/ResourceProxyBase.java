package com.pelnenix.bearing.client.util.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ResourceProxyBase extends Resources {

  @SuppressWarnings("deprecation")
  public ResourceProxyBase(AssetManager assets, DisplayMetrics metrics, Configuration config) {
    // Passes its arguments straight to the Resources constructor, which is deprecated.
    super(assets, metrics, config);
  }

}
