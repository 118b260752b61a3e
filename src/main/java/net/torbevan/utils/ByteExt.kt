/*
 * Converts numbers, booleans and length-prefixed UTF-8 strings to and from raw bytes, using
 * ByteBuffer for floating point values and manual shifting for integers so that widths under eight
 * bytes are possible. The stream readers pull a fixed number of bytes from a ByteArrayInputStream
 * and hand them to the ByteArray decoders, and the stream writers mirror them on
 * ByteArrayOutputStream. Byte order defaults to ByteConstants.ORDER_DEFAULT throughout, so a value
 * must be read back with the same order and width it was written with.
 */
package net.torbevan.utils

import androidx.core.math.MathUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/* convert between byte arrays and other small types */
fun Double.toBytes(order: ByteOrder = ByteConstants.ORDER_DEFAULT): ByteArray =
    ByteBuffer.allocate(Double.SIZE_BYTES).order(order).putDouble(this).array()

fun Float.toBytes(order: ByteOrder = ByteConstants.ORDER_DEFAULT): ByteArray =
    ByteBuffer.allocate(Float.SIZE_BYTES).order(order).putFloat(this).array()

fun ByteArray.toLong(
    order: ByteOrder = ByteConstants.ORDER_DEFAULT,
    size: Int = Long.SIZE_BYTES
): Long {
    // Builds the value from the first size bytes, masking each byte to 0..255 before shifting so
    // that sign extension does not fill the higher bits with ones. Example: bytes 01 02 with size
    // 2 give 0x0102 = 258 big-endian and 0x0201 = 513 little-endian. The array must hold at least
    // size bytes.
    var result = 0L
    for (i in 0 until size) {
        val shift = if (order == ByteOrder.LITTLE_ENDIAN) i * Byte.SIZE_BITS else (size - 1 - i) * Byte.SIZE_BITS
        result = result or ((this[i].toLong() and 0xFF) shl shift)
    }
    return result
}

fun ByteArray.toInt(
    order: ByteOrder = ByteConstants.ORDER_DEFAULT,
    size: Int = Int.SIZE_BYTES
): Int = this.toLong(order, size).toInt()

fun ByteArray.toFloat(order: ByteOrder = ByteConstants.ORDER_DEFAULT): Float =
    ByteBuffer.wrap(this).order(order).float

fun ByteArray.toDouble(order: ByteOrder = ByteConstants.ORDER_DEFAULT): Double =
    ByteBuffer.wrap(this).order(order).double

/* read value from the stream in the given byte order */
fun ByteArrayInputStream.readLong(
    order: ByteOrder = ByteConstants.ORDER_DEFAULT,
    size: Int = Long.SIZE_BYTES
): Long {
    // Widths are clamped to 1..8, so a size of 0 still reads one byte and a size of 12 reads
    // eight.
    val readSize = MathUtils.clamp(size, 1, Long.SIZE_BYTES)
    val bytes = ByteArray(readSize).also { this.read(it, 0, readSize) }
    return bytes.toLong(order, readSize)
}

fun ByteArrayInputStream.readInt(
    order: ByteOrder = ByteConstants.ORDER_DEFAULT,
    size: Int = Int.SIZE_BYTES
): Int {
    val readSize = MathUtils.clamp(size, 1, Int.SIZE_BYTES)
    val bytes = ByteArray(readSize).also { this.read(it, 0, readSize) }
    return bytes.toInt(order, readSize)
}

fun ByteArrayInputStream.readFloat(order: ByteOrder = ByteConstants.ORDER_DEFAULT): Float {
    val bytes = ByteArray(Float.SIZE_BYTES).also { this.read(it, 0, Float.SIZE_BYTES) }
    return bytes.toFloat(order)
}

fun ByteArrayInputStream.readDouble(order: ByteOrder = ByteConstants.ORDER_DEFAULT): Double {
    val bytes = ByteArray(Double.SIZE_BYTES).also { this.read(it, 0, Double.SIZE_BYTES) }
    return bytes.toDouble(order)
}

fun ByteArrayInputStream.readBoolean(): Boolean =
    ByteArray(Int.SIZE_BYTES).also { this.read(it, 0, 1) }.toInt() == 1


/* read string with 4bytes size at first 4bytes  */
fun ByteArrayInputStream.readStringWithSize(): String {
    // The four-byte length prefix is read in the default order, which matches how
    // writeStringWithSize writes it.
    val size = this.readInt()
    if (size == 0) return ""
    val bytes = ByteArray(size).also { this.read(it, 0, size) }
    return String(bytes, Charsets.UTF_8)
}

/* write value to the stream in the given byte order */
fun ByteArrayOutputStream.writeLong(
    value: Long,
    order: ByteOrder = ByteConstants.ORDER_DEFAULT,
    size: Int = Long.SIZE_BYTES
) {
    // Writes only the low writeSize bytes of value. For 0x1234 with size 2, big-endian order
    // writes 12 and then 34.
    val writeSize = MathUtils.clamp(size, 1, Long.SIZE_BYTES)
    for (i in 0 until writeSize) {
        val shift = if (order == ByteOrder.LITTLE_ENDIAN) i * Byte.SIZE_BITS else (writeSize - 1 - i) * Byte.SIZE_BITS
        this.write(((value shr shift) and 0xFF).toInt())
    }
}

fun ByteArrayOutputStream.writeInt(
    value: Int,
    order: ByteOrder = ByteConstants.ORDER_DEFAULT,
    size: Int = Int.SIZE_BYTES
) = this.writeLong(value.toLong(), order, MathUtils.clamp(size, 1, Int.SIZE_BYTES))

fun ByteArrayOutputStream.writeFloat(value: Float, order: ByteOrder = ByteConstants.ORDER_DEFAULT) =
    this.write(value.toBytes(order))

fun ByteArrayOutputStream.writeDouble(
    value: Double,
    order: ByteOrder = ByteConstants.ORDER_DEFAULT
) = this.write(value.toBytes(order))

fun ByteArrayOutputStream.writeBoolean(value: Boolean) = this.write(if (value) 1 else 0)

/* write string with 4byte size at first 4bytes  */
fun ByteArrayOutputStream.writeStringWithSize(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    this.writeInt(bytes.size)
    this.write(bytes)
}
