/*
 * Keeps background audio controllable from an ongoing foreground notification. onCreate injects
 * the playback manager and overlay factory, then builds the RemoteViews content and notification
 * builder that later calls change. Every start command re-reads the current background playable
 * from MediaPlaybackManager, refreshes the notification text and button intents, and then maps the
 * intent's action onto that playable's play delegate. The notification's play/pause and close
 * buttons send intents back to this same service, so user taps arrive through onStartCommand.
 */
package com.prilano.sport.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service
{
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    /**
     * These are static, so they are read when the class loads and the application instance must
     * already exist. They address the button intents explicitly to this service.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    public BackgroundAudioService()
    {
    }

    @Override
    public void onCreate()
    {
        // Injection must come first, since the factory and manager fields are null until it runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.expanded_content_image_view, R.drawable.rogersvlogo);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.rogers_pennant);
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);

        updatePlayable();
    }

    /**
     * If the manager has no background playable, the service stops itself and leaves _playable
     * null; onStartCommand checks for that before touching the delegate.
     */
    private void updatePlayable()
    {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null)
        {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        }
        else
        {
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);

            _remoteView.setTextViewText(R.id.expanded_content_title, title);
            _remoteView.setTextViewText(R.id.expanded_content_folio, _playable.getDisplaySubtext());


            // Both pending intents use request code 0 with FLAG_UPDATE_CURRENT. Their different
            // actions keep them distinct, so each button keeps its own intent while the extras are
            // refreshed on every call.
            Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.expanded_content_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.expanded_content_close,  PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Reusing id 11 here and in updatePlayState replaces the same notification instead of
            // posting a new one.
            startForeground(11, _builder.build());
        }
    }

    /**
     * Only the UPDATE_BACKGROUND_AUDIO_NOTIFICATION action reaches this method, and it relies on
     * _playable having just been set by updatePlayable in onStartCommand.
     */
    private void updatePlayState()
    {
        //Refresh the notification's play/pause icon for the current play state
        switch (_playable.getPlayDelegate().getPlayState())
        {
            case PLAYING:
                _remoteView.setImageViewResource(R.id.expanded_content_play_pause, 2130837522);
                break;

            case PAUSED:
                _remoteView.setImageViewResource(R.id.expanded_content_play_pause, R.drawable.rogers_pennant);
                break;

            case RESET:
                // A reset playable has nothing to show, so the service stops without posting the
                // notification again.
                stopSelf();
                return;
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After a sticky restart the intent can be null. The action is then null, no branch below
        // matches, and only the notification refresh runs.
        String action = intent != null ? intent.getAction() : null;
        updatePlayable();
        if (_playable == null)
        {
            return Service.START_STICKY;
        }

        final IPlayable playDelegate = _playable.getPlayDelegate();

        if ("TOGGLE_BACKGROUND_AUDIO".equals(action))
        {
            // Pauses while playing, resumes when paused, and stops the service once the playable
            // has been reset.
            switch (playDelegate.getPlayState())
            {
                case PLAYING:
                    playDelegate.pause();
                    break;

                case PAUSED:
                    playDelegate.play();
                    break;

                case RESET:
                    stopSelf();
                    break;
            }
        }
        else if ("PLAY_BACKGROUND_AUDIO".equals(action))
        {
            playDelegate.play();
        }
        else if ("PAUSE_BACKGROUND_AUDIO".equals(action))
        {
            playDelegate.pause();
        }
        else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action))
        {
            updatePlayState();
        }
        else if ("STOP_BACKGROUND_AUDIO".equals(action))
        {
            // Clearing the manager's playable means any later start command finds nothing and
            // stops the service again.
            playDelegate.reset();
            _mediaPlaybackManager.setBackgroundAudioPlayable(null);
            stopSelf();
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }
}
