package com.garsavo.opmw.util

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.SearchView

/**
 * A [SearchView] with its own distinct class name.
 */
class GenericSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : SearchView(context, attrs, defStyleAttr)
