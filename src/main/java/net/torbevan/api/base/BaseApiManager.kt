package net.torbevan.api.base

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import java.util.concurrent.TimeUnit

import net.torbevan.api.auxiliary.EmptyConverterFactory
import net.torbevan.api.auxiliary.ErrorInterceptor
import net.torbevan.api.auxiliary.LoggingInterceptor
import net.torbevan.utils.appendIfNot

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Базовый класс для выполнения запросов к api сервера.
 * @param baseUrl url сервера, к которому происходят запросы.
 * @param context контекст.
 */
abstract class BaseApiManager(
    protected val baseUrl: String,
    private val context: Context? = null
) {
    companion object {
        const val TIMEOUT_IO = 5 * 1000L
    }

    protected lateinit var retrofit: Retrofit

    /**
     * Uses the constructing thread's looper, so the manager should be created on the main thread.
     */
    private val mainThreadHandler = Handler()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /* HandlerThread */

    init {
        // This calls the abstract initApi() from the base constructor, so subclass properties are
        // not yet initialised when it runs.
        initRetrofit()
    }

    protected inline fun <reified ApiInterface> createRetrofitApi(): ApiInterface =
        retrofit.create(ApiInterface::class.java)


    /** Запуск HandlerThread, если он ещё не запущен. */
    protected fun prepareThread() {
        // After closeThread() there is no thread (and a quit one returns a null looper), so a new
        // thread is started.
        if (thread?.looper != null) return

        thread = HandlerThread("ApiManagerThread").apply {
            start()
        }
        handler = Handler(thread!!.looper)
    }

    /** Остановка HandlerThread. */
    protected fun closeThread() {
        thread?.quit()
        // A quitting thread can still hand out its looper, so the next request starts a new one.
        thread = null
    }

    /** Выполнение кода в потоке HandlerThread. */
    protected fun runOnThread(code: () -> Unit) {
        prepareThread()
        handler!!.post { code() }
    }

    /** Выполнение кода в главном потоке. */
    protected fun runOnMainThread(code: () -> Unit) = mainThreadHandler.post { code() }

    /* Retrofit */

    protected abstract fun initApi()

    /** Выполнение запроса в потоке HandlerThread; callback получает тело ответа или null при ошибке. */
    protected fun <ResponseType> makeRequest(
        call: Call<ResponseType>,
        callback: (response: ResponseType?) -> Unit
    ) {
        runOnThread {
            var response: ResponseType? = null
            try {
                // A Retrofit Call may execute only once. Cloning lets the same Call be passed
                // again.
                val innerCall = if (call.isExecuted) call.clone() else call
                // body() is null for non-2xx responses, including the code-0 response from
                // ErrorInterceptor.
                response = innerCall.execute().body()
            } catch (e: Exception) {
            }
            runOnMainThread { callback(response) }
        }
    }

    private fun initRetrofit() {
        val httpLoggingInterceptor = LoggingInterceptor(context, javaClass.simpleName)
        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_IO, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_IO, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_IO, TimeUnit.MILLISECONDS)
            .addInterceptor(ErrorInterceptor(context))
            .addInterceptor(httpLoggingInterceptor)
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl.appendIfNot("/"))
            .client(client)
            .addConverterFactory(EmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()


        initApi()
    }

}
