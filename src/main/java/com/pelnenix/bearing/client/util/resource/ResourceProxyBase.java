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
    // That constructor inflates framework drawables with the system class loader, which holds the framework
    // classes on a device but not under a host that loads them itself (Robolectric): use the app's loader,
    // which reaches the same framework classes in both.
    try {
      java.lang.reflect.Field loader = Resources.class.getDeclaredField("mClassLoader");
      loader.setAccessible(true);
      loader.set(this, ResourceProxyBase.class.getClassLoader());
    } catch (ReflectiveOperationException ignored) {
      // keeps the system class loader
    }
  }

}
