/*
 * Builds the radio list from a parsed property-list configuration. It takes the root's first
 * child, treats that child's value as a list, and turns each hierarchical entry into a RadioItem
 * read key by key. It keeps only the items that pass validation.
 */
package ar.com.ralvonor.radiopopular.model

import android.content.Context
import ar.com.ralvonor.radiopopular.support.RADIO_DESCRIPTION_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_IMAGE_URI_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_PLAY_EVENT_TRACKING_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_STOP_EVENT_TRACKING_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_STREAM_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_TITLE_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_URL_HOME_KEY
import ar.com.ralvonor.radiopopular.support.RADIO_URL_PARAM_KEY
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration
import org.apache.commons.configuration.HierarchicalConfiguration

object RadioItemsRepository {

    /**
     * The radios are the dicts of the array in the plist root's first child, the menu's counterpart
     * of updateMenusUrl's second child. Items that RadioItem.isValid refuses are left out; a plist
     * without radios gives null.
     */
    fun buildRadioContentFromPlist(plist: XMLPropertyListNoValidateConfiguration, context: Context): List<RadioItem>? {
        // A root with no children, or a first child whose value is not a list, leaves radios null,
        // so the method returns null.
        val radios = if (plist.root.hasChildren()) plist.root.getChild(0).value as? List<*> else null
        // Entries that are not HierarchicalConfiguration are dropped. A missing key reads as an
        // empty string, and each new item starts neither buffering nor playing. An array with no
        // valid entries gives an empty list, not null.
        return radios?.filterIsInstance<HierarchicalConfiguration>()?.map { radio ->
            RadioItem(
                radio.getString(RADIO_TITLE_KEY, ""),
                radio.getString(RADIO_DESCRIPTION_KEY, ""),
                radio.getString(RADIO_STREAM_KEY, ""),
                radio.getString(RADIO_IMAGE_URI_KEY, ""),
                radio.getString(RADIO_URL_HOME_KEY, ""),
                radio.getString(RADIO_URL_PARAM_KEY, ""),
                radio.getString(RADIO_PLAY_EVENT_TRACKING_KEY, ""),
                radio.getString(RADIO_STOP_EVENT_TRACKING_KEY, ""),
                buffering = false,
                playing = false
            )
        }?.filter { it.isValid() }
    }
}
