/*
 * Wraps a Retrofit-built IApi so that each call sends one request through makeRequest, checks the
 * reply with validateResponse, and then reports to either onFail or onSuccess. authClientType and
 * authToken are shared state. They are set by login or restoreAuthParams and stamped onto
 * authenticated request bodies by prepareAuthReqBody. Logout, or any reply whose error is "auth",
 * clears the token, and authDispatcher tells listeners. Because api is lateinit, initApi must run
 * before any request method, or Kotlin throws on first access.
 */
package net.torbevan.api

import android.content.Context
import net.torbevan.api.base.BaseApiManager
import net.torbevan.api.requests.SimpleAuthReqBody
import net.torbevan.api.requests.UserCreateReqBody
import net.torbevan.api.requests.UserLoginReqBody
import net.torbevan.api.requests.base.BaseAuthReqBody
import net.torbevan.api.responses.base.BaseResponse
import net.torbevan.bricks.Dispatcher
import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.User

open class ApiManager(baseUrl: String, context: Context? = null) : BaseApiManager(baseUrl, context) {
    companion object {
        /**
         * These strings are compared against a response's error field; in this class only
         * ERROR_AUTH is checked, and it triggers a forced logout.
         */
        const val ERROR_AUTH = "auth"
        const val ERROR_CAPTCHA = "captcha"
        const val ERROR_WRONG_PW = "pw"
        const val ERROR_WRONG_USERNAME = "username"
        const val ERROR_WRONG_EMAIL = "email"
        const val ERROR_WRONG_DISPLAYNAME = "display_name"
        const val ERROR_NONUNIQUE_USERNAME = "nonunique_username"
        const val ERROR_NONUNIQUE_EMAIL = "nonunique_email"

        const val ERROR_MAX = "max"
        const val ERROR_US = "us"
        const val ERROR_EXISTING = "existing"
        const val ERROR_NOTFOUND = "not_found"

        /**
         * These are the codes that validateResponse returns. RESPONSE_ERROR_DATA is used instead
         * when a reply is accepted but a required field is missing.
         */
        const val RESPONSE_OK = 0
        const val RESPONSE_ERROR_API = 1
        const val RESPONSE_ERROR_REJECTED = 2
        const val RESPONSE_ERROR_DATA = 9
    }

    interface AuthListener {
        fun onUserLoggedIn(user: User, token: String)
        fun onUserLoggedOut()
    }

    /**
     * Listeners hear about a successful userLogin, a successful userLogout, and any reply carrying
     * the "auth" error.
     */
    val authDispatcher = Dispatcher<AuthListener>()

    private lateinit var api: IApi
    private var authClientType = ClientTypes.USER
    private var authToken = ""

    /**
     * Reloads saved credentials without a request and without notifying authDispatcher.
     */
    fun restoreAuthParams(clientType: Int, token: String) {
        authClientType = clientType
        authToken = token
    }

    /**
     * Fills in the given body and returns that same object, so the generic type keeps the caller's
     * concrete body class.
     */
    fun <ReqBody: BaseAuthReqBody> prepareAuthReqBody(authReqBody: ReqBody): ReqBody {
        authReqBody.ct = authClientType
        authReqBody.token = authToken

        return authReqBody
    }

    fun getCaptcha(
        onSuccess: ((id: String, imageUrl: String) -> Unit)? = null,
        onFail: ((errCode: Int, errStr: String) -> Unit)? = null
    ) {
        makeRequest(api.getCaptchaId()) { response ->
            val errCode = validateResponse(response)
            if (errCode != RESPONSE_OK) {
                // A null response gives an empty error string.
                onFail?.invoke(errCode, response?.error ?: "")
                return@makeRequest
            }

            // This block always runs, because RESPONSE_OK can only come from a non-null response.
            response?.let {
                val id = it.id
                if (id == null) {
                    onFail?.invoke(RESPONSE_ERROR_DATA, it.error ?: "")
                    return@makeRequest
                }

                // removeSuffix avoids a double slash whether or not baseUrl ends in "/". For
                // example, baseUrl "api/" and id "7" give "api/" + URL_CAPTCHA_IMAGE + "7".
                val imageUrl = baseUrl.removeSuffix("/") + "/" + IApi.URL_CAPTCHA_IMAGE + id
                onSuccess?.invoke(id, imageUrl)
            }
        }
    }

    fun userLogin(
        usernameOrEmail: CharSequence,
        pw: CharSequence,
        onSuccess: ((user: User, token: String) -> Unit)? = null,
        onFail: ((errCode: Int, errStr: String) -> Unit)? = null
    ) {
        val reqBody = UserLoginReqBody(usernameOrEmail.toString(), pw.toString())
        makeRequest(api.userLogin(reqBody)) { response ->
            val errCode = validateResponse(response)
            if (errCode != RESPONSE_OK) {
                onFail?.invoke(errCode, response?.error ?: "")
                return@makeRequest
            }

            response?.let {
                val user = it.user?.toUser()
                val token = it.token

                // A blank token counts as a data error even though the server accepted the login.
                if (user == null || token == null || token.isBlank()) {
                    onFail?.invoke(RESPONSE_ERROR_DATA, it.error ?: "")
                    return@makeRequest
                }

                // State is updated before dispatch, so listeners that call prepareAuthReqBody
                // already see the new token.
                authClientType = ClientTypes.USER
                authToken = token
                authDispatcher.dispatch { it.onUserLoggedIn(user, token) }
                onSuccess?.invoke(user, token)
            }
        }
    }

    fun userLogout(
        onSuccess: (() -> Unit)? = null,
        onFail: ((errCode: Int, errStr: String) -> Unit)? = null
    ) {
        // The body is built when the call is made, so it carries whatever token is current at that
        // moment.
        makeRequest(api.userLogout(prepareAuthReqBody(SimpleAuthReqBody()))) { response ->
            val errCode = validateResponse(response)
            if (errCode != RESPONSE_OK) {
                onFail?.invoke(errCode, response?.error ?: "")
                return@makeRequest
            }

            // The token is cleared only when logout succeeds; authClientType is left as it was.
            authToken = ""
            authDispatcher.dispatch { it.onUserLoggedOut() }
            onSuccess?.invoke()
        }
    }

    fun userAuthCheck(
        onSuccess: (() -> Unit)? = null,
        onFail: ((errCode: Int, errStr: String) -> Unit)? = null
    ) {
        // Apart from the "auth" error handling inside validateResponse, this check changes no
        // local state.
        makeRequest(api.userAuthCheck(prepareAuthReqBody(SimpleAuthReqBody()))) { response ->
            val errCode = validateResponse(response)
            if (errCode != RESPONSE_OK) {
                onFail?.invoke(errCode, response?.error ?: "")
                return@makeRequest
            }

            onSuccess?.invoke()
        }
    }

    fun userCreate(
        username: CharSequence,
        displayName: CharSequence,
        email: CharSequence,
        pw: CharSequence,
        captchaId: CharSequence,
        captchaText: CharSequence,
        appCodeName: String,
        onSuccess: ((status: String) -> Unit)? = null,
        onFail: ((errCode: Int, errStr: String) -> Unit)? = null
    ) {
        val reqBody = UserCreateReqBody(
            username.toString(), pw.toString(), displayName.toString(), email.toString(),
            User.TYPE_PERSONAL, captchaId.toString(), captchaText.toString(),
            appCodeName)

        makeRequest(api.userCreate(reqBody)) { response ->
            val errCode = validateResponse(response)
            if (errCode != RESPONSE_OK) {
                onFail?.invoke(errCode, response?.error ?: "")
                return@makeRequest
            }

            response?.let {
                val status = it.status
                if (status == null) {
                    // Unlike the other data-error paths, this one sends an empty string rather
                    // than the response's error.
                    onFail?.invoke(RESPONSE_ERROR_DATA, "")
                    return@makeRequest
                }

                onSuccess?.invoke(status)
            }
        }
    }

    fun getTime(
        onSuccess: ((timestampSec: Long?) -> Unit)? = null,
        onFail: ((errCode: Int) -> Unit)? = null
    ) {
        makeRequest(api.getTime()) { response ->
            val errCode = validateResponse(response)
            if (errCode != RESPONSE_OK) {
                onFail?.invoke(errCode)
                return@makeRequest
            }

            // The timestamp is passed on as is and may be null.
            onSuccess?.invoke(response?.timestamp_sec)
        }
    }

    fun validateResponse(response: BaseResponse?): Int {
        response?.let {
            // This runs before the ok check, so an "auth" error clears the session even when ok is
            // true.
            if (it.error?.equals(ERROR_AUTH) == true) {
                authToken = ""
                authDispatcher.dispatch { it.onUserLoggedOut() }
            }
        }

        // Order matters here: a null response is an API error, and only a non-null response is
        // then judged by its ok flag.
        return when {
            response == null -> RESPONSE_ERROR_API
            !response.ok -> RESPONSE_ERROR_REJECTED
            else -> RESPONSE_OK
        }
    }

    override fun initApi() {
        // Uses the retrofit instance from BaseApiManager; this must run before any request method
        // touches api.
        api = retrofit.create(IApi::class.java)
    }
}
