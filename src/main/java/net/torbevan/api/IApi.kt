/*
 * Declares the server API as Retrofit endpoints, each a POST that returns a Call the caller must
 * execute. Account actions send a JSON request body, while the time and captcha-id requests send
 * none.
 */
package net.torbevan.api

import net.torbevan.api.requests.SimpleAuthReqBody
import net.torbevan.api.requests.UserCreateReqBody
import net.torbevan.api.requests.UserLoginReqBody
import net.torbevan.api.responses.GetCaptchaIdResponse
import net.torbevan.api.responses.GetTimeResponse
import net.torbevan.api.responses.SimpleResponse
import net.torbevan.api.responses.UserCreateResponse
import net.torbevan.api.responses.UserLoginResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IApi
{
    companion object {
        /**
         * Ends in an open id= query parameter, so a captcha id must be appended to form a usable
         * path.
         */
        const val URL_CAPTCHA_IMAGE = "captcha/get_image?id="
    }

    @POST("get_time")
    fun getTime(): Call<GetTimeResponse>

    @POST("user_create")
    fun userCreate(@Body body: UserCreateReqBody): Call<UserCreateResponse>

    @POST("user_login")
    fun userLogin(@Body body: UserLoginReqBody): Call<UserLoginResponse>

    // The auth check and logout take the same request body type and return the same response type.
    @POST("user_auth_check")
    fun userAuthCheck(@Body body: SimpleAuthReqBody): Call<SimpleResponse>

    @POST("user_logout")
    fun userLogout(@Body body: SimpleAuthReqBody): Call<SimpleResponse>

    @POST("captcha/get_id")
    fun getCaptchaId(): Call<GetCaptchaIdResponse>
}
