/*
 * Declares the app's server endpoints for Retrofit; each is a POST to a path under "locnow/",
 * resolved against the base URL of the Retrofit instance that creates this interface. Every method
 * takes a single request body object and returns a Call that has not run yet, so the caller must
 * execute or enqueue it. Three methods return typed payloads (contacts, contact requests and the
 * add-request result). The rest return SimpleResponse.
 */
package net.torbevan.apps.locatenow.api

import net.torbevan.api.requests.SendFeedbackBody
import net.torbevan.api.requests.SendPushMsgToContactsBody
import net.torbevan.api.requests.SendPushMsgToUserBody
import net.torbevan.api.requests.SetFcmReqBody
import net.torbevan.api.requests.SimpleAuthReqBody
import net.torbevan.api.requests.UploadLogBody
import net.torbevan.api.responses.SimpleResponse
import net.torbevan.apps.locatenow.api.requests.AddContactRequestBody
import net.torbevan.apps.locatenow.api.requests.GetContactRequestsBody
import net.torbevan.apps.locatenow.api.requests.RemoveContactBody
import net.torbevan.apps.locatenow.api.requests.RemoveContactRequestBody
import net.torbevan.apps.locatenow.api.requests.RemoveTrackerBody
import net.torbevan.apps.locatenow.api.requests.RespondToContactRequestBody
import net.torbevan.apps.locatenow.api.responses.AddContactRequestResponse
import net.torbevan.apps.locatenow.api.responses.GetContactRequestsResponse
import net.torbevan.apps.locatenow.api.responses.GetContactsResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IAppApi {
    /**
     * Takes only the plain auth body, with no other parameters.
     */
    @POST("locnow/get_contacts")
    fun getContacts(@Body reqBody: SimpleAuthReqBody): Call<GetContactsResponse>

    @POST("locnow/remove_contact_request")
    fun removeContactRequest(@Body reqBody: RemoveContactRequestBody): Call<SimpleResponse>

    @POST("locnow/respond_to_contact_request")
    fun respondToContactRequest(@Body reqBody: RespondToContactRequestBody): Call<SimpleResponse>

    @POST("locnow/remove_contact")
    fun removeContact(@Body reqBody: RemoveContactBody): Call<SimpleResponse>

    /**
     * Unlike the other contact operations, this returns its own response type rather than
     * SimpleResponse.
     */
    @POST("locnow/add_contact_request")
    fun addContactRequest(@Body reqBody: AddContactRequestBody): Call<AddContactRequestResponse>

    @POST("locnow/get_contact_requests")
    fun getContactRequests(@Body reqBody: GetContactRequestsBody): Call<GetContactRequestsResponse>

    /**
     * Has a contacts-wide counterpart to the single-user variant below, and each takes its own
     * body type.
     */
    @POST("locnow/send_pushmsg_contacts")
    fun sendPushMsgToContacts(@Body reqBody: SendPushMsgToContactsBody): Call<SimpleResponse>

    @POST("locnow/send_pushmsg_user")
    fun sendPushMsgToUser(@Body reqBody: SendPushMsgToUserBody): Call<SimpleResponse>

    @POST("locnow/set_fcm_token")
    fun setFcmToken(@Body reqBody: SetFcmReqBody): Call<SimpleResponse>

    /**
     * Reuses the plain auth body, since clearing needs no token value, unlike setFcmToken above.
     */
    @POST("locnow/clear_fcm_token")
    fun clearFcmToken(@Body reqBody: SimpleAuthReqBody): Call<SimpleResponse>

    @POST("locnow/send_feedback")
    fun sendFeedback(@Body reqBody: SendFeedbackBody): Call<SimpleResponse>

    @POST("locnow/upload_log")
    fun uploadLog(@Body reqBody: UploadLogBody): Call<SimpleResponse>

    @POST("locnow/remove_tracker")
    fun removeTracker(@Body reqBody: RemoveTrackerBody): Call<SimpleResponse>
}
