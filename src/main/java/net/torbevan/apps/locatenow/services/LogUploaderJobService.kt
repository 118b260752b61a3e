/*
 * Schedules a periodic, persisted JobScheduler job that uploads the app log, and runs that job.
 * Each run waits for the app to be ready, then uploads the log and calls Logger.maintainFile. A
 * fixed timeout then reports the job finished.
 */
package net.torbevan.apps.locatenow.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler

import net.torbevan.apps.locatenow.App
import net.torbevan.utils.Logger
import net.torbevan.utils.SystemUtils

/**
 * [JobScheduler] driven [JobService], responsible for uploading the app's log.
 */
class LogUploaderJobService : JobService() {



    companion object {
        private const val TIMEOUT = 3000L
        /**
         * Three hours in milliseconds: 1000 × 60 × 60 × 3 = 10,800,000.
         */
        const val PERIOD_LOG_UPLOAD: Long = 1000L * 60L * 60L * 3L

        fun schedule(context: Context) {
            // A job with this id that is already scheduled is left as is, so repeated calls do not
            // reset its period.
            if (SystemUtils.isJobScheduled(context, App.JOBID_LOG_SENDER))
                return

            JobInfo.Builder(App.JOBID_LOG_SENDER,
                ComponentName(context, LogUploaderJobService::class.java))
                .setPeriodic(PERIOD_LOG_UPLOAD)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true)
                .build()
                .also { (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                    .schedule(it) }
        }
    }



    private val app: App
        get() = application as App

    override fun onStartJob(params: JobParameters?): Boolean {
        // The scheduler can start the process, so the upload waits until the app is ready.
        app.readyDispatcher.addListener {
            app.apiManager.uploadLog(Logger.getLog(this))

            Logger.maintainFile(this)
        }

        // jobFinished is called 3000 ms later even if the upload has not completed, and it asks
        // for no reschedule.
        Handler().postDelayed({
            jobFinished(params, false)
        }, TIMEOUT)

        // Returning true tells the scheduler that work continues after this method returns.
        return true
    }

    /**
     * Returning true asks the scheduler to retry the job if the system stops it early.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true

}
