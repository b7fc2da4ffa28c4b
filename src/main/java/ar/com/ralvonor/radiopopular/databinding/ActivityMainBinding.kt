/*
 * Inflates the main activity layout with no parent and keeps its root and the bottom navigation
 * bar, which is looked up once when inflate builds the binding.
 */
package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import ar.com.ralvonor.radiopopular.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class ActivityMainBinding private constructor(val root: View) {
    val bottomNav: BottomNavigationView = root.findViewById(R.id.bottom_nav)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflateRoot(inflater, R.layout.activity_main, null, false))
    }
}
