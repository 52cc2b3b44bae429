package com.pelnenix.bearing.client.eventguide.gallery;

import java.util.Locale;

/**
 * This enum is used to define the layout or "mode" of the gallery. This enum determines specifically how a gallery will look to the user.
 *
 * We currently support DETAIL and GRID.
 * Examples:
 * 1. {@link GalleryGridFragment} - displays a Grid of thumbs with columns sized to the screen width. When you click on a thumb it shows the full screen image.
 * 2. {@link GalleryDetailFragment} - displays a single image at a time and has buttons to navigate to the next or previous image.
 *
 * As always, we should use caution when adding/modifying enums as it could cause problems with serialization.
 *
 */
public enum GalleryMode
{
    DETAIL,
    GRID;

    public static GalleryMode fromString( String string )
    {
        if( string != null )
        {
            if( DETAIL.toString().equals( string.toUpperCase(Locale.US) ) )
            {
                return DETAIL;
            }
            else if( GRID.toString().equals( string.toUpperCase(Locale.US) ) )
            {
                return GRID;
            }
        }

        return null;
    }
}
