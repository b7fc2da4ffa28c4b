package ar.com.ralvonor.radiopopular.databinding

import android.view.View

/** The loading view that fragment_home includes. */
class LoadingBinding(val root: View)
