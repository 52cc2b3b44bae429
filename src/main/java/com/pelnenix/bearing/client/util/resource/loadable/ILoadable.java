package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Interface for a loadable asset that is retrievable via a cloud URL but can also be retrieved via a local relative file path
 * <p/>
 */
public interface ILoadable {

    /**
     * Retrieves the current assets URL.
     */
    String getAssetUrl();

    /**
     * Retrieves the local path to the loadable asset.
     * @return the path to the asset or null
     */
    String getAssetPath();

    /**
     * Returns the resource ID associated with this loadable, if any.
     */
    int getId();

    /**
     * Returns true if the asset exists locally
     * */
    boolean exists();

    /**
     * Answers whether the drawable was drawn from the bundle or not
     */
    boolean isBundled();

    /**
     * Retrieves whether this loadable is an icon. This is the case when the resources is being used for selection or as a marker for display (Map, List)
     *
     * @return An boolean confirming or denying whether the asset is an icon.
     */
    boolean isIcon();

    /**
     * Called when loading of the resource starts. Call this before calling {@link #didFinishLoad(boolean)}
     *
     * @param isAsync flags if this is an asynchronous process
     */
    void didStartLoad(boolean isAsync);

    /**
     * Called when loading of the resource finishes. Call this after calling {@link #didStartLoad(boolean)}
     *
     * @param isAsync flags if this is an asynchronous process
     */
    void didFinishLoad(boolean isAsync);

    /**
     * Called when loading of the resource fails.
     *
     * @param isAsync - true if the operation was asynchronous 
     */
    void didFailLoad(boolean isAsync);

    /**
     * Returns true is this loadable has the potential to be tinted, false otherwise.
     */
    boolean isTintable();

    /**
     * Returns the tint color.
     */
    int getThemedTintColor();

    /**
     * Sets the tint color.
     */
    void setThemedTintColor(int color);

    /**
     * Returns true if this loadable will be tinted once processed.
     */
    boolean isTinted();

}
