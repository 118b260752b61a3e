/*
 * Fixed mock data set of four app users, passed to ContactMocker through ContactMockData. Three
 * users carry telemetry and the last has none. Ids are assigned after the list is built, and the
 * second argument holds the per-index change lists that ContactMocker replays.
 */
package net.torbevan.apps.locatenow.mockers.data

import java.util.Date

import net.torbevan.apps.locatenow.entities.AppUser
import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.mockers.ContactMockData
import net.torbevan.apps.locatenow.mockers.ContactMocker

val contactDataOne = ContactMockData(
    Contacts().apply {
        // List order fixes the ids below: 1000, 1001, 1002 and 1003.
        trackableUsers = listOf(
            AppUser().apply {
                username = "jackwane"
                displayName = "Jack"
                email = "jack@mailserver.mock"
                pic = "https://api.mockfiles.example/files/clientpics/00001/man01.png"
                telemetry = Telemetry().apply {
                    // Date() is evaluated once, when this top-level value is first initialized.
                    time = Date()
                    latitude = 44.0153191
                    longitude = -79.4492843
                    accuracy = 5f
                    batteryCharging = false
                    batteryLevel = 90
                }
            },
            AppUser().apply {
                username = "andy568"
                displayName = "Andy"
                email = "andy@mailserver.mock"
                pic = "https://api.mockfiles.example/files/clientpics/00001/man02.png"
                telemetry = Telemetry().apply {
                    time = Date()
                    latitude = 43.8566033
                    longitude = -79.3064752
                    accuracy = 5f
                    batteryCharging = false
                    batteryLevel = 50
                }
            },
            AppUser().apply {
                username = "mrsimon55"
                displayName = "Simon Ferrolino"
                email = "simon.f@mailserver.mock"
                pic = "https://api.mockfiles.example/files/clientpics/00001/man03.png"
                telemetry = Telemetry().apply {
                    time = Date()
                    latitude = 43.8996309
                    longitude = -78.8983856
                    accuracy = 5f
                    batteryCharging = false
                    batteryLevel = 30
                }
            },
            AppUser().apply {
                username = "emy35"
                displayName = "Emily T."
                email = "emiliatrabajo@mailserver.mock"
                // With no telemetry, applyTelemetryChange returns at once for this user, so even
                // its time is never refreshed.
                pic = "https://api.mockfiles.example/files/clientpics/00001/girl01.png"
            },
        ).also {
            // Each id is ContactMocker.ID_FIRST plus the user's position in the list, so
            // reordering users changes their ids.
            it.forEachIndexed { index, user -> user.id = ContactMocker.ID_FIRST + index }
        }
    },
    listOf(
        listOf(null),
        listOf()
    )
)
