/*
 * Wraps the app's server API on top of ApiManager, covering contacts, contact requests, push
 * messages, FCM tokens, feedback and log upload. Each call builds a request body, passes it
 * through prepareAuthReqBody, and hands the Retrofit call to makeRequest with a callback that
 * checks validateResponse before reading the payload. Callers get results through optional
 * onSuccess and onFail lambdas. Contact lists and contact request lists are also passed to
 * listeners through appApiDispatcher. initApi must run before any request method, because it
 * creates the service object those methods use.
 */
package net.torbevan.apps.locatenow.api

import android.content.Context
import android.util.Base64
import net.torbevan.api.ApiManager
import net.torbevan.api.requests.SendFeedbackBody
import net.torbevan.api.requests.SendPushMsgToContactsBody
import net.torbevan.api.requests.SendPushMsgToUserBody
import net.torbevan.api.requests.SetFcmReqBody
import net.torbevan.api.requests.SimpleAuthReqBody
import net.torbevan.api.requests.UploadLogBody
import net.torbevan.api.toUser
import net.torbevan.apps.locatenow.api.requests.AddContactRequestBody
import net.torbevan.apps.locatenow.api.requests.GetContactRequestsBody
import net.torbevan.apps.locatenow.api.requests.RemoveContactBody
import net.torbevan.apps.locatenow.api.requests.RemoveContactRequestBody
import net.torbevan.apps.locatenow.api.requests.RemoveTrackerBody
import net.torbevan.apps.locatenow.api.requests.RespondToContactRequestBody
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.bricks.Dispatcher
import net.torbevan.entities.ContactRequest
import net.torbevan.entities.User

class AppApiManager(
	baseUrl: String,
	context: Context? = null
) : ApiManager(baseUrl, context) {
	/**
	 * This is assigned only in initApi. Any request made before that throws
	 * UninitializedPropertyAccessException, because the property is lateinit.
	 */
	private lateinit var api: IAppApi

	/**
	 * Listeners are notified only after a response passes validation and has its required lists.
	 * Failures go only to the onFail lambda passed to each call.
	 */
	val appApiDispatcher = Dispatcher<AppApiListener>()

	override fun initApi() {
		super.initApi()
		api = this.retrofit.create(IAppApi::class.java)
	}

	fun getContacts(onSuccess: ((Contacts) -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		val body = prepareAuthReqBody(SimpleAuthReqBody())
		// Any non-OK code from validateResponse goes to onFail with the server's error text, or an
		// empty string when there is none.
		makeRequest(api.getContacts(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) return@makeRequest onFail?.invoke(errorCode, response?.error ?: "") ?: Unit
			}
			// If response is null at this point, neither onSuccess nor onFail runs.
			response?.let {
				val contacts = Contacts()
				// A missing users list fails the whole call with RESPONSE_ERROR_DATA and notifies no one.
				// Missing devices or trackers just become empty lists.
				contacts.trackableUsers = it.trackables?.users?.map { it.toAppUser() } ?: return@makeRequest onFail?.invoke(RESPONSE_ERROR_DATA, "") ?: Unit
				contacts.trackableDevices = it.trackables?.devices?.map { it.toAppDevice() } ?: listOf()
				contacts.trackerUsers = it.trackers?.users?.map { it.toAppUser() } ?: listOf()
				// Listeners see the contacts before the caller's onSuccess does.
				appApiDispatcher.dispatch {
					it.onContactsReceived(contacts)
				}
				onSuccess?.invoke(contacts)
			}
		}
	}

	fun addContactRequest(username: String, onSuccess: ((Long, User) -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		// The request type is fixed to TYPE_ONEWAY for every call.
		val body = AddContactRequestBody(username, AddContactRequestBody.TYPE_ONEWAY).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.addContactRequest(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) return@makeRequest onFail?.invoke(errorCode, response?.error ?: "") ?: Unit
			}
			response?.let { response ->
				response.id ?: return@makeRequest onFail?.invoke(RESPONSE_ERROR_DATA, "") ?: Unit
				// Both id and receiver must be present, otherwise the call fails with RESPONSE_ERROR_DATA.
				// These checks let both be used as non-null below.
				response.receiver ?: return@makeRequest onFail?.invoke(RESPONSE_ERROR_DATA, "") ?: Unit
				// onSuccess receives the server's id for the new request and the receiver
				// converted to a User.
				onSuccess?.invoke(response.id, response.receiver.toUser())
			}
		}
	}

	fun removeContactRequest(id: Long) {
		val body = RemoveContactRequestBody(id).also {
			prepareAuthReqBody(it)
		}
		// This is fire-and-forget: the response and any error are ignored and nothing reports back
		// to the caller.
		makeRequest(api.removeContactRequest(body)) { response -> }
	}

	/**
	 * asSender selects which side's requests the server returns. It is passed to listeners
	 * unchanged so they can tell the two lists apart.
	 */
	fun getContactRequests(asSender: Boolean, onSuccess: ((List<ContactRequest>) -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		val body = GetContactRequestsBody(asSender).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.getContactRequests(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) return@makeRequest onFail?.invoke(errorCode, response?.error ?: "") ?: Unit
			}
			response?.let {
				// A missing list fails with RESPONSE_ERROR_DATA, but an empty list is still a success and is
				// dispatched.
				val contactRequests = it.contact_requests?.map { it.toEntity() } ?: return@makeRequest onFail?.invoke(RESPONSE_ERROR_DATA, "") ?: Unit
				appApiDispatcher.dispatch {
					it.onContactRequestsReceived(asSender, contactRequests)
				}
				onSuccess?.invoke(contactRequests)
			}
		}
	}

	fun respondToContactRequest(id: Long, accept: Boolean, onSuccess: (() -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		val body = RespondToContactRequestBody(id, accept).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.respondToContactRequest(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) return@makeRequest onFail?.invoke(errorCode, response?.error ?: "") ?: Unit
			}
			onSuccess?.invoke()
		}
	}

	fun removeContact(id: Long, onSuccess: (() -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		val body = RemoveContactBody(id, 0).also {
			prepareAuthReqBody(it)
		}

		// Unlike the other methods with callbacks, this one never reads the response payload.
		// After validation it calls exactly one of onFail or onSuccess, even when response is
		// null.
		makeRequest(api.removeContact(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) onFail?.invoke(errorCode, response?.error ?: "")
				else onSuccess?.invoke()
			}
		}
	}

	fun removeTracker(id: Long, onSuccess: (() -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		val body = RemoveTrackerBody(id, 0).also {
			prepareAuthReqBody(it)
		}

		// This behaves like removeContact: it calls exactly one callback after validation and does
		// not read the response payload.
		makeRequest(api.removeTracker(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) onFail?.invoke(errorCode, response?.error ?: "")
				else onSuccess?.invoke()
			}
		}
	}

	/**
	 * The token methods, push methods and uploadLog all ignore the response, so a failed send is
	 * never reported to the caller.
	 */
	fun setFcmToken(fcmToken: String) {
		val body = SetFcmReqBody(fcmToken).apply {
			this@AppApiManager.prepareAuthReqBody(this)
		}
		makeRequest(api.setFcmToken(body)) { response -> }
	}

	fun clearFcmToken() {
		val body = prepareAuthReqBody(SimpleAuthReqBody())
		makeRequest(api.clearFcmToken(body)) { response -> }
	}

	fun sendPushMsgToContacts(msg: ByteArray, highPriority: Boolean) {
		// Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline, so the
		// server receives wrapped text rather than a single line.
		val msgB64 = Base64.encodeToString(msg, Base64.DEFAULT)
		val body = SendPushMsgToContactsBody(msgB64, highPriority).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.sendPushMsgToContacts(body)) { response -> }
	}

	fun sendPushMsgToUser(username: String, msg: ByteArray, highPriority: Boolean) {
		val msgB64 = Base64.encodeToString(msg, Base64.DEFAULT)
		val body = SendPushMsgToUserBody(username, msgB64, highPriority).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.sendPushMsgToUser(body)) { response -> }
	}

	fun sendFeedback(msg: CharSequence, onSuccess: (() -> Unit)? = null, onFail: ((Int, String) -> Unit)? = null) {
		// The CharSequence is flattened to a plain String, so any styling spans are dropped before
		// sending.
		val body = SendFeedbackBody(msg.toString()).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.sendFeedback(body)) { response ->
			validateResponse(response).let { errorCode ->
				if (errorCode != RESPONSE_OK) return@makeRequest onFail?.invoke(errorCode, response?.error ?: "") ?: Unit
			}
			onSuccess?.invoke()
		}
	}

	fun uploadLog(content: String) {
		val body = UploadLogBody(content).also {
			prepareAuthReqBody(it)
		}
		makeRequest(api.uploadLog(body)) { response -> }
	}

	/**
	 * Implementations register with appApiDispatcher. Their methods run inside dispatch, from the
	 * response callbacks of getContacts and getContactRequests.
	 */
	interface AppApiListener {

		fun onContactsReceived(contacts: Contacts)

		/**
		 * asSender echoes the argument given to getContactRequests. An empty list is still
		 * delivered here.
		 */
		fun onContactRequestsReceived(asSender: Boolean, contactRequests: List<ContactRequest>)

	}
}
