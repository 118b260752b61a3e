/*
 * String helpers that turn blank text into null, add a leading @ when it is missing, and append a
 * suffix only when it is absent.
 */
package net.torbevan.utils

fun String?.toNullIfBlank(): String? = if (isNullOrBlank()) null else this

fun String.formatUsername(): String = if (isNotBlank() && this[0] != '@') '@' + this else this

fun String.appendIfNot(suffix: String): String = if (!endsWith(suffix)) this + suffix else this
