/*
 * Base for persisters over a private SharedPreferences file; withEditor applies a batch of edits
 * and commits them synchronously.
 */
package net.torbevan.data.base

import android.content.Context
import android.content.SharedPreferences

abstract class BaseSharedPrefsPersister(context: Context, name: String) :
    IPersister {

    protected val sharedPrefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    protected fun withEditor(code: SharedPreferences.Editor.() -> Unit) {
        val editor = sharedPrefs.edit()
        code(editor)
        editor.commit()
    }

    companion object {

        /**
         * A blank subkey returns persisterKey unchanged; otherwise ("user", "id") gives "user_id".
         */
        fun prefsKey(persisterKey: String, subkey: String = ""): String {
            return if (subkey.isNotBlank()) "${persisterKey}_$subkey" else persisterKey
        }
    }
}
