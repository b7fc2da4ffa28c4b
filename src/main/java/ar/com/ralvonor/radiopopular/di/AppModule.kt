package ar.com.ralvonor.radiopopular.di

import android.content.Context
import ar.com.ralvonor.radiopopular.notification.WidgetNotification
import com.ralvonor.playermanager.main.support.PlayerManager
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object AppModule {
    
    /**
     * Singleton scope makes every injection point in the component share this one PlayerManager.
     */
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
