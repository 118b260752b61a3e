package net.torbevan.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConcurrentUtils {
    companion object {
        /**
         * Runs the block on the main thread and returns once it has run.
         */
        suspend fun withMainContext(block: () -> Unit) = withContext(Dispatchers.Main) { block() }
    }
}
