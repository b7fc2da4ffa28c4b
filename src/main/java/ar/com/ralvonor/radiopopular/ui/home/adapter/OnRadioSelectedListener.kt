/*
 * Callback for taps on any clickable part of a radio row.
 */
package ar.com.ralvonor.radiopopular.ui.home.adapter

import ar.com.ralvonor.radiopopular.model.RadioItem

interface OnRadioSelectedListener {
    fun onProductSelected(radio: RadioItem)
}
