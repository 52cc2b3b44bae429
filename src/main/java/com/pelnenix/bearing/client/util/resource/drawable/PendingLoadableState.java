/*
 * Mutable holder for the loadable a drawable is waiting on.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

public class PendingLoadableState {
    public ILoadable loadable;
}
