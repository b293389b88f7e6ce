/*
 * Holds six nullable strings that are set only through the constructor and read only through the
 * getters below; with private fields and no setters, a user is changed by building a new one.
 */
package com.ixrizo.MiniUbar.Services

/**
 * One user as stored under users/<uid>. Riders have type "Rider- Auto Rickshaw", "Rider- Taxi" or
 * "Rider- Cargo Rickshaw"; share "OFF" hides the user from the map. Coordinates are kept as text.
 * Every field has a default, so the database can fill a new one through the no-argument constructor.
 */
class users(
    private var uid: String? = null,
    private var phone: String? = null,
    private var type: String? = null,
    private var share: String? = null,
    private var latitudes: String? = null,
    private var longitudes: String? = null
) {
    fun getuid() = uid
    fun getphone() = phone
    fun gettype() = type
    fun getshare() = share
    fun getlatitudes() = latitudes
    fun getlongitudes() = longitudes
}
