package com.dranebex.ui.ui.customviews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dranebex.ui.R

/**
 * A round avatar: the first letter of the name on a coloured circle, covered by the image when
 * the URL loads.
 */
internal class KusAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val initial = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.kus_avatar_background)
    }
    private val image = ImageView(context)

    init {
        addView(initial, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the initial, the image draws on top and covers the letter once loaded. While
        // the image is cleared, the letter shows.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAvatarView(name: String?, url: String?) {
        // Example: " support " gives "S". A null or blank name leaves the circle without a letter.
        initial.text = name?.trim()?.firstOrNull()?.uppercase() ?: ""
        // A blank URL clears the image so a recycled row does not keep an earlier avatar.
        if (url.isNullOrBlank()) {
            Glide.with(this).clear(image)
        } else {
            // Cropped round to match the circular background underneath.
            Glide.with(this).load(url).circleCrop().into(image)
        }
    }
}
