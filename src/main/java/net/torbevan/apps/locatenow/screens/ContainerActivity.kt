/*
 * Inflates the container layout and, only when there is no saved state, registers work on two
 * ready signals. When the config is ready, checkConfig shows the maintenance dialog or the
 * version-update dialog from service params. When the app is ready, it refreshes the FCM token,
 * uploads the current log, maintains the log file and schedules periodic log uploads.
 */
package net.torbevan.apps.locatenow.screens

import android.os.Bundle

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.screens.base.BaseAppActivity
import net.torbevan.apps.locatenow.screens.dialogs.MaintenanceDialog
import net.torbevan.apps.locatenow.screens.dialogs.VersionUpdateDialog
import net.torbevan.apps.locatenow.services.LogUploaderJobService
import net.torbevan.utils.Logger

class ContainerActivity : BaseAppActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_container)

    // A recreated activity has a saved bundle, so it skips init and neither registers the
    // listeners nor shows the dialogs again.
    if (savedInstanceState == null) init()
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onStart() {
    super.onStart()
  }

  override fun onStop() {
    super.onStop()
  }

  private fun init() {
    app.config.readyDispatcher.addListener(::checkConfig)
    app.readyDispatcher.addListener {
      app.repo.updateFcmToken()
      app.apiManager.uploadLog(Logger.getLog(this))
      Logger.maintainFile(this)
      LogUploaderJobService.schedule(this)
    }
  }

  private fun checkConfig() {
    val config = app.config
    // The maintenance check comes first, and returning here skips the version check.
    if (config.getServiceParam(AppConfigManager.MAINTENANCE) as Boolean) {
      MaintenanceDialog.show(supportFragmentManager)
      return
    }

    // The dialog is shown when the configured minimum version code is above 10, for example 11,
    // and the user has not ignored the version.
    if (10 < (config.getServiceParam(AppConfigManager.VERSION_CODE_MIN_ANDROID) as Number).toInt()) {
      if (!app.versionIgnored) VersionUpdateDialog.show(supportFragmentManager)
      return
    }
  }

  companion object
}
