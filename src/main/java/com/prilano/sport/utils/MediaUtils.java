/*
 * Wraps the system audio service, which is fetched once when the object is built. It registers a
 * broadcast receiver's class as the target for media buttons. It also builds and registers a
 * remote control client whose pending intent sends media button broadcasts to that same class. It
 * creates fresh media players and starts the background audio service for a playable's overlay
 * URI. registerRemoteControlClient performs the plain media button registration first.
 * unregisterRemoteControlClient expects the client that registerRemoteControlClient returned.
 */
package com.prilano.sport.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.overlays.AudioPlayable;
import com.prilano.sport.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {
    
    
    /**
     *Main audio manager
     */
    private final AudioManager _audioManager;
    
	@Inject
	public MediaUtils() {
	    _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	}

    /**
     * Registers this receiver to receive media button events. This receiver must be enabled.
     * 
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver br) {
        // Only the receiver's class name and the app's package are used, so the component names
        // the receiver class, not the instance passed in.
        ComponentName mediaButtonReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(), br.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }
    
    /**
     * Registers this receiver as a remote control client, allowing receiving of media button events.
     * This receiver must be enabled.
     * 
     */
    @SuppressLint("NewApi")
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver b) {
        registerMediaButtonEventReceiver(b);
        
        final ComponentName mediaButtonReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(), b.getClass().getName());
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // With request code 0 and no flags, an equal intent from an earlier call resolves to the
        // same pending intent that the system already holds.
        final PendingIntent mButtonIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        
        RemoteControlClient rcc = new RemoteControlClient(mButtonIntent);
        _audioManager.registerRemoteControlClient(rcc);
        // Only play, pause and stop are advertised as transport controls.
        rcc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        return rcc;
    }
    
    /**
     * Unregister remote control client
     * 
     */
    @SuppressLint("NewApi")
    public void unregisterRemoteControlClient(RemoteControlClient rcc) {
        _audioManager.unregisterRemoteControlClient(rcc);
    }

    /**
     * 
     * @return audio manager
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }
    
    /**
     * Returns media player instance
     * 
     * @return media player
     */
    public MediaPlayer getMediaPlayer() {
        // Each call returns a new, unprepared player, which the caller owns and must release.
        return new MediaPlayer();
    }

    /**
     * Start background running audio service.
     * 
     */
    public void startBackgroundAudioService(final AudioPlayable playable, final String action) {
        Intent i = new Intent(action);
        // If the overlay uri is null, String.valueOf stores the text "null" instead of throwing.
        i.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        // Setting the package and class names makes this an explicit intent, while the action
        // carries the operation the caller asked for.
        i.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(i);
    }

}
