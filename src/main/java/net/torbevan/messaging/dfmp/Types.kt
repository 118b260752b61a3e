/*
 * Holds the integer type codes that Dfmp matches on to choose a codec for each message.
 */
package net.torbevan.messaging.dfmp

class Types {
	companion object {
		const val LOC_TELEMETRY: Int = 20480
		const val TRACKING_REQUEST: Int = 20496

		const val CONTACT_REQUEST: Int = 4096
		const val CONTACT_REQUEST_RESPONSE: Int = 4097
		const val CONTACT_REVOCATION: Int = 4098
	}
}
