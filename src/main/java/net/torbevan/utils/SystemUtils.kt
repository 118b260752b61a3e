/*
 * Checks whether a job id is pending in JobScheduler, and whether the device runs at least a given
 * Android API level.
 */
package net.torbevan.utils

import android.app.job.JobScheduler
import android.content.Context
import android.os.Build

class SystemUtils {
    companion object {
        fun isJobScheduled(context: Context, jobId: Int): Boolean {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Matches on the id only, and jobs that are no longer pending are absent from
            // allPendingJobs, so they give false.
            return scheduler.allPendingJobs.any {
                it.id == jobId
            }
        }

        fun atLeastLollipop(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        }

        fun atLeastLollipop22(): Boolean {
            // LOLLIPOP_MR1 is API 22, one level above atLeastLollipop.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
        }

        fun atLeastNougat(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        }

        fun atLeastOreo(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }
    }
}
