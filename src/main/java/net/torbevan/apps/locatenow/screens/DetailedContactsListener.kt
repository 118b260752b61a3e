/*
 * Turns contact-list actions into calls on the map fragment, its repository and OperationsHelper.
 * Completed operations are reported with a snackbar on the fragment's view. Each snackbar is
 * skipped if the fragment has no view when the callback runs.
 */
package net.torbevan.apps.locatenow.screens

import net.torbevan.apps.locatenow.OperationsHelper
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.screens.sharedListeners.ContactActionsListener
import net.torbevan.apps.locatenow.utils.ApiReadables
import net.torbevan.utils.ViewUtils

/**
 * Handles actions on the contact list.
 */
class DetailedContactsListener(private val fragment: MapFragment): ContactActionsListener {

    override fun onAdd(user: AppUser?) {
        // A null user means no contact was chosen yet, so the add dialog opens. A user whose
        // username is null produces no request and no message.
        if(user == null) {
            fragment.showContactAddDialog()
        }
        else {
            user.username?.let {
                // When the fragment has no live service, null is passed as the live manager. The
                // error text is built from the error code and handed to processApiResponse with
                // the status.
                OperationsHelper.sendContactRequest(
                    fragment.app.repo,
                    fragment.app.apiManager,
                    fragment.liveService?.liveManager,
                    it,
                    {
                        fragment.getString(R.string.contact_add_sent).let { msg ->
                            fragment.view?.let { v -> ViewUtils.showSnackbar(v, msg) }
                        }
                    },
                    { responseCode, errorCode ->
                        fragment.processApiResponse(responseCode, errorCode,
                            ApiReadables.contactRequestErrorToText(fragment.resources, errorCode))
                    }
                )
            }
        }
    }

    /**
     * The map marker, the list selection and the fragment's selection callback are updated in that
     * order, and then the detailed list is closed.
     */
    override fun onTrackableSelect(client: ITelemetryClient) {
        fragment.mapManager?.selectContact(client)
        fragment.selectInContactList(client)
        fragment.onContactSelected(client)
        fragment.hideDetailedContacts()
    }

    override fun onTrackableRemoveClick(client: ITelemetryClient) {
        // The callback's flag chooses between the tracker-specific message and the plain removal
        // message.
        fragment.app.repo.removeTrackable(client) { removedWasTracker ->
            fragment.getString(if(removedWasTracker) R.string.contact_remove_complete_tracker
            else R.string.contact_remove_complete).let {
                fragment.view?.let { v -> ViewUtils.showSnackbar(v, it) }
            }
        }
    }

    override fun onTrackerRevokeClick(user: AppUser) {
        OperationsHelper.removeTracker(
            fragment.app.repo, fragment.liveService?.liveManager, user) {
            fragment.getString(R.string.contact_revoke_complete).let {
                fragment.view?.let { v -> ViewUtils.showSnackbar(v, it) }
            }
        }
    }

    /**
     * Only the revoke step has a completion callback, so one combined message is shown for both
     * operations.
     */
    override fun onRemoveAndRevokeClick(user: AppUser) {
        fragment.app.repo.removeTrackable(user)
        fragment.app.repo.removeTracker(user) {
            fragment.getString(R.string.contact_remove_revoke_complete).let {
                fragment.view?.let { v -> ViewUtils.showSnackbar(v, it) }
            }
        }
    }
}
