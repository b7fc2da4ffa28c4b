/*
 * Wraps one ExoPlayer as a process-wide singleton that plays either a single PlayerItem or a list
 * of URI strings, and ties playback to Android audio focus and headphone-unplug broadcasts. play
 * and playList load media and then go through startPlayer, which requests focus, registers the
 * noisy receiver and sends an analytics event; stop undoes those steps and gives focus back. The
 * focus listener, the duck timeout runnable and pause/resume share the flags isDucked,
 * pausedByFocus, isPaused and lostAudioFocus, so a focus loss can lower the volume or pause, and a
 * later gain restores it. notifyPlayerStateChanged records the state and fans it out to the
 * registered listeners.
 */
package com.ralvonor.playermanager.main.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.interfaces.PlayerInterface;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerManager implements PlayerInterface {

    public static final String TAG = PlayerManager.class.getName();
    /**
     * Created lazily by getInstance and kept for the life of the process, holding the Context
     * passed on the first call.
     */
    private static PlayerManager instance;

    private ExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    /**
     * Kept parallel with playlistMediaSourcesStrings: index i of the strings is the URI that
     * source i was built from, which getCurrentSource relies on to map the player's window index
     * back to a URI.
     */
    private ArrayList<MediaSource> playlistMediaSources;
    private ArrayList<String> playlistMediaSourcesStrings;
    private List<PlayerStateListener> playerStateListeners;
    /**
     * Set only through notifyPlayerStateChanged; stop() reads it to skip teardown when already
     * stopped.
     */
    private PlayerState state;
    private Context mContext;

    private boolean isInPIP;
    /**
     * Read by the duck branch of the focus listener, so a paused player is never ducked.
     */
    private boolean isPaused;
    private PlayerItem currentItem;

    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private AudioManagerFocusChangeListener audioManagerFocusChangeListener;

    /**
     * Starts true so the first startPlayer asks for focus; requestAudioFocusPlayer returns at once
     * while it is false.
     */
    private boolean lostAudioFocus = true;

    private BecomingNoisyReceiver becomingNoisyReceiver;

    // Handler & estado para ducking con timeout
    private Handler handler;
    private boolean pausedByFocus = false; // true if we paused because of focus change (so we can resume later)
    private boolean isDucked = false;
    /**
     * Volume saved before ducking, so a transient loss or a gain can put it back, e.g. 1.0 is
     * restored after ducking to 0.2.
     */
    private float preDuckVolume = 1.0f;
    /**
     * If a duck lasts this long without focus coming back, the runnable below turns it into a
     * pause.
     */
    private static final long DUCK_TO_PAUSE_MS = 750L;
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Posted on the main-thread handler; it only pauses when still ducked and still playing, and
     * sets pausedByFocus so the next AUDIOFOCUS_GAIN resumes. isDucked stays true here, so the
     * gain also restores preDuckVolume.
     */
    private final Runnable duckTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Si seguimos en ducking después del timeout -> pausamos
            if (isDucked && player != null && player.getPlayWhenReady()) {
                pausedByFocus = true;
                pause();
            }
        }
    };

    /**
     * The event listener is attached before any media is set; the stopped notification runs while
     * the listener list is still empty, so it only sets the state and clears the new lists.
     */
    private PlayerManager(Context context) {
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new PlayerEventListener(this));
        dataSourceFactory = new DefaultDataSource.Factory(context);
        playlistMediaSources = new ArrayList<>();
        playlistMediaSourcesStrings = new ArrayList<>();
        playerStateListeners = new CopyOnWriteArrayList<>();
        notifyPlayerStateChanged(PlayerState.stopped);
        mContext = context;
        isInPIP = false;
        handler = new Handler(Looper.getMainLooper());
        createAudioFocusManager();
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static PlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerManager(context);
        }
        return instance;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    private void clearPlayList() {
        if (playlistMediaSources != null && playlistMediaSourcesStrings != null) {
            playlistMediaSourcesStrings.clear();
            playlistMediaSources.clear();
        }
    }

    public boolean isInPIP() {
        return isInPIP;
    }

    public void setInPIP(boolean inPIP) {
        isInPIP = inPIP;
    }

    /**
     * The state is stored before listeners run, so a listener calling getState sees the new value;
     * entering stopped empties both playlist lists, which makes isPlayList false. The
     * CopyOnWriteArrayList lets a listener remove itself during this loop.
     */
    public void notifyPlayerStateChanged(PlayerState newState) {
        this.state = newState;
        if (newState.equals(PlayerState.stopped)) {
            clearPlayList();
        }
        for (PlayerStateListener playerStateListener : playerStateListeners) {
            playerStateListener.stateChanged(newState);
        }
    }

    public void addPlayerStateListener(PlayerStateListener playerStateListener) {
        // The contains check keeps a listener from being added twice and so being told of each
        // change twice.
        if (!playerStateListeners.contains(playerStateListener)) {
            playerStateListeners.add(playerStateListener);
        }
    }

    public void removePlayerStateListener(PlayerStateListener playerStateListener) {
        playerStateListeners.remove(playerStateListener);
    }

    @Override
    public void play(PlayerItem playerItem) {
        // Set before startPlayer so the analytics call there reads this item.
        setCurrentItem(playerItem);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(playerItem.getSource()));
        player.setMediaItem(mediaItem);
        startPlayer();
    }

    @Override
    public void playAd(String uri) {
    }

    private void startPlayer() {
        if (player != null) {
            // Si volvimos del ducking, asegurarnos de que el volumen sea 1 (si no hay duck activo)
            if (!isDucked) {
                player.setVolume(1.0f);
            }
            // playWhenReady is set before prepare, so playback begins as soon as buffering
            // finishes.
            player.setPlayWhenReady(true);
            isPaused = false;
            player.prepare();
            player.getPlaybackState();
            // If focus is denied, lostAudioFocus stays true and the next start asks again;
            // playback is started either way.
            requestAudioFocusPlayer();
            registerBecomingNoisyReceiver();

            if (currentItem != null) {
                // The label is the action text, a space, and the title with spaces turned into
                // underscores, e.g. action "play" and title "My Song" give "play My_Song".
                AnalyticsHelper.track(mContext, currentItem.getPlayEventTracking(),
                        currentItem.getPlayActionTracking() + " " + currentItem.getTitle().replace(" ", "_"));
            }
        }
    }

    @Override
    public void stop() {
        // The state guard makes repeated calls no-ops, so the stop event and the teardown run once
        // until the state leaves stopped.
        if (player != null && getState() != PlayerState.stopped) {
            if (currentItem != null) {
                AnalyticsHelper.track(mContext, currentItem.getStopEventTracking(),
                        currentItem.getStopActionTracking() + " " + currentItem.getTitle().replace(" ", "_"));
            }
            player.stop();
            // cancelar runnables/ducking state
            handler.removeCallbacks(duckTimeoutRunnable);
            // Ducking flags are cleared so a later AUDIOFOCUS_GAIN neither resumes nor restores a
            // stale volume.
            isDucked = false;
            pausedByFocus = false;
            player.setVolume(1.0f);
            clearPlayList();
            clearCurrentItem();
            unregisterBecomingNoisyReceiver();
            // Gives the focus back, so other apps resume; the next start asks for it again.
            lostAudioFocus = true;
            // On O and later the same request object used to gain focus is abandoned; otherwise
            // the listener-based call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(audioManagerFocusChangeListener);
            }
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            // Only playWhenReady is cleared; media, position and audio focus are kept, so resume
            // continues where it stopped. pausedByFocus is left to the callers.
            isPaused = true;
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            // Focus is not requested again here; it relies on focus still held or just regained.
            player.setPlayWhenReady(true);
            player.getPlaybackState();
            isPaused = false;
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public PlayerState getState() {
        return state;
    }

    @Override
    public String getCurrentSource() {
        String item = "";
        // In playlist mode the player's current window index picks the URI from the parallel
        // strings list; otherwise the single item's source is used, and "" is returned when
        // neither exists.
        if (isPlayList()) {
            int currentWindowIndex = player.getCurrentWindowIndex();
            if (currentWindowIndex <= playlistMediaSourcesStrings.size()) {
                item = playlistMediaSourcesStrings.get(currentWindowIndex);
            }
        } else if (currentItem != null) {
            item = currentItem.getSource();
        }
        return item;
    }

    @Override
    public void playList(List<String> mediaSources) {
        // Clearing first keeps the two lists aligned with the new list, and setMediaSources
        // replaces the player's whole timeline.
        clearPlayList();
        addPlaylistMediaSources(mediaSources);
        player.setMediaSources(playlistMediaSources);
        startPlayer();
    }

    @Override
    public boolean nextTrack() {
        Log.d(TAG, "nextTrack");
        boolean hasNext = true;
        int currentWindowIndex = player.getCurrentWindowIndex();
        int nextWindowIndex = currentWindowIndex + 1;
        // With 3 sources at index 1 it seeks to index 2 at position 0; at index 2 the next index 3
        // is past the end, so the ExoPlayer is stopped directly and false is returned, without the
        // teardown in stop().
        if (nextWindowIndex <= (this.playlistMediaSources.size() - 1)) {
            player.seekTo(nextWindowIndex, 0);
        } else {
            player.stop();
            hasNext = false;
        }
        return hasNext;
    }

    @Override
    public boolean previousTrack() {
        Log.d(TAG, "previousTrack");
        boolean hasPrevious = true;
        int currentWindowIndex = player.getCurrentWindowIndex();
        int previousWindowIndex = currentWindowIndex - 1;
        // At index 0 the previous index is -1, so the ExoPlayer is stopped and false is returned.
        if (previousWindowIndex >= 0) {
            player.seekTo(previousWindowIndex, 0);
        } else {
            player.stop();
            hasPrevious = false;
        }
        return hasPrevious;
    }

    private void clearCurrentItem() {
        this.currentItem = null;
    }

    public boolean isPlayList() {
        // Single-item play never fills this list, so it is true only after playList until the
        // state goes to stopped.
        return playlistMediaSources != null && !playlistMediaSources.isEmpty();
    }

    private void setCurrentItem(PlayerItem playerItem) {
        this.currentItem = playerItem;
    }

    private void addPlaylistMediaSources(List<String> playMediaSources) {
        // Each string is added to both lists in the same order, with each source built from the
        // shared data source factory.
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        for (String source : playMediaSources) {
            playlistMediaSourcesStrings.add(source);
            playlistMediaSources.add(mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(source))));
        }
    }

    private void createAudioFocusManager() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManagerFocusChangeListener = new AudioManagerFocusChangeListener();
    }

    private void registerBecomingNoisyReceiver() {
        // startPlayer runs on every play, so the null check keeps one registration; unregistering
        // nulls the field so the next start registers again.
        if (becomingNoisyReceiver == null) {
            becomingNoisyReceiver = new BecomingNoisyReceiver();
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mContext.registerReceiver(becomingNoisyReceiver, filter);
        }
    }

    private void unregisterBecomingNoisyReceiver() {
        if (becomingNoisyReceiver != null) {
            mContext.unregisterReceiver(becomingNoisyReceiver);
            becomingNoisyReceiver = null;
        }
    }

    private void requestAudioFocusPlayer() {
        if (!lostAudioFocus) {
            return; // Ya tenemos foco
        }

        if (audioManagerFocusChangeListener == null) {
            audioManagerFocusChangeListener = new AudioManagerFocusChangeListener();
        }
        if (audioManager == null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // AUDIOFOCUS_GAIN asks for long-term focus; setWillPauseWhenDucked(true) stops the
            // system from ducking automatically, so LOSS_TRANSIENT_CAN_DUCK reaches the listener
            // and the code below ducks itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioManagerFocusChangeListener)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(audioManagerFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // Any result other than granted, such as failed or delayed, leaves lostAudioFocus true.
        lostAudioFocus = (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private class AudioManagerFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // stop() only tears down when the state is not stopped, so focus is also set
                    // lost and abandoned here for the case where it was already stopped.
                    stop();
                    lostAudioFocus = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                        audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    } else {
                        audioManager.abandonAudioFocus(audioManagerFocusChangeListener);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // cancelar cualquier duck pendiente, y volver al volumen anterior
                    handler.removeCallbacks(duckTimeoutRunnable);
                    // The volume is restored before pausing so the later resume plays at the saved
                    // level.
                    if (isDucked && player != null) {
                        player.setVolume(preDuckVolume); // restore
                        isDucked = false;
                    }
                    // pausamos la reproducción y marcamos que se pausó por foco
                    if (player != null && player.getPlayWhenReady()) {
                        pausedByFocus = true;
                        pause();
                    }
                    onFocusLoss();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Bajamos el volumen (duck) en vez de pausar. Guardamos volumen actual.
                    if (player != null && !isPaused && !isDucked) {
                        preDuckVolume = player.getVolume();
                        player.setVolume(DUCK_VOLUME);
                        isDucked = true;
                    }
                    // reiniciamos cualquier timeout anterior y programamos uno nuevo
                    handler.removeCallbacks(duckTimeoutRunnable);
                    handler.postDelayed(duckTimeoutRunnable, DUCK_TO_PAUSE_MS);
                    onFocusLoss();
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Ganamos foco: cancelar timeout de pausa y restaurar volumen / reanudar
                    handler.removeCallbacks(duckTimeoutRunnable);
                    // Clearing lostAudioFocus stops the next startPlayer from asking for focus
                    // again.
                    onFocusGain();

                    // Si estábamos en ducked, restaurar volumen
                    if (isDucked && player != null) {
                        player.setVolume(preDuckVolume);
                        isDucked = false;
                    }

                    // Si pausamos por el foco, reanudamos la reproducción
                    if (pausedByFocus) {
                        resume();
                        pausedByFocus = false;
                    }
                    break;
            }
        }

        private void onFocusGain() {
            lostAudioFocus = false;
        }

        private void onFocusLoss() {
            lostAudioFocus = true;
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY arrives when audio output is about to move to the speaker, such
     * as when headphones are unplugged; it pauses without setting pausedByFocus, so regaining
     * focus does not resume.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }
}
