package net.torbevan.api.auxiliary

import android.content.Context

import net.torbevan.utils.Logger

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 *   Класс, обрабатывающий исключения выполнения http-запроса
 *   и возвращающий клиенту ответ с кодом 0.
 *   (проверить можно, подняв сервак с разборчивым api-адресом и отключив инет на устройстве)
 *   @param context Контекст вызывающего активити.
 */
class ErrorInterceptor(private val context: Context? = null
): Interceptor {
    companion object {
        private const val ERROR_REQUEST_FAIL = "request-fail"

        private const val ERROR_HTTP_MSG = "ErrorInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response
        try {
            response = chain.proceed(request)
        } catch (exception: Exception) {
            // Any exception from the rest of the chain, such as no network or a timeout, becomes
            // this response instead of propagating. Code 0 is not 2xx, so Retrofit gives a null
            // body().
            response = Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(0)
                .message(ERROR_HTTP_MSG)
                .body(ResponseBody.create(null, ERROR_REQUEST_FAIL))
                .build()
            Logger.log(ERROR_REQUEST_FAIL, context, ERROR_HTTP_MSG, 0, true)
        }
        return response
    }
}
