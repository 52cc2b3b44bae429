/*
 * Shows an item's detail images as two grids of tappable thumbnails, organizer images in the first
 * and user images in the second. onCreate splits the images from getDetailImages into two lists by
 * asset type, and onViewCreated later builds a FullScreenImageLoader and fills each grid from its
 * list. Every thumbnail is registered with that loader and carries its Asset as the view tag, so a
 * tap opens that image full screen. Each grid's column count is set from the screen width after
 * its thumbnails are added.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;

public class GalleryGridFragment extends BaseGalleryFragment
{
    /**
     * Filled in onCreate by splitUserImages and read in onViewCreated, so the split is done before
     * any grid is built.
     */
    private final ArrayList<Asset> userImages = new ArrayList<>();
    private final ArrayList<Asset> organizerImages = new ArrayList<>();

    /**
     * Created in onViewCreated before either grid is filled, because initializeGrid registers
     * every asset with it and the click listeners call it.
     */
    private FullScreenImageLoader loader;
    private BitmapHandlerFactory bitmapHandlerFactory;

    public ILoadableHandler getBitmapHandler()
    {
        // The factory is built on first use and then reused, so every thumbnail gets its handler
        // from the same factory.
        if( bitmapHandlerFactory == null )
        {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }

        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        splitUserImages();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.view_gallery_full, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        loader = new FullScreenImageLoader( getActivity(), getTableName(), getOid() );

        // Organizer images go in the first grid, user images in the second
        ViewGroup eventImagesGrid = view.findViewById( R.id.cc_event_guide_detail_photos );
        initializeGrid( (GridLayout) eventImagesGrid, organizerImages );

        // With no user images, the user grid and the header with this id are hidden rather than
        // left as an empty section.
        if( userImages.isEmpty() )
        {
            getView().findViewById( R.id.cc_event_guide_detail_photos_section_header_event ).setVisibility( View.GONE );
            getView().findViewById( R.id.cc_event_guide_detail_photos_user ).setVisibility( View.GONE );
        }
        else
        {
            ViewGroup userImagesGrid = view.findViewById( R.id.cc_event_guide_detail_photos_user );
            initializeGrid( (GridLayout) userImagesGrid, userImages );
        }
    }

    /**
     * Separates the user images from the organizer images
     */
    private void splitUserImages()
    {
        for( Asset asset : getDetailImages() )
        {
            // Only the exact type string IMAGE_USER counts as a user image; any other type,
            // including null, goes to the organizer list.
            if( "IMAGE_USER".equals( asset.getAssetType() ) )
            {
                userImages.add( asset );
            }
            else
            {
                organizerImages.add( asset );
            }
        }
    }

    /**
     * Set column count so grid resizes according to screen space
     *
     * @param view The grid view to modify
     */
    private void sizeThumbnailsToScreenWidth( GridLayout view )
    {
        if( view == null )
        {
            return;
        }

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        int widthPx = metrics.widthPixels;
        Resources res = getActivity().getResources();
        int thumbnailSide = res.getDimensionPixelSize( R.dimen.icon_size_standard_with_whitespace );
        int padding = res.getDimensionPixelSize( R.dimen.padding_standard );
        int thumbDimPx = thumbnailSide + (padding * 2);
        // One column is taken off the number of whole thumbnail cells that fit; for example a 1080
        // px screen with a 200 px thumbnail and 16 px padding gives 1080 / 232 = 4, so 3 columns.
        final int colCount = (widthPx / thumbDimPx) - 1;
        view.setColumnCount( colCount );
    }

    /**
     * Add the items to the grid view
     *
     * @param view   Grid
     * @param images List of images to add
     */
    private void initializeGrid( @NonNull GridLayout view, @NonNull final ArrayList<Asset> images )
    {
        // Thumbnails are requested as squares of the standard icon size.
        final int minImageDisplayDim = getResources().getDimensionPixelSize( R.dimen.icon_size_standard_with_whitespace );

        for( Asset thumbImage : images )
        {
            SizedLoadable loadable = thumbImage.getThumbnailLoadable( minImageDisplayDim, minImageDisplayDim );
            LayoutInflater inflater = LayoutInflater.from( getActivity() );
            LoadableImageView thumbView = (LoadableImageView) inflater.inflate( R.layout.view_gallery_thumb, view, false );
            thumbView.setBitmapHandler( getBitmapHandler() );
            thumbView.setLoadable( loadable );
            thumbView.setTag( thumbImage );
            view.addView( thumbView );
            // Assets reach the loader in grid order, so the organizer images come before the user
            // images.
            loader.addAsset( thumbImage );

            thumbView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Show the tapped image full screen
                    Asset selectedAsset = (Asset) v.getTag();
                    // The asset is read from the tag set above, not from the loop variable.
                    loader.show( selectedAsset );
                }
            } );
        }

        // Columns are set only after all thumbnails are in the grid.
        sizeThumbnailsToScreenWidth( view );
    }
}
