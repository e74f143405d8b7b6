package tv.dalbenia.android.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * IPlayer interface defines behavior video player should provide.
 *
 * There are two ways how App can play media. First, if player capable of the secured playback exists on the device, method <code>playSecured()</code> can be called. If capable player we are looking for does not exist, then it is not possible to do a secured playback on device. So second way of playing media exists. App should
 * call method <code>play()</code>.
 */
public interface IPlayer {

	/**
	 * Message codes describing player behavior.
	 */
	enum Message {
		/**
		 * This event signals that a new current subtitle should be displayed (transferred).
		 */
		EVENT_SUBTITLE_UPDATE,

		/**
		 * The player has reached the end of the stream.
		 */
		EVENT_PLAY_COMPLETE,

		/**
		 * DRM exception.
		 */
		EVENT_DRM_ERROR,

		/**
		 * Rendering of the stream started.
		 */
		EVENT_START_RENDERING,

		/**
		 * EVENT_BUFFERING_START signals the start of a buffering process if player pauses playback of a media resource due to lack of data.
		 */
		EVENT_BUFFERING_START,

		/**
		 * EVENT_BUFFERING_END signals the end of a buffering process if player has the necessary data again for resuming playback.
		 */
		EVENT_BUFFERING_END,

		/**
		 * Network connection is broken.
		 */
		EVENT_NETWORK_BROKEN,

		/**
		 * This event signals that pure audio track was detected and it has started rendering.
		 */
		EVENT_PURE_AUDIO_RENDERING,

		/**
		 * Call for new bit rate adaptation execution.
		 */
		EVENT_BITRATE_ADAPTATION,

		/**
		 * This event describes the current buffering progress in a percentage.
		 */
		EVENT_BUFFERING_UPDATE,

		/**
		 * The player has encountered a problem with playing a stream.
		 */
		EVENT_ENGINE_ERROR,

		/**
		 * This status signals that a seek operation completed. EVENT_SEEK_COMPLETE will be emitted after each successful seek operation.
		 */
		EVENT_SEEK_COMPLETE,

		/**
		 * This event signals that video size changed during play. It could be also called multiple times.
		 */
		EVENT_SET_VIDEO_SIZE,

		/**
		 * The event for updating aspect ratio.
		 */
		EVENT_SET_ASPECT,

		/**
		 * Status update of the player.
		 */
		EVENT_STATUS_UPDATE,

		/**
		 * Undefined event.
		 */
		EVENT_UNDEFINED,

		/**
		 * This event signals that a video frame has been rendered.
		 */
		EVENT_VIDEO_RENDER
	}

	/**
	 * PlayerEvent objects provides information to listener about occurred event. Listener should check for additional information on PlayerEvent by given event type.
	 */
	class PlayerEvent {

		/**
		 * Event type.
		 */
		private final Message message;

		/**
		 * message may be null. The protected subclass constructors pass null, so those events must
		 * be recognised with instanceof rather than by queryEvent().
		 */
		public PlayerEvent(Message message) {

			this.message = message;
		}

		/**
		 * Listeners route on this value. It is null for events built by the no-argument subclass
		 * constructors.
		 */
		public Message queryEvent() {

			return message;
		}
	}

	/**
	 * Event class. That class will be passed to OnEventListener if media player are playing pure audio.
	 *
	 * @see PlayerEvent
	 * @see OnEventListener
	 */
	class PureAudioEvent extends PlayerEvent {

		/**
		 * Private and assigned nowhere in this class, so getStatus() returns whatever it was
		 * initialised to.
		 */
		private int status;

		/**
		 * Note: this message will have one of the states:<br> {0} = audio only rendering - first chunk<br> {1} = audio only rendering - all chunks have been parsed<br>
		 *
		 * @return pure audio status.
		 */
		public int getStatus() {

			return status;
		}

		/**
		 * Constructs the PureAudioEvent object.
		 */
		protected PureAudioEvent() {

			// No Message is passed, so queryEvent() returns null for this event.
			super(null);
		}
	}

	/**
	 * Event class. That class will be passed to OnEventListener if media player encounterd Bitrate adaptation event.
	 *
	 * @see PlayerEvent
	 * @see OnEventListener
	 */
	class BitrateAdaptationEvent extends PlayerEvent {

		private int bitrate;

		/**
		 * Message integer value pair containing new selected bitrate.
		 *
		 * @return selected (new) bitrate.
		 */
		public int getNewBitrate() {

			return bitrate;
		}

		/**
		 * Constructs the BitrateAdaptationEvent object.
		 */
		protected BitrateAdaptationEvent() {

			// Passes a null Message, like the other protected event constructors.
			super(null);
		}
	}

	/**
	 * Event class. That class will be passed to OnEventListener if aspect ratio changed within player.
	 *
	 * @see PlayerEvent
	 * @see OnEventListener
	 */
	class AspectRatioChangedEvent extends PlayerEvent {

		private int aspectType;

		/**
		 * Message integer value pair containing new aspect ratio type.
		 *
		 * @return new aspect ratio type.
		 */
		public int getAspectType() {

			return aspectType;
		}

		/**
		 * Constructs the AspectRatioChangedEvent object.
		 */
		protected AspectRatioChangedEvent() {

			// Passes a null Message, like the other protected event constructors.
			super(null);
		}
	}

	/**
	 * Event class. That class will be passed to OnEventListener if video size changed within player. Usually it will happen after new stream started, but it could happen also during the play, so listener should always listen for this event.
	 *
	 * @see PlayerEvent
	 * @see OnEventListener
	 */
	class VideoSizeChangedEvent extends PlayerEvent {

		/**
		 * width and height are final; a size change produces a new event object rather than
		 * updating this one.
		 */
		private final int width;

		private final int height;

		/**
		 * Player only builds this event when both values are above zero, so listeners never
		 * receive a zero or negative size from it.
		 */
		public VideoSizeChangedEvent(Message message, int w, int h) {

			super(message);
			width = w;
			height = h;
		}

		/**
		 * Video width as reported by the playback engine, not the size of the view.
		 */
		public int getWidth() {

			return width;
		}

		public int getHeight() {

			return height;
		}
	}

	/**
	 * PlayerEvent that will be passed to OnEventListener if DRM errors occurred.
	 */
	class DRMErrorEvent extends PlayerEvent {
		private int errorCode;

		public int getErrorCode() {
			return errorCode;
		}

		/**
		 * Constructs the DRMErrorEvent object.
		 */
		protected DRMErrorEvent() {
			// Passes a null Message, like the other protected event constructors.
			super(null);
		}
	}

	/**
	 * PlayerEvent that will be passed to OnEventListener if subtitle information has been updated.
	 */
	class SubtitleInfoEvent extends PlayerEvent {

		private final String subtitle;

		/**
		 * Player fills subtitle with the text of each TimedText callback and sends it as
		 * EVENT_SUBTITLE_UPDATE.
		 */
		public SubtitleInfoEvent(Message message, String subtitle) {

			super(message);
			this.subtitle = subtitle;
		}

		/**
		 * Text of the current subtitle.
		 *
		 * @return subtitle text.
		 */
		public String getSubtitle() {

			return subtitle;
		}
	}

	/**
	 * IPlayer.OnEvent interface should be implemented by classes calling IPlayer implementations. After getting a player instance, method IPlayer.setEventListener() should be called with parameter of type IPlayer.OnEventListener.
	 */
	interface OnEventListener {

		/**
		 * Called by concrete player to notify listeners about some player event.
		 *
		 * @param event
		 *            event for which listeners should be notified.
		 */
		public void onEvent(PlayerEvent event);
	}

	/**
	 * IPlayer.OnPrepared interface should be implemented by classes calling IPlayer if they are interested in notification about the IPlayer being prepared to play media stream.
	 */
	interface OnPreparedListener {

		/**
		 * Called to indicate that the IPlayer is prepared to play a media stream.
		 */
		public void onPrepared();
	}

	/**
	 * Configures the SurfaceView of the video player with the media indicated by the mediaURL. This method playing UNENCRYPTED streams only. Secured playback is performed by playSecured() method.
	 *
	 * @param surface
	 *            video player surface.
	 * @param mediaURL
	 *            URL of the media stream.
	 */
	void play(SurfaceView surface, String mediaURL);
	/**
	 * Configures the SurfaceView of the video player with the media indicated by the mediaURL. This method playing only ENCRYPTED streams. For playing unencrypted stream method play() should be called.
	 *
	 * @throws UnsupportedOperationException
	 * 			if player is not capable of playing secured contents (DRM).
	 */
	void playSecured(SurfaceView surface, String mediaURL);

	/**
	 * Sets listener that will receive notification from the video player about occurring events.
	 *
	 * @param listener
	 *            video player event listener.
	 */
	void setEventListener(IPlayer.OnEventListener listener);

	/**
	 * Sets prepared listener that will be notified about player being ready to watch content.
	 *
	 * @param listener
	 *            video player prepared event listener.
	 */
	void setPreparedListener(IPlayer.OnPreparedListener listener);

	/**
	 * Pauses video stream.
	 */
	void pause();

	/**
	 * Resumes paused or already playing video.
	 */
	void resume();

	/**
	 * Stops player.
	 */
	void stop();

	/**
	 * Jumps to the given position in the stream.
	 *
	 * @param videoPosition
	 *            position in milliseconds.
	 */
	void seekTo(int videoPosition);

	/**
	 * Returns current position of playing stream in milliseconds.
	 *
	 * @return current position expressed in milliseconds.
	 */
	int getCurrentPosition();

	/**
	 * Returns duration of playing stream.
	 *
	 * @return duration expressed in milliseconds.
	 */
	int getDuration();

	/**
	 * Sets surface for the player.
	 *
	 * @param display
	 *            surface for the player
	 */
	void setDisplay(SurfaceHolder display);

	/**
	 * Sets position and size of the player, by specified left and top coordinate, height and width.
	 *
	 * @param left
	 * 			left border position
	 * @param top
	 * 			top border position
	 * @param width
	 * 			width of the area attached to the player
	 * @param height
	 * 			height of the area attached to the player
	 */
	void setRect(int left, int top, int width, int height);

	/**
	 * Sets the width and height of the view that is used to display video content.
	 *
	 * @param width
	 *            display view width.
	 * @param height
	 *            display view height.
	 */
	void setFullScreenSize(int width, int height);

	/**
	 * Scales frame to suit window size.
	 *
	 * @param fullscreen
	 *            fullscreen size indicator.
	 */
	void setFullscreen(boolean fullscreen);

	/**
	 * Sets the aspect ratio used for displaying the media.
	 *
	 * @param parameter1Type
	 *            type of parameter.
	 * @param parameter1Value
	 *            value of parameter.
	 */
	void setAspectRatio(int parameter1Type, int parameter1Value);
}
