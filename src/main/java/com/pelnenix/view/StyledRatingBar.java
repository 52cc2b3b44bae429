package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Rating bar whose drawables are themed and tiled from a single star bitmap, switching between a
 * user-rated look and an averaged look.
 */
public class StyledRatingBar extends RatingBar implements IThemeable
{
    protected SparseArray<Integer> styleValues;
    protected boolean hasRated = false;
    protected float stepSize = 1.0f;
    protected float stepSizeAveraged = 0.5f;

    public StyledRatingBar(Context context)
    {
        this(context, null, 0);
    }

    public StyledRatingBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StyledRatingBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Styleable indexes must match R.styleable.StyledRatingBar: 0 is average progress, 1 is
        // background, 2 is progress, 3 and 4 are the step sizes read below.
        SparseArray<Integer> attrMap = new SparseArray<>();
        attrMap.put(1, StyleConstants.DRAWABLE_BACKGROUND);
        attrMap.put(2, StyleConstants.DRAWABLE_PROGRESS);
        attrMap.put(0, StyleConstants.DRAWABLE_AVERAGE_PROGRESS);
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar), this, attrMap);

        // Set the step sizes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar);
        // With the defaults, a user rating moves in whole stars and an averaged rating shows in
        // half stars.
        this.stepSize = a.getFloat(3, 1.0f);
        this.stepSizeAveraged = a.getFloat(4, 0.5f);
        a.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /**
     * Set whether the user has rated.
     * @param hasRated boolean
     */
    public void setHasRated(boolean hasRated)
    {
        setHasRated(hasRated, true);
    }

    /**
     * Set whether the user has rated.
     * @param hasRated boolean
     * @param refreshTheme boolean
     */
    public void setHasRated(boolean hasRated, boolean refreshTheme)
    {
        // Returning early on an unchanged value skips redundant step size changes and theme
        // reloads.
        if (hasRated == this.hasRated)
        {
            return;
        }

        this.hasRated = hasRated;
        if (hasRated)
        {
            setStepSize(this.stepSize);
        }
        else
        {
            setStepSize(this.stepSizeAveraged);
        }

        if (refreshTheme)
        {
            refreshThemeValues();
        }
    }

    @Override
    public void setThemedImage(Drawable themedImage)
    {
        //We want to tile this specific Drawable, so modify the clip drawable progress to be tiled.
        setProgressDrawable(tileifyHack(themedImage, false));
    }

    @Override
    public void refreshThemeValues()
    {
        if(isInEditMode())
        {
            return; //Skipping layout preview load styles.
        }

        // The rated flag picks which progress drawable the manager loads. A null result leaves the
        // current drawable in place.
        Drawable themedRating = StyleManager.loadThemedRatingBar(this, styleValues, this.hasRated);
        if(themedRating != null)
        {
            setThemedImage(themedRating);
        }
    }

    @Override
    public Drawable getThemedImage()
    {
        return getProgressDrawable();
    }

    /**
     * The bitmap we be using as a tile, load during the first tileifyHack that is called.
     */
    private Bitmap _sampleTile = null;

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_sampleTile != null)
        {
            // Width is one tile per star, e.g. a 24 px tile with 5 stars asks for 120 px within
            // the spec. Height is the tile height and ignores the spec.
            setMeasuredDimension(resolveSize(_sampleTile.getWidth() * getNumStars(), widthMeasureSpec), _sampleTile.getHeight());
        }
    }

    /**
     * We need to convert the image drawables to tiled version. This function will recursively convert all Bitmap
     * drawable to tiled versions.
     * @return the converted drawable or the original one.
     */
    private Drawable tileifyHack(Drawable drawable, boolean isProgress)
    {
        if(!(drawable instanceof LayerDrawable))
        {
            if(drawable instanceof BitmapDrawable)
            {//Expand this check later on if other drawables need to be tiled, such as NinePatch.
                Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();

                // Sets the first bitmap as a sample tile. We need this because the view bounds will
                // Be the thumbnail tile repeated one time of the selected image.
                if(_sampleTile == null)
                {
                    _sampleTile = tileBitmap;
                }

                Drawable tileableDrawable = new ShapeDrawable(new RectShape());
                // Repeats horizontally to draw one star per tile width, and clamps vertically so
                // one row fills the height.
                BitmapShader tileBitmapShader = new BitmapShader(tileBitmap, BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.CLAMP);
                ((ShapeDrawable)tileableDrawable).getPaint().setShader(tileBitmapShader);

                if(isProgress)
                {
                    // Progress layers are clipped from the left, so the visible width follows the
                    // rating level.
                    return new ClipDrawable(tileableDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                }
                else
                {
                    return tileableDrawable;
                }
            }

            //This is just image data that we don't handle, so return here.
            return drawable;
        }

        //Turn all the bitmap drawables into tile mode drawables.
        LayerDrawable layerDrawable = (LayerDrawable) drawable;
        Drawable[] tiledDrawables = new Drawable[layerDrawable.getNumberOfLayers()];
        for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++)
        {
            int id = layerDrawable.getId(i);
            // Only progress and secondary progress layers get clip wrapping; the background layer
            // is tiled unclipped.
            tiledDrawables[i] = tileifyHack(layerDrawable.getDrawable(i), id == android.R.id.progress || id == android.R.id.secondaryProgress);
        }

        LayerDrawable tiledLayerDrawable = new LayerDrawable(tiledDrawables);
        // Layer ids are copied back because RatingBar finds its progress layers by id; without
        // them, progress would not clip.
        for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++)
        {
            tiledLayerDrawable.setId(i, layerDrawable.getId(i));
        }
        return tiledLayerDrawable;
    }
}
