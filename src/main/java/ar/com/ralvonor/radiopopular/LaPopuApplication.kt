package ar.com.ralvonor.radiopopular

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class LaPopuApplication : Application()
