/*
 * Holds the byte sizes of primitive numbers and the little-endian byte order used within this
 * module.
 */
package net.torbevan.utils

import java.nio.ByteOrder

object ByteConstants {
	const val SIZE_INT = Int.SIZE_BYTES
	const val SIZE_LONG = Long.SIZE_BYTES
	const val SIZE_FLOAT = Float.SIZE_BYTES
	const val SIZE_DOUBLE = Double.SIZE_BYTES

	internal val ORDER_DEFAULT: ByteOrder = ByteOrder.LITTLE_ENDIAN
}
