/*
 * Implements IPlayer on the platform MediaPlayer for unencrypted streams; playSecured always
 * throws. play(surface, url) records the URL and surface holder, keeps the holder in step with the
 * surface through a callback, then builds a fresh MediaPlayer, binds the holder, sets the data
 * source and prepares asynchronously; once prepared, the prepared listener runs and playback
 * starts. MediaPlayer callbacks become IPlayer.Message events for the one event listener. stop()
 * and the error handler release the MediaPlayer and clear both listeners, leaving mediaPlayer null
 * so later calls only log or, for resume(), start over.
 */
package tv.dalbenia.android.player;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.inmite.android.fw.DebugLog;

/**
 * Player based on {@link android.media.MediaPlayer} class. This class is a wrapper around {@link android.media.MediaPlayer}
 * All player related methods call corresponding methods on {@link android.media.MediaPlayer} if the mediaPlayer has been created.
 */
public class Player implements IPlayer {

    // secured playback is not supported
    @Override
    public void playSecured(SurfaceView surface, String secureMediaURL) throws UnsupportedOperationException {
        DebugLog.d("Player", "Secured playback content not supported");
        // Thrown whatever the arguments; unencrypted playback goes through play() instead.
        throw new UnsupportedOperationException("Secured playback content not supported");
    }

    @Override
    public void play(SurfaceView surface, String mediaURL) {
        DebugLog.d("Player", "Player.play " + mediaURL);
        this.mediaUrl = mediaURL;
        // The old surface's callback is detached first so that destroying that surface can no
        // longer null out display once a new surface is in use.
        if (this.surface != null && surfaceCallback != null) {
            this.surface.getHolder().removeCallback(surfaceCallback);
        }
        this.surface = surface;
        // display can be replaced later by the callback below: set again on surfaceCreated,
        // cleared on surfaceDestroyed.
        display = surface.getHolder();
        if (mDisplayWidth == 0 || mDisplayHeight == 0) {
        }

        // Each call replaces the callback registered by the previous call.
        surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Locks the same monitor as the check-and-bind step in play(), so display cannot
                // be cleared between its null check and mediaPlayer.setDisplay.
                synchronized (Player.this) {
                    Player.this.display = null;
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                DebugLog.d("Player", "Player.play - surface created.");
                // The new holder is only bound to a MediaPlayer when play() next builds one; a
                // player that already exists is not rebound here.
                Player.this.display = holder;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                DebugLog.d("Player", "Player.play - surface changed.");
            }
        };
        display.addCallback(surfaceCallback);
        play();
    }

    private void play() {
        DebugLog.d("Player", "PLAY");
        // When a MediaPlayer already exists this goes through stop(), which also clears both
        // listeners, so the prepared-listener check below then finds none.
        createMediaPlayer();
        synchronized (this) {
            if (display != null) {
                try {
                    mediaPlayer.setDisplay(display);
                } catch (Exception e) {
                    DebugLog.e("Player", "Error when setting display");
                }
            } else {
                DebugLog.e("Player", "Display not null.");
            }
        }
        // keep the screen on during playback
        mediaPlayer.setScreenOnWhilePlaying(true);
        // install a default listener if none has been set
        if (preparedListener == null) {
            // setPreparedListener is what attaches the MediaPlayer onPrepared callback, and that
            // callback starts playback, so it is called even when the caller set no listener;
            // without it the prepared stream would never start.
            setPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared() {
                    DebugLog.d("Player", "Listener not set!");
                }
            });
        } else {
            // Re-applies the kept listener so the newly created MediaPlayer gets its onPrepared
            // callback.
            setPreparedListener(preparedListener);
        }
        try {
            // A failure here is logged and reported as EVENT_ENGINE_ERROR; preparation is then
            // skipped.
            mediaPlayer.setDataSource(mediaUrl);
        } catch (Exception e) {
            e.printStackTrace();
            message(Message.EVENT_ENGINE_ERROR);
            return;
        }

        try {
            // Preparation finishes later in the callback attached above, which notifies the
            // listener and then calls start(); an IllegalStateException here is reported as
            // EVENT_ENGINE_ERROR.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            message(Message.EVENT_ENGINE_ERROR);
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        } else {
            DebugLog.d("Player", "pause(): media player not yet created.");
        }
    }

    @Override
    public void resume() {
        // With a player, start() continues it; without one (never created, stopped, or released
        // after an error), play() rebuilds it from the stored mediaUrl and display.
        if (mediaPlayer != null) {
            try {
                DebugLog.d("Player", "RESUME");
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                DebugLog.e("Player", "player.start() failed due to IllegalState.");
                message(Message.EVENT_ENGINE_ERROR);
            }
        } else {
            // player not created yet: start playback
            play();
            DebugLog.d("Player", "resume(): media player not yet created.");
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            try {
                // MediaPlayer.stop() is only called while playing; a player whose state rejects
                // isPlaying() still goes on to be released.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                // ignored, the player is released anyway
            }
            DebugLog.d("Player", "stop(): releasing player.");
            // give ability to receive new instance of listener if app returns to this activity / view
            preparedListener = null;
            eventListener = null;
            // A released instance cannot be reused, so the field is nulled and later calls take
            // their not-yet-created branch until play() runs again.
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            DebugLog.d("Player", "stop(): media player not yet created.");
        }
    }

    @Override
    public void seekTo(int videoPosition) {
        if (mediaPlayer != null) {
            try {
                // A non-positive duration is only logged; the seek is still passed on to
                // MediaPlayer.
                if (mediaPlayer.getDuration() <= 0) {
                    DebugLog.e("Player", "attempt to seek in live TV / start over TV.");
                }
                mediaPlayer.seekTo(videoPosition);
            } catch (IllegalStateException e) {
                DebugLog.e("Player", "player.getDuration() failed due to IllegalState.");
                message(Message.EVENT_ENGINE_ERROR);
            }

        } else {
            DebugLog.d("Player", "seekTo(): media player not yet created.");
        }
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        // A position is reported only when getDuration() is positive; with no player, a failed
        // query or a duration of 0, the result is 0 even while playing.
        if (getDuration() > 0) {
            if (mediaPlayer != null) {
                try {
                    position = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    position = 0;
                }
            } else {
                DebugLog.d("Player", "getCurrentPosition(): media player not yet created.");
            }
        }
        return position;
    }

    @Override
    public int getDuration() {
        // 0 covers both a missing player and a MediaPlayer that rejects getDuration() in its
        // current state.
        int duration = 0;
        if (mediaPlayer != null) {
            try {
                duration = mediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                duration = 0;
            }
        } else {
            DebugLog.d("Player", "getDurtion(): media player not yet created.");
        }
        return duration;
    }

    @Override
    public void setRect(int x, int y, int width, int height) {
        DebugLog.d("Player", "Player.setRect");
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        DebugLog.d("Player", "Player.setFullscreen");
    }

    @Override
    public void setFullScreenSize(int width, int height) {
        // The size is only stored; the MediaPlayer is not resized here.
        this.mDisplayWidth = width;
        this.mDisplayHeight = height;
        DebugLog.d("Player", "Player.setFullScreenSize");
    }

    @Override
    public void setDisplay(SurfaceHolder display) {
        // Takes effect only when play() next binds display to a new MediaPlayer; the surface
        // callback installed by play(surface, url) may overwrite it.
        this.display = display;
    }

    @Override
    public void setEventListener(OnEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void setPreparedListener(OnPreparedListener listener) {
        // The field is kept even without a MediaPlayer so that play() can attach it to the one it
        // creates.
        preparedListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer me) {
                    DebugLog.d("Player", "PREPARED");
                    // me is the prepared MediaPlayer; preparedListener is read at preparation
                    // time, so the listener set most recently is the one notified.
                    mediaPlayer = me;
                    if (preparedListener != null) {
                        preparedListener.onPrepared();
                    }
                    // Playback starts here once the listener returns, with no separate resume()
                    // needed.
                    me.start();
                }
            });
        }
    }

    @Override
    public void setAspectRatio(int parameter1Type, int parameter1Value) {
        // not supported in MediaPlayer
    }

    /**
     * Events are dropped while no listener is set, including after stop() or an error has cleared
     * it.
     */
    private void message(Message message) {
        if (eventListener != null) {
            eventListener.onEvent(new PlayerEvent(message));
        }
    }

    /**
     * Helper method for creating media player. Creates media player and after that sets all listeners and callbacks.
     */
    private void createMediaPlayer() {
        // Only one MediaPlayer is kept: any previous one is stopped and released before the new
        // one is made.
        if (mediaPlayer != null) {
            stop();
        }

        mediaPlayer = new MediaPlayer();
        DebugLog.d("Player", "CREATED");
        // On older systems these two listeners are not installed, so buffering start and end are
        // not reported from info codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            CustomBufferingListener bufferingListener = new CustomBufferingListener();
            mediaPlayer.setOnInfoListener(bufferingListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                message(Message.EVENT_PLAY_COMPLETE);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    // ignored, the player is released anyway
                }
                // The error is sent before eventListener is cleared just below; swapping these
                // steps would drop the event.
                message(Message.EVENT_ENGINE_ERROR);
                DebugLog.d("Player", "onError(): releasing player.");
                // give ability to receive new instance of listener if app returns to this activity / view
                preparedListener = null;
                eventListener = null;
                mediaPlayer.release();
                // The callback parameter shadows the field, so the field is reached through
                // Player.this.
                Player.this.mediaPlayer = null;
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and no EVENT_PLAY_COMPLETE follows.
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                message(Message.EVENT_SEEK_COMPLETE);
                // buffering is also reported as finished after a seek
                message(Message.EVENT_BUFFERING_END);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // subtitles listener is available from API 16
            mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {

                @Override
                public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
                    if (eventListener != null) {
                        // Each timed-text update becomes a SubtitleInfoEvent carrying its text.
                        eventListener.onEvent(new SubtitleInfoEvent(Message.EVENT_SUBTITLE_UPDATE, timedText.getText()));
                    }
                }
            });
        }
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
                // w, h only if videoWidth > 0 and videoHeight > 0
                if (eventListener != null && videoWidth > 0 && videoHeight > 0) {
                    eventListener.onEvent(new VideoSizeChangedEvent(Message.EVENT_SET_VIDEO_SIZE, videoWidth, videoHeight));
                } else {
                    // This branch also runs for valid sizes when no event listener is set.
                    DebugLog.e("Player", "Video size change, but values are invalid - w: " + videoWidth + " h: " + videoHeight);
                }
            }
        });
    }

    /**
     * Helper class used on devices that have Gingerbread or higher version of OS installed for decision when buffering has finished.
     */
    class CustomBufferingListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

        /**
         * Playback position in milliseconds when buffering last started; 0 until the first
         * MEDIA_INFO_BUFFERING_START.
         */
        int stopPos = 0;

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // For example, buffering that starts at 5000 ms sets stopPos to 5000; an update at
            // position 5200 then reports EVENT_BUFFERING_END, while one still at 5000 reports
            // nothing.
            if (mp.getCurrentPosition() > stopPos) {
                // sending EVENT_BUFFERING_END more than once shouldn't be problem; finishing buffering when it is already finished
                message(Message.EVENT_BUFFERING_END);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                message(Message.EVENT_BUFFERING_START);
                stopPos = mp.getCurrentPosition();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // A buffering end or the first rendered video frame both end buffering and signal
                // that rendering started.
                message(Message.EVENT_BUFFERING_END);
                message(Message.EVENT_START_RENDERING);
            } else {
                // check if player actually moved past the position where buffering started
                if (mp.getCurrentPosition() > stopPos) {
                    // sending EVENT_BUFFERING_END more than once shouldn't be problem; finishing buffering when it is already finished
                    message(Message.EVENT_BUFFERING_END);
                }
            }
            // don't consume event. let another listener receive this event.
            return false;
        }
    }

    /**
     * The single event listener; cleared by stop() and by the error handler.
     */
    private OnEventListener eventListener;

    private OnPreparedListener preparedListener;

    /**
     * Null before the first play() and after stop() or an error has released it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Kept so resume() can rebuild the player without being given the URL again.
     */
    private String mediaUrl;

    /**
     * Shared with the surface callback; the clearing in surfaceDestroyed and the bind in play()
     * are synchronized on this Player.
     */
    private SurfaceHolder display;

    private SurfaceView surface;

    /**
     * Remembered so the next play(surface, url) can unregister it from the previous surface.
     */
    private SurfaceHolder.Callback surfaceCallback;

    private int mDisplayWidth;

    private int mDisplayHeight;

}
