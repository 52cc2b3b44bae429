package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Implements a collection of {@link ILoadable} instances that work together to produce a single result.
 * Examples of this would be various states of an object (i.e. normal and highlighted).
 * <p/>
 */
public class ArrayLoadable extends BaseLoadable {

    /**
     * The array passed in is kept as given, not copied, so later changes by the caller show
     * through here and through getLoadables().
     */
    private final ILoadable[] loadables;


    /**
     * The processor argument is not stored or used; only the loadables are kept.
     */
    public ArrayLoadable(IDrawableProcessor processor, ILoadable... loadables) {
        this.loadables = loadables;
    }

    /**
     * Returns the array of {@link ILoadable} instances that this loadable represents.
     */
    public ILoadable[] getLoadables() {
        return this.loadables;
    }

    /**
     * Answers whether or not all assets for the loadables exist
     *
     * @return returns true if every non-null loadable exists; null entries are skipped.
     */
    @Override
    public boolean exists() {
        // A null entry is skipped, so an empty array or one holding only nulls counts as existing.
        for (ILoadable loadable : loadables) {
            if (loadable != null && !loadable.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isIcon() {
        // Same rule as exists(): null entries are skipped and an empty array answers true.
        for (ILoadable loadable : loadables) {
            if (loadable != null && !loadable.isIcon()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void didStartLoad(boolean isAsync) {
        // do nothing yet
    }

    @Override
    public void didFinishLoad(boolean isAsync) {
        // do nothing yet
    }

    @Override
    public void didFailLoad(boolean isAsync) {
        // do nothing yet
    }

    /**
     * A group has no single path, URL or ID, so these answer null, null and 0, and invalidate() in
     * the base class does nothing for a group.
     */
    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean isBundled() {
        return false;
    }

}
