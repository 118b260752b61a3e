package net.torbevan.api.responses

/**
 * One device entry in a server response; unset fields stay zero or empty.
 */
class DeviceResponseElement {

    var id: Long = 0

    var display_name: String = ""
}
