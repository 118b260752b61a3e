/*
 * Client tagged with the DEVICE type code and no fields of its own.
 */
package net.torbevan.entities

import net.torbevan.data.constants.ClientTypes
import net.torbevan.entities.base.DisplayableClient

open class Device: DisplayableClient(ClientTypes.DEVICE) {

}
