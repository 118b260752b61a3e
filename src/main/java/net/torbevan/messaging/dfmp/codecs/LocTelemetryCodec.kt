/*
 * Encodes a location telemetry body as a fixed sequence: three doubles for latitude, longitude and
 * altitude, three floats for accuracy, bearing and speed, an int battery level and a boolean
 * charging flag. Numbers are written with ORDER_BYTES, and decodeBody reads them back in the same
 * order.
 */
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
		// Missing readings are sent as NaN so that they stay distinct from a real zero. After
		// decoding they arrive as NaN, not null.
		stream.writeDouble(msg.latitude ?: Double.NaN, ORDER_BYTES)
		stream.writeDouble(msg.longitude ?: Double.NaN, ORDER_BYTES)
		stream.writeDouble(msg.altitude ?: Double.NaN, ORDER_BYTES)
		stream.writeFloat(msg.accuracy ?: Float.NaN, ORDER_BYTES)
		stream.writeFloat(msg.bearing ?: Float.NaN, ORDER_BYTES)
		stream.writeFloat(msg.speed ?: Float.NaN, ORDER_BYTES)
		// An absent battery level is sent as LocTelemetryMsg.BATTERY_LEVEL_UNDEFINED. An absent
		// charging flag becomes false, which looks the same as not charging.
		stream.writeInt(msg.batteryLevel ?: LocTelemetryMsg.BATTERY_LEVEL_UNDEFINED, ORDER_BYTES)
		stream.writeBoolean(msg.batteryCharging ?: false)
	}

	protected override fun decodeBody(msg: LocTelemetryMsg, stream: ByteArrayInputStream) {
		msg.latitude = stream.readDouble(ORDER_BYTES)
		msg.longitude = stream.readDouble(ORDER_BYTES)
		msg.altitude = stream.readDouble(ORDER_BYTES)
		msg.accuracy = stream.readFloat(ORDER_BYTES)
		msg.bearing = stream.readFloat(ORDER_BYTES)
		msg.speed = stream.readFloat(ORDER_BYTES)
		msg.batteryLevel = stream.readInt(ORDER_BYTES)
		msg.batteryCharging = stream.readBoolean()
	}

	protected override fun createMsgObject(): LocTelemetryMsg {
		return LocTelemetryMsg()
	}
}
