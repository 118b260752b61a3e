/*
 * Wraps contact-request and tracker operations in two steps: an API or repository call first, and
 * only in its success callback a DFMP message sent through the optional LiveManager messenger.
 * Every message carries repo.syncedTime and an explicit receiver. A null liveManager or messenger
 * skips only the live message, while API state and the caller's callbacks proceed. Accepting or
 * declining with requestBack chains into sendContactRequest after a delay.
 */
package net.torbevan.apps.locatenow

import android.os.Handler
import net.torbevan.apps.locatenow.api.AppApiManager
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.Types
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.messaging.dfmp.data.ContactRequestResponseMsg
import net.torbevan.messaging.dfmp.data.base.DfmpMsg

class OperationsHelper {
    companion object {
        fun sendContactRequest(
            repo: AppRepo,
            apiManager: AppApiManager,
            liveManager: LiveManager?,
            username: String,
            onSuccess: (() -> Unit)? = null,
            onFail: ((errorCode: Int, errorDesc: String) -> Unit)? = null
        ) {
            // A blank username returns before any API call, and neither callback runs.
            if (username.isBlank()) return
            apiManager.addContactRequest(username, { requestId, receiver ->
                val msg = generateContactRequestMsg(repo, requestId, receiver)
                // A null liveManager or messenger skips both the live send and the push. The push
                // only follows a live send and is sent at normal priority.
                val sentMsg = liveManager?.messenger?.sendAny(msg)
                if (sentMsg != null) apiManager.sendPushMsgToUser(
                    username,
                    sentMsg,
                    highPriority = false
                )
                // onSuccess runs whether or not the live message went out, because the request
                // already exists on the API side.
                onSuccess?.invoke()
            }, { errorCode, errorDesc ->
                onFail?.invoke(errorCode, errorDesc)
            })
        }

        private fun generateContactRequestMsg(
            repo: AppRepo,
            requestId: Long,
            receiver: Client
        ) : ContactRequestMsg {
            // The sender fields come from repo.user and stay null when no user is loaded.
            val msg = ContactRequestMsg(
                repo.syncedTime,
                requestId,
                repo.user?.username,
                repo.user?.displayName,
                repo.user?.pic,
            )
            msg.receiver = receiver
            return msg
        }

        fun respondToContactRequest(
            repo: AppRepo,
            apiManager: AppApiManager,
            liveManager: LiveManager?,
            contactRequest: ContactRequest,
            accept: Boolean,
            requestBack: Boolean = false,
            onSuccess: () -> Unit,
            onFail: (errorCode: Int, errorDesc: String) -> Unit
        ) {
            // An incomplete request is dropped with no callback, and this check is what lets the
            // later !! on id and sender hold.
            if (contactRequest.id == null || contactRequest.sender == null) {
                return
            }
            apiManager.respondToContactRequest(contactRequest.id!!, accept, {
                val msg = generateContactReqResponseMsg(repo, contactRequest, accept)
                liveManager?.messenger?.sendAny(msg)
                // The reverse request is posted 2000 ms later on the Looper of the thread running
                // this callback and passes no callbacks, so its outcome is not reported. A null
                // sender username becomes blank and is then ignored by sendContactRequest.
                if (requestBack) Handler().postDelayed({
                    sendContactRequest(repo, apiManager, liveManager, contactRequest.sender!!.username ?: "")
                }, 2000)
                // Contacts are invalidated whether the request was accepted or declined, and
                // before onSuccess runs.
                repo.invalidateContacts()
                onSuccess()
            }, { errorCode, errorDesc ->
                onFail(errorCode, errorDesc)
            })
        }

        private fun generateContactReqResponseMsg(
            repo: AppRepo,
            contactRequest: ContactRequest,
            accept: Boolean
        ) : ContactRequestResponseMsg {
            return ContactRequestResponseMsg(repo.syncedTime, contactRequest.id, accept).apply {
                receiver = contactRequest.sender!!
            }
        }

        fun removeTracker(
            repo: AppRepo,
            liveManager: LiveManager?,
            receiver: AppUser,
            onSuccess: (() -> Unit)?
        ) {
            repo.removeTracker(receiver) {
                // onSuccess runs before the revocation message is built, so the caller is notified
                // even when no messenger is available.
                onSuccess?.invoke()
                // Tell the receiver that it is no longer tracked
                val msg = DfmpMsg(Types.CONTACT_REVOCATION, repo.syncedTime)
                msg.receiver = receiver
                liveManager?.messenger?.sendAny(msg)
            }
        }
    }
}
