package net.torbevan.messaging.dfmp.codecs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import net.torbevan.messaging.dfmp.codecs.base.BaseDfmpCodec
import net.torbevan.messaging.dfmp.data.LocTelemetryMsg
import net.torbevan.utils.readBoolean
import net.torbevan.utils.readDouble
import net.torbevan.utils.readFloat
import net.torbevan.utils.readInt
import net.torbevan.utils.writeBoolean
import net.torbevan.utils.writeDouble
import net.torbevan.utils.writeFloat
import net.torbevan.utils.writeInt

class LocTelemetryCodec : BaseDfmpCodec<LocTelemetryMsg>() {
	protected override fun encodeBody(msg: LocTelemetryMsg, stream: ByteArrayOutputStream) {
		// Missing position and motion values are sent as NaN so they differ from real zeros. A
		// missing battery level becomes 0 and missing charging becomes false.
		writeDouble(stream, msg.latitude ?: Double.NaN, ORDER_BYTES)
		writeDouble(stream, msg.longitude ?: Double.NaN, ORDER_BYTES)
		writeDouble(stream, msg.altitude ?: Double.NaN, ORDER_BYTES)
		writeFloat(stream, msg.accuracy ?: Float.NaN, ORDER_BYTES)
		writeFloat(stream, msg.bearing ?: Float.NaN, ORDER_BYTES)
		writeFloat(stream, msg.speed ?: Float.NaN, ORDER_BYTES)
		writeInt(stream, msg.batteryLevel ?: 0, ORDER_BYTES)
		writeBoolean(stream, msg.batteryCharging ?: false)
	}

	/**
	 * Order and widths must mirror encodeBody: three doubles, three floats, an int, a boolean.
	 * Missing values come back as NaN, 0 or false, never null.
	 */
	protected override fun decodeBody(msg: LocTelemetryMsg, stream: ByteArrayInputStream) {
		msg.latitude = readDouble(stream, ORDER_BYTES)
		msg.longitude = readDouble(stream, ORDER_BYTES)
		msg.altitude = readDouble(stream, ORDER_BYTES)
		msg.accuracy = readFloat(stream, ORDER_BYTES)
		msg.bearing = readFloat(stream, ORDER_BYTES)
		msg.speed = readFloat(stream, ORDER_BYTES)
		msg.batteryLevel = readInt(stream, ORDER_BYTES)
		msg.batteryCharging = readBoolean(stream)
	}

	protected override fun createMsgObject(): LocTelemetryMsg {
		return LocTelemetryMsg()
	}
}
