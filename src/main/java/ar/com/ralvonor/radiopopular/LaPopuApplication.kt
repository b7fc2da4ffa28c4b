/*
 * Application class that starts Hilt dependency injection for the whole app.
 */
package ar.com.ralvonor.radiopopular

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class LaPopuApplication : Hilt_LaPopuApplication()
