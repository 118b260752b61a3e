/*
 * Builds a screen view in two steps: subclasses supply the outer template view, and createView can
 * inflate a content layout into it. Subclasses also report a height and width.
 */
package net.torbevan.screens.templates.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * The top layer of the screen template class hierarchy. All templates (even for dialogs)
 * should extend this class.
 */
abstract class BaseTemplate {
    fun createView(
        @LayoutRes contentLayoutResId: Int?,
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // When a content layout is given, the template view must contain a view with id
        // android.R.id.content, and the content is attached to it at once.
        createTemplateView(inflater, container, savedInstanceState).let { view ->
            if (contentLayoutResId != null) inflater.inflate(
                contentLayoutResId, view.findViewById(android.R.id.content), true
            )

            return view
        }
    }

    protected abstract fun createTemplateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    abstract fun getHeight(): Int

    abstract fun getWidth(): Int
}
