/*
 * Binding adapters that let layout XML push values into views. List data and changed positions go
 * to a RecyclerView's BindableAdapter, image URLs and resource ids go through ImageLoader or
 * setImageResource, and the rest set visibility, padding, size, typeface and text size. Several
 * adapters leave the view unchanged on null or zero input.
 */
package com.pelnenix.bearing.client.util

import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R
import com.pelnenix.view.PersonAvatarPendingImageLayout

@BindingAdapter("data")
fun <T> setRecyclerViewData(recyclerView: RecyclerView, list: List<T>?) {
    // Only a BindableAdapter is fed, and a null list keeps the data the adapter already holds.
    if (recyclerView.adapter is BindableAdapter && list != null) {
        // The element type is not checked, so it must match what the adapter expects.
        val adapter = recyclerView.adapter as BindableAdapter
        adapter.setData(list)
    }
}

@BindingAdapter("changedPositions")
fun setRecyclerViewChangedPositions(recyclerView: RecyclerView, set: Set<Int>?) {
    // A null set triggers no refresh.
    if (recyclerView.adapter is BindableAdapter && set != null) {
        val adapter = recyclerView.adapter as BindableAdapter
        adapter.notifyItemsChanged(set)
    }
}

@BindingAdapter("visible")
fun setViewVisibility(view: View, visible: Boolean) {
    // False gives GONE rather than INVISIBLE, so the hidden view takes no layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@BindingAdapter("imageUrl")
fun loadImage(imageView: ImageView, url: String?) {
    if (url != null) {
        ImageLoader.loadImage(imageView, url)
    }
}

@BindingAdapter("imageUrl", "placeHolderId")
fun loadImageWithPlaceHolder(imageView: ImageView, imageUrl: String, placeHolderResId: Int) {
    // When the placeholder id is zero or negative, nothing is loaded, not even the URL.
    if (placeHolderResId > 0) {
        ImageLoader.loadImage(imageView, imageUrl, object : ImageLoader.Options() {
            init {
                placeHolderId = placeHolderResId
            }
        })
    }
}

@BindingAdapter("textStyle")
fun setTextViewStyle(tv: TextView, style: Int) {
    // Any value outside the four Typeface styles is ignored; a null typeface makes setTypeface
    // pick the default family in that style.
    if (listOf(Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC).contains(style)) {
        tv.setTypeface(null, style)
    }
}

@BindingAdapter("imgResId")
fun setImageViewResourceId(imageView: ImageView, resId: Int) {
    // Zero is never a valid resource id, so the current image is kept.
    if (resId != 0) {
        imageView.setImageResource(resId)
    }
}

@BindingAdapter("drawableLeft")
fun setTextViewLeftIcon(tv: TextView, resId: Int) {
    // The zeros clear the top, right and bottom drawables, and a resId of 0 clears the left one
    // too.
    tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
}

@BindingAdapter("paddingLeft")
fun setViewPaddingLeft(view: View, padding: Int) {
    // The other three paddings are kept; the value is taken as pixels.
    view.setPadding(padding, view.paddingTop, view.paddingRight, view.paddingBottom)
}

@BindingAdapter("paddingTop")
fun setViewPaddingTop(view: View, padding: Int) {
    view.setPadding(view.paddingLeft, padding, view.paddingRight, view.paddingBottom)
}

@BindingAdapter("paddingRight")
fun setViewPaddingRight(view: View, padding: Int) {
    view.setPadding(view.paddingLeft, view.paddingTop, padding, view.paddingBottom)
}

@BindingAdapter("paddingBottom")
fun setViewPaddingBottom(view: View, padding: Int) {
    view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding)
}

@BindingAdapter("layout_height")
fun setLayoutHeight(view: View, height: Float) {
    // The view must already have layout params; reassigning them requests a new layout.
    val layoutParams = view.layoutParams
    // The float is truncated, so 48.7 becomes 48 pixels.
    layoutParams.height = height.toInt()
    view.layoutParams = layoutParams
}

@BindingAdapter("layout_width")
fun setLayoutWidth(view: View, width: Float) {
    val layoutParams = view.layoutParams
    layoutParams.width = width.toInt()
    view.layoutParams = layoutParams
}

@BindingAdapter("text_size")
fun setTextSize(view: TextView, size: Float) {
    // The size is in pixels, so it is not scaled by the user's font setting.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
}

@BindingAdapter("avatarImageUrl", "initials")
fun loadAvatarImage(avatarLayout: PersonAvatarPendingImageLayout, avatarImageUrl: String?, initials: String?) {
    // The URL wins over the initials, which win over the default avatar; TextUtils.isEmpty treats
    // null and empty alike, and the progress bar is hidden in every branch.
    if (!TextUtils.isEmpty(avatarImageUrl)) {
        avatarLayout.initialsTextView.visibility = View.GONE
        avatarLayout.progressBar.visibility = View.GONE
        avatarLayout.imageView.visibility = View.VISIBLE
        ImageLoader.loadImage(avatarLayout.imageView, avatarImageUrl)
    } else if (!TextUtils.isEmpty(initials)) {
        avatarLayout.initialsTextView.text = initials
        avatarLayout.initialsTextView.visibility = View.VISIBLE
        avatarLayout.progressBar.visibility = View.GONE
        avatarLayout.imageView.visibility = View.GONE
    } else {
        avatarLayout.initialsTextView.visibility = View.GONE
        avatarLayout.progressBar.visibility = View.GONE
        avatarLayout.imageView.visibility = View.VISIBLE
        avatarLayout.imageView.setImageResource(R.drawable.default_contact_avatar)
    }
}
