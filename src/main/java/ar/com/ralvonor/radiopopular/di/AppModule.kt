/*
 * Tells Hilt how to build the player and the notification helper, each once per application
 * component and from the application context. The service and any other injection sites therefore
 * share them.
 */
package ar.com.ralvonor.radiopopular.di

import android.content.Context
import ar.com.ralvonor.radiopopular.notification.WidgetNotification
import com.ralvonor.playermanager.main.support.PlayerManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    
    @Provides
    @Singleton
    fun providePlayer(@ApplicationContext appContext: Context): PlayerManager {
        return PlayerManager.getInstance(appContext)
    }

    @Provides
    @Singleton
    fun provideWidgetNotification(@ApplicationContext appContext: Context): WidgetNotification {
        return WidgetNotification(appContext)
    }
}
