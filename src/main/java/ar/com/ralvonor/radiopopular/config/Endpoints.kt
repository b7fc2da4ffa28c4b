/*
 * Compile-time constants holding the two remote URLs the app uses.
 */
package ar.com.ralvonor.radiopopular.config

const val RADIO_PLIST_URL = "https://www.station.example/app/radio.asp"
const val URL_JOIN = "https://www.station.example/app/participa.xml"
