/*
 * Parameter set for ContactMockMassData. Its ids start at ContactMocker.ID_FIRST, like those of
 * contactDataOne. It supplies pools of usernames, display names and emails, no picture URL, the
 * number 10, a centre point and two float values.
 */
package net.torbevan.apps.locatenow.mockers.data

import com.google.android.gms.maps.model.LatLng

import net.torbevan.apps.locatenow.mockers.ContactMockMassData
import net.torbevan.apps.locatenow.mockers.ContactMocker

val contactDataMass = ContactMockMassData(
    ContactMocker.ID_FIRST,
    listOf("me", "usr", "person", "someone", "better_person", "BestUserOfThePlatform"),
    listOf("Ann", "Mike", "Johanna", "Mitchell", "Christopher", "Sam Nixon", "Ray Mirelly", "Peter F. Servantes", "Emilio Murano Gutierrez"),
    listOf("me@me.moc", "person@mail.moc", "someoneyouknow@mail.moc", "watchthestart@everysinglenight.mo.ck"),
    null,
    10,
    LatLng(56.84646, 60.660233), // Yekaterinburg
    0.02f,
    0.06f
)
