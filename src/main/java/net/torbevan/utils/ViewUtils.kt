package net.torbevan.utils

import android.view.View

class ViewUtils {
    companion object {
        /**
         * 显示 Snackbar 文本，可选设置最小高度并在显示前进行调整。
         */
        fun showSnackbar(
            /** Snackbar 的显示锚点（View）。 */
            containerView: View,
            /** 显示的文案内容。 */
            msg: CharSequence,
            /** 显示时长（毫秒），可选。 */
            duration: Int = DURATION_MSG_NORMAL,
            /** 最小高度（像素），传入非空后将应用于 Snackbar 根视图及其第一个子视图。 */
            minHeightPx: Int? = null,
            /** 展示前的 Snackbar 调整回调。 */
            adjuster: ((com.google.android.material.snackbar.Snackbar) -> Unit)? = null,
        ) {
            val snackbarInstance =
                com.google.android.material.snackbar.Snackbar.make(containerView, msg, duration)
            // 应用最小高度到 Snackbar 根布局与其内容视图
            minHeightPx?.let { h ->
                snackbarInstance.view.minimumHeight = h
                (snackbarInstance.view as? com.google.android.material.snackbar.Snackbar.SnackbarLayout)
                    ?.getChildAt(0)?.minimumHeight = h
            }

            // 显示前调整 Snackbar
            adjuster?.invoke(snackbarInstance)
            // Shown only after the adjuster has run, so its changes apply from the first frame and
            // can override the minimum height set above.
            snackbarInstance.show()
        }



        /**
         * Snackbar reads a positive duration as milliseconds, so these give 2.5 s and 4.2 s.
         */
        const val DURATION_MSG_SHORT = 2500
        const val DURATION_MSG_NORMAL = 4200
    }
}
