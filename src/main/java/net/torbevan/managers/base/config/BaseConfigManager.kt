/*
 * Keeps two maps, service parameters and config values, which are filled from a remote config
 * fetched at construction when the URL and the name are both non-blank. Lookups fall back to the
 * defaults that subclasses supply. readyDispatcher holds a pending token from just before the
 * request until its callback has replaced both maps.
 */
package net.torbevan.managers.base.config

import net.torbevan.bricks.PendingsDispatcher

abstract class BaseConfigManager(private val configsBaseUrl: String? = null, private val configName: String? = null) {

    protected val serviceParams: HashMap<String, Any?> = HashMap()
    protected val cfg: HashMap<String, Any?> = HashMap()

    open val serviceDefaults: HashMap<String, Any?> = HashMap()

    open val cfgDefaults: HashMap<String, Any?> = HashMap()

    val readyDispatcher = PendingsDispatcher()

    init {
        if (!configsBaseUrl.isNullOrBlank() && !configName.isNullOrBlank()) {
            load()
        }
    }


    private fun load() {
        if (configsBaseUrl == null || configName == null) {
            return
        }

        val pendingToken = readyDispatcher.addPending()
        ConfigLoader(configsBaseUrl, configName).load { params, conf ->
            setServiceParams(params)
            setCfg(conf)
           readyDispatcher.finishPending(pendingToken)
        }
    }

    fun setServiceParams(params: Map<String, Any?>) {
        // The map is cleared first, so keys missing from the new map do not linger from earlier
        // values.
        serviceParams.clear()
        serviceParams.putAll(params)
    }

    fun setCfg(config: Map<String, Any?>) {
        cfg.clear()
        cfg.putAll(config)
    }

    fun <Type> getServiceParam(key: String): Type {
        // A stored null falls back just like a missing key: with serviceParams["t"]=null and
        // serviceDefaults["t"]=30 the result is 30. The cast is unchecked, so a wrong Type fails
        // only where the result is used.
        return (serviceParams[key] ?: serviceDefaults[key]) as Type
    }

    fun <Type> getValue(key: String): Type {
        return (cfg[key] ?: cfgDefaults[key]) as Type
    }
}
