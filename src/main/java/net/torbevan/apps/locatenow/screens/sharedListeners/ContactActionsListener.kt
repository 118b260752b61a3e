/*
 * Declares the callbacks a contacts screen receives for user actions on AppUser and
 * ITelemetryClient entries; onAdd can be called without a user.
 */
package net.torbevan.apps.locatenow.screens.sharedListeners

import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient

interface ContactActionsListener {

    fun onAdd(user: AppUser? = null)

    fun onTrackableSelect(client: ITelemetryClient)

    fun onTrackableRemoveClick(client: ITelemetryClient)

    fun onTrackerRevokeClick(user: AppUser)

    fun onRemoveAndRevokeClick(user: AppUser)

}
