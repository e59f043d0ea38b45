/*
 * Declares an Anko component, generic over the owner type T, for building a view in code.
 */
package com.garsavo.opmw.ui

import android.view.View

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext

class ActivityUi<T> : AnkoComponent<T> {
    override fun createView(ui: AnkoContext<T>): View {
        TODO("not implemented since this is never used")
    }

}
