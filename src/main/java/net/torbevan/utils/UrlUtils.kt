/*
 * Builds a Gravatar avatar URL from a value that may carry a "gravatar:" prefix.
 */
package net.torbevan.utils

class UrlUtils {
    companion object {
        private val BASEURL_GRAVATAR = "https://www.gravatar.com/avatar/"

        fun generateGravatarUrl(value: String, prefixMandatory: Boolean): String? {
            // With prefixMandatory, a value without the prefix gives null; otherwise "abc" and
            // "gravatar:abc" both give the base URL followed by "abc".
            if (prefixMandatory && !value.startsWith("gravatar:"))
                return null

            return value.removePrefix("gravatar:").let {
                "$BASEURL_GRAVATAR$it"
            }
        }
    }
}
