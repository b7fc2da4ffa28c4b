/*
 * An empty view model with no state or behaviour of its own.
 */
package ar.com.ralvonor.radiopopular.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

}
