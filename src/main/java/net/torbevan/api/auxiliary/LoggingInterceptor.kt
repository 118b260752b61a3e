package net.torbevan.api.auxiliary

import android.content.Context

import java.nio.charset.Charset

import net.torbevan.utils.Logger

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Класс, логирующий http-запросы и тела ответов на них.
 * @param context Контекст вызывающего активити.
 * @param loggedClassName Имя класса, от которого ведётся лог.
 */
class LoggingInterceptor(
    private val context: Context? = null,
    private val loggedClassName: String? = null
): Interceptor {
    companion object {
        /**Максимальное размер обрабатываемого тела http-ответа для логирования как строки. */
        var MAX_BODY_SIZE = Long.MAX_VALUE
    }

    override fun intercept(chain: Interceptor.Chain): Response? {
        // Log request
        val request = chain.request()
        val requestLogMessage = "=> ${request.method()} ${request.url()}"
        Logger.log(requestLogMessage, context, loggedClassName.orEmpty(), 0)

        // Log response
        val response: Response? = try {
            chain.proceed(request)
        } catch (exception: Exception) {null}
        // Reads from a clone of the buffer, so the body stays unread for the caller. Up to
        // MAX_BODY_SIZE bytes are buffered in memory, and the default loads the whole body. With
        // no response, the log line is "<= null".
        val body = response?.body()?.source()?.apply { request(MAX_BODY_SIZE) }?.buffer()?.clone()?.readString(Charset.defaultCharset())

        val responseLogMessage = "<= $body"
        Logger.log(responseLogMessage, context, loggedClassName.orEmpty(), 0)

        return response
    }
}
