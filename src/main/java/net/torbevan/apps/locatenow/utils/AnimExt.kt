/*
 * View extensions that run 200 ms ObjectAnimators on translationY and alpha. slideAndFadeIn makes
 * the view visible first, then plays a 50 dp slide and a fade-in together. fadeIn and fadeOut
 * animate alpha only, and fadeOut can hide the view when the animation ends.
 */
package net.torbevan.apps.locatenow.utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.res.Resources
import android.view.View
import android.view.animation.DecelerateInterpolator
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.makeGone
import net.torbevan.utils.makeVisible

fun View.slideAndFadeIn(resources: Resources, downwards: Boolean) {
    makeVisible()
    // The start offset is 50 dp above the final place when sliding downwards and 50 dp below
    // otherwise, converted to pixels and eased to 0.
    val animShift = ObjectAnimator.ofFloat(
            this, "translationY",
            ResourceUtils.dpToPx(resources, if (downwards) -50f else 50f), 0f
    ).apply {
        duration = 200
        interpolator = DecelerateInterpolator(2f)
    }

    val animFade = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).apply {
        duration = 200
    }

    AnimatorSet().apply {
        play(animShift).with(animFade)
    }.start()
}

fun View.fadeIn(startFromTransparent: Boolean = false) {
    // Unless told otherwise, this starts from the current alpha, so a half-visible view does not
    // jump to transparent first.
    ObjectAnimator.ofFloat(this, "alpha", if (startFromTransparent) 0f else alpha, 1f).apply {
        duration = 200
    }.start()
}

fun View.fadeOut(thenMakeGone: Boolean = true) {
    ObjectAnimator.ofFloat(this, "alpha", alpha, 0f).apply {
        duration = 200
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // Android also calls onAnimationEnd after a cancel, so the view is hidden in that
                // case too.
                if (thenMakeGone) makeGone()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
    }.start()
}
