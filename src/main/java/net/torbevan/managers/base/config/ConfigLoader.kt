/*
 * Fetches a named config document through Retrofit from the base URL and passes its service and
 * cfg sections to a callback as two maps.
 */
package net.torbevan.managers.base.config

import android.content.Context
import net.torbevan.api.base.BaseApiManager
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

class ConfigLoader(
    configsBaseUrl: String,
    private val configName: String,
    context: Context? = null,
): BaseApiManager(configsBaseUrl, context) {

    /**
     * Assigned in initApi, and load throws UninitializedPropertyAccessException if it runs before
     * that.
     */
    private lateinit var api: IConfigApi

    class ConfigResponse {
        val service: Map<String, Any?> = emptyMap()
        val cfg: Map<String, Any?> = emptyMap()
    }

    interface IConfigApi {
        /**
         * The config name becomes the relative path, so the request goes to the base URL plus that
         * name.
         */
        @GET("{configName}")
        fun getConfig(@Path("configName") configName: String): Call<ConfigResponse>
    }

    fun load(onComplete: (Map<String, Any?>, Map<String, Any?>) -> Unit) {
        makeRequest(api.getConfig(configName)) {
            // A null result or a missing section becomes an empty map, so onComplete gets two
            // non-null maps.
            val service = it?.service ?: emptyMap()
            val conf = it?.cfg ?: emptyMap()
            onComplete(service, conf)
        }
    }
    override fun initApi() {
        api = retrofit.create(IConfigApi::class.java)
    }
}
