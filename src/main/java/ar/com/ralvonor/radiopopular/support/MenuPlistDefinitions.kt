/*
 * String constants naming the dictionary keys for menu entries, radio items and alarms, plus the
 * two values a component entry can take. Several keys share a string, so a value looked up under
 * one name is also found under its twin.
 */
package ar.com.ralvonor.radiopopular.support

const val TITLE_KEY = "title"
const val IMAGE_URI_KEY = "icon"
const val TRACK_ID_KEY = "trackId"
const val FRAGMENT_NAME_KEY = "view"
const val WEBVIEW_LINK_KEY = "link"
const val WALLPAPER_URI_KEY = "wallpaper"
const val COMPONENT_TYPE_KEY = "component"
const val MENU_URL_KEY = "menuUrl"

/**
 * Values compared against what is stored under COMPONENT_TYPE_KEY.
 */
const val WEBVIEW_COMPONENT = "webview"
const val NATIVE_COMPONENT = "native"

// --RadioItems inside the plist--
const val RADIO_URL_HOME_KEY = "urlHome"
const val RADIO_URL_PARAM_KEY = "urlParam"
const val RADIO_STREAM_KEY = "stream"
const val RADIO_IMAGE_URI_KEY = "img"
/**
 * Same string as TITLE_KEY.
 */
const val RADIO_TITLE_KEY = "title"
const val RADIO_DESCRIPTION_KEY = "description"
const val RADIO_HAS_ADD_KEY = "hasAd"
const val RADIO_AD_PREROLL_KEY = "adPreRoll"
const val RADIO_PLAY_EVENT_TRACKING_KEY = "playEvent"
const val RADIO_STOP_EVENT_TRACKING_KEY = "stopEvent"

const val ALARM_RINGTONE_KEY = "ringtone"
/**
 * Same string as RADIO_STREAM_KEY.
 */
const val ALARM_RADIO_KEY = "stream"
