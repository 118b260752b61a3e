/*
 * Schedules a persisted periodic job that needs any network connection and, when it runs, handles
 * the work once the app signals it is ready. If the user is logged in and LiveManager allows
 * MODE_SHOT, it starts LiveService in that mode and ends the job after a short fixed delay;
 * otherwise it ends the job at once. The work happens asynchronously, inside the ready listener.
 */
package net.torbevan.apps.locatenow.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import net.torbevan.apps.locatenow.App
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.bricks.SafeHandler

class RareTelemetryJobService : JobService() {
    companion object {
        fun schedule(context: Context, config: AppConfigManager) {
            // The job id identifies this job, so scheduling again replaces the earlier one. The
            // period config value must be a Number, in milliseconds.
            val job = JobInfo
                .Builder(App.JOBID_RARE_TELEMETRY, ComponentName(context, RareTelemetryJobService::class.java))
                .setPeriodic((config.getValue(AppConfigManager.PERIOD_TELEMETRY_RARE) as Number).toLong())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(job)
        }

        /**
         * Milliseconds the job stays open after LiveService is started: 2000 ms, so the job ends
         * about 2 s later.
         */
        private const val TIMEOUT: Long = 2000
    }

    private val app
        get() = application as App

    private var params: JobParameters? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        this.params = params

        // The checks and the start run only when the ready dispatcher calls back, not during
        // onStartJob itself.
        app.readyDispatcher.addListener {
            if (!app.repo.isLoggedIn() || !LiveManager.canStart(app.repo, LiveManager.MODE_SHOT)) {
                // Passing false means this run is not retried; the next periodic run still
                // happens.
                jobFinished(params, false)
            } else {
                LiveService.start(this, LiveManager.MODE_SHOT)
                // The job is finished on the main looper after TIMEOUT rather than when
                // LiveService reports back.
                SafeHandler(Looper.getMainLooper()).postDelayedSafely({
                    jobFinished(params, false)
                }, TIMEOUT)
            }
        }

        // Returning true tells the system that work continues after this returns, so the job stays
        // active until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job when it is stopped before
        // jobFinished.
        return true
    }
}
