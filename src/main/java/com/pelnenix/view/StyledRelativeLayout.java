package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Layout whose background image, tint and alpha come from the StyledRelativeLayout styleable.
 * Background tiling is optional.
 */
public class StyledRelativeLayout extends RelativeLayout implements IThemeable
{
    protected SparseArray<Integer> styleValues;
    protected boolean tiled;

    public StyledRelativeLayout(Context context)
    {
        // This constructor reads no attributes, so styleValues stays null and tintDrawable skips
        // tinting if a themed image is set.
        super(context);
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initStyleAttributes(attrs, context);
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initStyleAttributes(attrs, context);
    }

    /**
     * Initialize the styled values.
     * @param attrs AttributeSet
     * @param context Context
     */
    protected void initStyleAttributes(AttributeSet attrs, Context context)
    {
        // Obtain the values from the styled attr set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledRelativeLayout);
        if (a == null)
        {
            return;
        }

        // Should the background be tiled?
        this.tiled = a.getBoolean(2, false);

        // Setup the style manager,
        SparseArray<Integer> attributeMap = new SparseArray<>();
        // Styleable indexes: 0 alpha, 1 background, 2 tiled flag, 3 tint, 4 image key.
        attributeMap.put(1, StyleConstants.BACKGROUND);
        attributeMap.put(4, StyleConstants.IMAGE_KEY);
        attributeMap.put(3, StyleConstants.TINT_COLOR);
        initAlpha(a);
        this.styleValues = StyleManager.initializeStyle(getContext(), a, this, attributeMap);
    }

    /**
     * On finish inflate.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /**
     * Init view alpha.
     * @param styledAttrs TypedArray
     */
    private void initAlpha(TypedArray styledAttrs)
    {
        // Defaults to fully opaque when the attribute is absent.
        float alpha = styledAttrs.getFloat(0, 1.0f);
        setAlpha(alpha);
    }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode())
        {
            return; //This class doesn't support refreshing colors in XML editor at this time.
        }

        StyleManager.loadTheme(this, this.styleValues);
    }

    @Override
    public void setThemedImage(Drawable themedImage)
    {
        // ViewGroups skip onDraw by default, so drawing is enabled only while there is a
        // background image.
        setWillNotDraw(themedImage == null);
        if (themedImage instanceof BitmapDrawable && this.tiled)
        {
            BitmapDrawable bitmap = (BitmapDrawable) themedImage;
            // Both axes repeat; tiling applies only to plain bitmap drawables.
            bitmap.setTileModeX(Shader.TileMode.REPEAT);
            bitmap.setTileModeY(Shader.TileMode.REPEAT);
        }

        tintDrawable(themedImage);
        setBackground(themedImage);
    }

    /**
     * tint the drawable.
     * @param themedImage Drawable
     */
    private void tintDrawable(Drawable themedImage)
    {
        // Null check.
        if (themedImage == null || this.styleValues == null)
        {
            return;
        }

        // Check if we have an image key and tint color.
        if (this.styleValues.get(StyleConstants.IMAGE_KEY) == null || this.styleValues.get(StyleConstants.TINT_COLOR) == null)
        {
            return;
        }

        // Get the tint color.
        int colorId = this.styleValues.get(StyleConstants.TINT_COLOR);

        // Grab the resources, verify it is our resource proxy.
        Resources resources = getResources();
        // Whether an image may be tinted is known only to ResourceProxy, so plain Resources skip
        // tinting.
        if (resources == null || !(resources instanceof ResourceProxy))
        {
            return;
        }

        // Get the image key, then check if if the image is tintable.
        int imageKey = this.styleValues.get(StyleConstants.IMAGE_KEY);
        if (!((ResourceProxy)resources).isTintableForImageKey(imageKey))
        {
            return;
        }

        // Get the tint color. Don't set it if the color value is 0.
        int tint = resources.getColor(colorId);
        // A color of 0 counts as no tint; multiplying by it would make the image fully
        // transparent.
        if (tint != 0)
        {
            themedImage.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public Drawable getThemedImage()
    {
        return getBackground();
    }
}
