/*
 * Clamp extensions for Int, Double and Float that pass the work to AndroidX MathUtils.clamp;
 * @CheckResult flags calls whose returned value is ignored.
 */
package net.torbevan.utils

import androidx.annotation.CheckResult
import androidx.core.math.MathUtils

@CheckResult inline fun Int.clamp(min: Int, max: Int): Int {
    return MathUtils.clamp(this, min, max)
}

@CheckResult inline fun Double.clamp(min: Double, max: Double): Double {
    return MathUtils.clamp(this, min, max)
}

@CheckResult inline fun Float.clamp(min: Float, max: Float): Float {
    return MathUtils.clamp(this, min, max)
}
