/*
 * Describes a batch of count mock contacts: a first id, optional lists of names, emails and
 * picture URLs whose entries may be null, and an area given by a center and latitude and longitude
 * ranges.
 */
package net.torbevan.apps.locatenow.mockers

import com.google.android.gms.maps.model.LatLng

data class ContactMockMassData(
    val idFirst: Long,
    val usernames: List<String?>? = null,
    val displayNames: List<String?>? = null,
    val emails: List<String?>? = null,
    val picUrls: List<String?>? = null,
    val count: Int,
    val areaCenter: LatLng,
    val areaLatRange: Float,
    val areaLonRange: Float,
)
