/*
 * Drives a remote STB over RabbitMQ with JSON-RPC requests. Public commands are posted to a
 * low-priority service thread, published on an outbound channel, and answered on an inbound queue
 * bound to a routing key built from the messaging ID. Once the broker confirms the consumer, the
 * service thread polls getPlayerInfo2, rescheduling after each reply and 800 ms after any other
 * command. Each request's correlation ID encodes the method, its parameters and a counter, so
 * replies can be matched to commands and parental-control failures replayed with the stored PIN.
 * Cached player info and tracks reach the single listener through a handler on the constructing
 * thread, so the listener must be set before the messaging ID.
 */
package tv.dalbenia.android.remote;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.tools.jsonrpc.JsonRpcException;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Entry point for communication with remote STB.
 * 
 * So far implemented handling by getPlayerInfo + listeners.
 */
public class Remote implements Handler.Callback, Closeable, RemoteAPI {

	/**
	 * Delay in ms before player info is refreshed after any command other than the poll itself, so
	 * the effect of, say, a volume change shows up quickly.
	 */
	private static final int UPDATE_AFTER_CALL_INTERVAL = 800;

	/**
	 * Polling period in ms for getPlayerInfo2. It is used both after each player-info reply and
	 * while the STB stays silent.
	 */
	private static final int UPDATE_INTERVAL = 5000;

	/**
	 * Codes 2 and 4 are handled by mHandler on the constructing thread, and codes 1 and 3 by the
	 * service thread.
	 */
	private static final int MESSAGE_NOTIFY_UPDATE_LISTENERS = 2;

	private static final int MESSAGE_PLAYER_UPDATE = 1;

	private static final int MESSAGE_NOTIFY_UPDATE_AUDIO_SUBTITLES_TRACKS_LISTENERS = 4;

	/**
	 * The poll method, and the only method whose call() does not reschedule the next poll.
	 */
	private static final String METHOD_GET_PLAYER_INFO = "getPlayerInfo2";

	private static final int MESSAGE_NO_RESPONSE_CHECKER = 3;

	/**
	 * Milliseconds after a publish without any delivery before the STB is reported as not
	 * responding.
	 */
	private static final int NO_RESPONSE_INTERVAL = 5000;

	/**
	 * Correlation IDs have the form a$method$p1|p2$counter, which parseCommand splits again.
	 */
	private static final String CALL_SIGNATURE_PARTS_DELIMITER = "$";

	private static final String CALL_SIGNATURE_PARAMS_DELIMITER = "|";

	private Connection mConnection;

	/**
	 * mChannelIN consumes replies. mChannelOUT publishes requests, and its shutdown resets the
	 * session flags.
	 */
	private Channel mChannelIN, mChannelOUT;

	private String exchangeNameIn;

	private String exchangeNameOut;

	/**
	 * Bound to the looper of the thread that ran the constructor; used only to deliver listener
	 * callbacks.
	 */
	private Handler mHandler;

	/**
	 * All connection setup, publishing, polling and timeouts run through this single thread, so
	 * they never overlap each other.
	 */
	private Handler mServiceHandler;

	private IPlayerInfoUpdateListener mPlayerInfoUpdateListener;

	private String mRoutingKey;

	private PlayerInfo mPlayerInfo;

	private AudioSubtitleTracks mLastAudioSubtitleTracks;

	/**
	 * Incremented once per publish and written into both the correlation ID and the JSON-RPC id.
	 */
	private int operationIdCounter = 0;

	private Looper mServiceLooper;

	/**
	 * Set when the broker confirms the consumer and cleared when the outbound channel shuts down;
	 * isOpen depends on it.
	 */
	private boolean mSuccessfulInit = false;

	/**
	 * True from any delivery until a timeout or an outbound channel shutdown; it decides which
	 * path reschedules polling.
	 */
	private boolean mFirstResponseReceived;

	/**
	 * Number of consecutive timeouts passed to the listener; reset when a poll runs after a reply
	 * has arrived.
	 */
	private int mNotRespondingCount;

	/**
	 * Command decoded from the correlation ID of the latest tagged reply.
	 */
	private CallMethodObject mLastCommandFromResponse;

	private Context mContext;

	/**
	 * Command kept for one replay after a parental-control failure.
	 */
	private CallMethodObject mLastFailedCommand;

	/**
	 * Stays null until setStbMessagingId; initRabbitMQ refuses to run without it.
	 */
	private String mMessagingId = null;

	public Remote(Context context) {
		mContext = context;

		// The minimum-priority HandlerThread hosts every broker operation, keeping network work
		// off the caller's thread.
		HandlerThread ht = new HandlerThread("RemoteService");
		ht.setPriority(Thread.MIN_PRIORITY);
		ht.start();
		mServiceLooper = ht.getLooper();

		mServiceHandler = new Handler(mServiceLooper, new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				// While no reply has arrived since the last timeout, handleDelivery will not
				// reschedule the poll, so it reschedules itself here every 5000 ms. Once replies
				// flow, the reply path reschedules it and the timeout count starts again from
				// zero.
				if (msg.what == MESSAGE_PLAYER_UPDATE) {
					try {
						updatePlayerInfo();
						if (!mFirstResponseReceived) {
							mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
							mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, UPDATE_INTERVAL);
						} else {
							mNotRespondingCount = 0;
						}
					} catch (Exception e) {
						DebugLog.e("Remote.call(" + METHOD_GET_PLAYER_INFO + ") - failed", e);
					}
				}
				// Fires 5000 ms after a publish unless a delivery removed it. Clearing the flag
				// switches polling to the self-rescheduling branch; for example, a second timeout
				// in a row passes 2 to the listener.
				if (msg.what == MESSAGE_NO_RESPONSE_CHECKER) {
					DebugLog.w("Remote.mServiceLooper.handleMessage() - STB not responding");
					mFirstResponseReceived = false;
					mPlayerInfoUpdateListener.onSTBNotResponding(++mNotRespondingCount);
				}
				return true;
			}

		});

		// Handler() with no Looper binds to the current thread's looper, so the constructor must
		// run on a thread that has one. Listener callbacks are then delivered on that thread.
		mHandler = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				if (msg.what == MESSAGE_NOTIFY_UPDATE_LISTENERS) {
					mPlayerInfoUpdateListener.onPlayerInfoUpdate(mPlayerInfo);
				}
				if (msg.what == MESSAGE_NOTIFY_UPDATE_AUDIO_SUBTITLES_TRACKS_LISTENERS) {
					mPlayerInfoUpdateListener.onAudioSubtitlesTracksUpdate(mLastAudioSubtitleTracks);
				}
				return true;
			}
		});
		// Registers for the parental-control retry message that handleMessage receives; stopRemote
		// removes the registration.
		SL.get(context, GlobalHandlerService.class).addListener(R.id.APP_MSG_RETRY_AFTER_PARATAL_CONTROL_ERROR, this);
	}

	/**
	 * Passing the same non-null ID again does nothing. A new ID triggers a full reconnect on the
	 * service thread, where initRabbitMQ first aborts an open connection. Null only clears the
	 * field and leaves any connection open. Failures go to the listener, which must already be
	 * set.
	 */
	public void setStbMessagingId(String stbMessagingId) {
		// ignore if nothing changed
		if (mMessagingId != null && mMessagingId.equals(stbMessagingId)) {
			return;
		}
		this.mMessagingId = stbMessagingId;
		if (mMessagingId != null) {
			mServiceHandler.post(new Runnable() {

				public void run() {
					try {
						initRabbitMQ();
					} catch (IOException e) {
						DebugLog.e("Connection to remote server failed IO", e);
						mPlayerInfoUpdateListener.onFatalConnectionError(e.getMessage(), e);
					} catch (Exception e) {
						DebugLog.wtf("Connection to remote server failed", e);
						mPlayerInfoUpdateListener.onFatalConnectionError(e.getMessage(), e);
					}
				}
			});
		}
	}

	public boolean isOpen() {
		// Counts as open only after the broker has confirmed the consumer, not merely after the
		// connection is established.
		return mConnection != null && mConnection.isOpen() && mSuccessfulInit;
	}

	/**
	 * Must run on the service thread. It connects to the broker, then declares and binds the reply
	 * queue and attaches the listeners for the outbound channel.
	 */
	public void initRabbitMQ() throws KeyManagementException, NoSuchAlgorithmException, URISyntaxException, IOException {
		if (mMessagingId == null) {
			throw new IllegalStateException("Messaging ID was not set before RabittMQ inicialization phase.");
		}
		if (isOpen()) {
			// Already on the service thread, so the old connection is aborted here rather than
			// through a posted close().
			try {
				abortConnection();
			} catch (IOException e) {
				DebugLog.e("Remote.initRabbitMQ() - closing previous connection failed", e);
			}
		}
		String amqpUrl;
		String amqpUser;
		String amqpPass;
		String amqpVhost;
		AppSettingsService appSettingsService = SL.get(mContext, AppSettingsService.class);
		ConfigService configService = SL.get(mContext, ConfigService.class);
		// Allows one token refresh: the first authentication failure lowers the counter to 1,
		// refreshes the token and retries; the second lowers it to 0 and becomes an IOException.
		int try_loop = 2;
		do {
			try {
				// A string resource config_dalbenia_amqp_url overrides the URL from settings;
				// getIdentifier returns 0 when no such resource exists.
				int amqp_url = mContext.getResources().getIdentifier("config_dalbenia_amqp_url", "string", R.class.getPackage().getName());
				if (amqp_url == 0) {
					amqpUrl = appSettingsService.getMessagingAmqpUrl();
				} else {
					amqpUrl = mContext.getResources().getString(amqp_url);
				}
				amqpUser = configService.getAmqpUser();
				amqpPass = configService.getAmqpPassword();
				amqpVhost = configService.getAmqpVhost();
				System.out.println(amqpUrl);
				System.out.println(amqpUser);
				System.out.println(amqpVhost);
				DebugLog.d("Remote.initRabbitMQ() - init with " + mMessagingId);
				// One key links requests and replies for this STB. For example, ID x1 gives
				// route_x1, which is used as the publish key, the replyTo value and the inbound
				// binding.
				mRoutingKey = "route_" + mMessagingId;
				exchangeNameIn = appSettingsService.getMessagingInExchangeName();
				exchangeNameOut = appSettingsService.getMessagingOutExchangeName();
				ConnectionFactory f = new ConnectionFactory();
				f.setUri(amqpUrl);
				f.setUsername(amqpUser);
				f.setPassword(amqpPass);
				f.setVirtualHost(amqpVhost);
				// Gives the connection two threads for its own work. The pool is shut down when
				// connecting fails or when the connection later shuts down, so it never outlives
				// its connection attempt.
				final ExecutorService es = Executors.newFixedThreadPool(2);
				try {
					this.mConnection = f.newConnection(es);
				} catch (IOException e) {
					es.shutdown();
					throw e;
				}
				this.mConnection.addShutdownListener(new ShutdownListener() {

					public void shutdownCompleted(ShutdownSignalException cause) {
						es.shutdown();
					}
				});
				// Setting the counter to zero ends the loop after a successful connect.
				try_loop = 0;
			} catch (PossibleAuthenticationFailureException e) {
				try {
					DebugLog.i("Remote.initRabbitMQ() - access token may be expired");
					try_loop--;
					if (try_loop == 0) {
						throw new IOException("Remote.initRabbitMQ() - init failed.");
					}
					SL.get(mContext, ServerApiService.class).refreshAccessToken();
				} catch (ApiException ee) {
					DebugLog.e("Remote.initRabbitMQ() - refreh access token failed", ee);
					throw new IOException("Remote.initRabbitMQ() - refreh access token failed.");
				}
			}
		} while (try_loop > 0);
		if (this.mConnection == null) {
			throw new IOException("Remote: Connection null.");
		}
		mChannelOUT = this.mConnection.createChannel();
		mChannelIN = this.mConnection.createChannel();
		// Declares a non-durable, non-exclusive, auto-delete queue named per installation and
		// binds it with the routing key. It is consumed with auto-ack, so nothing is acknowledged
		// by hand.
		String queue = mChannelIN.queueDeclare("client.android." + appSettingsService.getInstallationUUID(), false, false, true, null).getQueue();
		mChannelIN.queueBind(queue, exchangeNameIn, mRoutingKey);
		mChannelIN.basicConsume(queue, true, new Consumer() {

			public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
				DebugLog.d("Remote mChannelIN handleShutdownSignal: " + sig.getMessage());
			}

			public void handleRecoverOk(String consumerTag) {
				DebugLog.d("Remote handleRecoverOk");
			}

			public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
				// Deliveries arrive on the connection's consumer threads, not on the service
				// thread.
				Remote.this.handleDelivery(consumerTag, envelope, properties, body);
			}

			public void handleConsumeOk(String consumerTag) {
				// This is the only place where initialization counts as successful. The first poll
				// is scheduled 200 ms later and replaces any poll already pending.
				mSuccessfulInit = true;
				mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
				mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, 200);

				DebugLog.d("Remote handleConsumeOk " + consumerTag);
			}

			public void handleCancelOk(String consumerTag) {
				DebugLog.d("Remote handleCancelOk " + consumerTag);

			}

			public void handleCancel(String consumerTag) throws IOException {
				DebugLog.d("Remote handleCancel " + consumerTag);
			}
		});

		mChannelOUT.addReturnListener(new ReturnListener() {

			public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] body) throws IOException {
				DebugLog.d("Remote ReturnListener: Result code " + replyCode + ", replyText: " + replyText + ", exchange: " + exchange + ", routing key:" + routingKey);
			}
		});

		mChannelOUT.addConfirmListener(new ConfirmListener() {

			public void handleNack(long deliveryTag, boolean multiple) throws IOException {
				DebugLog.d("Remote ConfirmListener: deliveryTag: " + deliveryTag + ", multiple: " + multiple);
			}

			public void handleAck(long deliveryTag, boolean multiple) throws IOException {
			}
		});

		mChannelOUT.addFlowListener(new FlowListener() {

			public void handleFlow(boolean active) throws IOException {
				DebugLog.d("Remote FlowListener: active: " + active);
			}
		});

		mChannelOUT.addShutdownListener(new ShutdownListener() {

			public void shutdownCompleted(ShutdownSignalException cause) {
				// Makes isOpen false and cancels the pending poll and timeout; polling starts
				// again only after a later handleConsumeOk.
				mSuccessfulInit = false;
				mFirstResponseReceived = false;
				mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
				mServiceHandler.removeMessages(MESSAGE_NO_RESPONSE_CHECKER);
				DebugLog.d("Remote mChannelOUT ShutdownListener: " + cause);

			}
		});

	}

	public void enableDebugOutMonitoring() {
		try {
			// Requires mChannelOUT to exist, so initRabbitMQ must have run first. The queue is
			// consumed without acknowledgement and each message is only logged.
			mChannelOUT.basicConsume("queue_" + exchangeNameOut + "_" + mMessagingId, false, new Consumer() {

				@Override
				public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
					DebugLog.d("OUT: handleShutdownSignal");
				}

				@Override
				public void handleRecoverOk(String consumerTag) {
					DebugLog.d("OUT: handleRecoverOk");
				}

				@Override
				public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
					DebugLog.i("OUT: Remote.handleDelivery()" + envelope.getRoutingKey() + ", CID:" + properties.getCorrelationId() + ", message id:" + properties.getMessageId() + ", data:"
							+ new String(body));
				}

				@Override
				public void handleConsumeOk(String consumerTag) {
					DebugLog.d("OUT: handleConsumeOk " + consumerTag);

				}

				public void handleCancelOk(String consumerTag) {
					DebugLog.d("OUT: handleCancelOk " + consumerTag);

				}

				@Override
				public void handleCancel(String consumerTag) throws IOException {
					DebugLog.d("OUT: handleCancel " + consumerTag);
				}
			});
		} catch (IOException e) {
			DebugLog.e("failed", e);
		}
	}

	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		// Any delivery counts as a sign of life and cancels every pending timeout. The reply is
		// then classified as player info, as a tagged command reply, or as unknown.
		mFirstResponseReceived = true;
		mServiceHandler.removeMessages(MESSAGE_NO_RESPONSE_CHECKER);
		String data = new String(body);
		String correlaitonId = properties.getCorrelationId();
		String routingKey = envelope.getRoutingKey();

		JsonNode rootNode = ServerApiService.getJSONMapper().readTree(body);
		JsonNode resultNode = rootNode.findValue("result");
		if (resultNode != null) {
			// A reply is treated as player info when standbyMode is present and either true or
			// accompanied by a media object. findValue searches the whole tree, while get reads
			// only a direct child.
			if (resultNode.findValue("standbyMode") != null && (resultNode.get("standbyMode").asBoolean() || (resultNode.findValue("media") != null && resultNode.findValue("media").isObject()))) {
				DebugLog.v("Remote.handleDelivery() - updatePlayer result detected: " + routingKey + ", CID:" + correlaitonId + ", data:" + data);
				// Restarts the poll timer from this reply, so in steady state one poll follows
				// 5000 ms after each reply.
				mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
				mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, UPDATE_INTERVAL);

				mPlayerInfo = ServerApiService.getJSONMapper().readValue(resultNode.traverse(), PlayerInfo.class);

				notifyPlayerInfoUpdateListeners();
				if (mPlayerInfo.flags != null) {
					if (mPlayerInfo.flags.audio_subtitle_tracks) {
						// Tracks are fetched again only when nothing is cached, no media is
						// playing, or the media differs from the cached source. When the flag is
						// off, the cache is replaced by the empty instance and listeners are told
						// once.
						if (mLastAudioSubtitleTracks == null || mPlayerInfo.media == null || !mPlayerInfo.media.equals(mLastAudioSubtitleTracks.sourceMedia)) {
							getAudioSubtitleTracksInternal();
						}
					} else {
						if (mLastAudioSubtitleTracks != null) {
							mLastAudioSubtitleTracks = AudioSubtitleTracks.EMPTY_INSANCE;
							notifyAudioSubtitleTracksUpdateListeners();
						}

					}
				}

			} else if (correlaitonId != null && correlaitonId.startsWith("a" + CALL_SIGNATURE_PARTS_DELIMITER)) {
				// The a$ prefix marks replies to requests from callInternall, whose correlation ID
				// echoes the original command.
				DebugLog.i("Remote.handleDelivery() " + routingKey + ", CID:" + correlaitonId + ", data:" + data);
				/* store last command from response */
				mLastCommandFromResponse = parseCommand(correlaitonId);
				/* handle unlock Parental control */
				if (resultNode.findValue("requiredPin") != null && resultNode.findValue("requiredPin").asBoolean()) {
					// A parental failure means a PIN was required, the lock is active and the PIN
					// was not accepted. The command is kept for replay through handleMessage, and
					// mContext must be a ProjectBaseActivity for the cast to succeed.
					if (resultNode.findValue("parentalLock").asBoolean() && !resultNode.findValue("pinOk").asBoolean()) {
						DebugLog.d("Remote - unlock and retry");
						mPlayerInfoUpdateListener.onParentalControlError();
						// store command
						mLastFailedCommand = mLastCommandFromResponse;
						// open unlock dialog...
						((ProjectBaseActivity) mContext).performUnlockOperation();
					}
				}
				/* read audio subtitle tracks */
				if (mLastCommandFromResponse.method.equals("getAudioSubtitleTracks")) {
					// Tagging the tracks with the current media lets getAudioSubtitleTracks and
					// the player-info check tell when they have gone stale.
					mLastAudioSubtitleTracks = ServerApiService.getJSONMapper().readValue(resultNode.traverse(), AudioSubtitleTracks.class);
					mLastAudioSubtitleTracks.sourceMedia = mPlayerInfo.media;
					notifyAudioSubtitleTracksUpdateListeners();
				}

			} else {
				DebugLog.d("Remote.handleDelivery() - unknown response: " + routingKey + ", CID:" + correlaitonId + ", data:" + data);
			}

		} else {
			DebugLog.wtf("Remote.handleDelivery() - not found result in JSON reply: " + routingKey + ", CID:" + correlaitonId + ", data:" + data);
		}
	}

	public AudioSubtitleTracks getAudioSubtitleTracks() {
		// Returns the cache only if it belongs to the media playing now; otherwise it returns the
		// empty instance.
		if (mLastAudioSubtitleTracks != null && mPlayerInfo != null && mPlayerInfo.media != null && mPlayerInfo.media.equals(mLastAudioSubtitleTracks.sourceMedia))
			return mLastAudioSubtitleTracks;
		else
			return AudioSubtitleTracks.EMPTY_INSANCE;
	}

	public boolean handleMessage(Message msg) {
		// The global retry message replays the command that failed parental control.
		if (msg.what == R.id.APP_MSG_RETRY_AFTER_PARATAL_CONTROL_ERROR) {
			replayLastFailedCommandFromResponse();
		}
		return false;
	}

	/**
	 * Example: a$seek$120$4 splits into a, seek, 120 and 4, giving method seek, parameters [120]
	 * and id 4. With no parameters, a$play$$5 gives one empty parameter string.
	 */
	private CallMethodObject parseCommand(String correlaitonId) {
		String[] parts = correlaitonId.split("\\" + CALL_SIGNATURE_PARTS_DELIMITER);
		CallMethodObject cmo = new CallMethodObject();
		cmo.method = parts[1];
		cmo.parameters = parts[2].split("\\" + CALL_SIGNATURE_PARAMS_DELIMITER);
		/* small hack for params conversions */
		for (int i = 0; i < cmo.parameters.length; i++) {
			// TextUtils.join writes a null element as the text null, so this turns it back; a
			// genuine string null also becomes null.
			if ("null".equalsIgnoreCase(cmo.parameters[i])) {
				cmo.parameters[i] = null;
			}
		}
		cmo.id = Integer.parseInt(parts[3]);
		return cmo;
	}

	public void replayLastFailedCommandFromResponse() {
		// Parameters equal to {pin} are replaced by the stored parental PIN before the command is
		// resent. The field is then cleared, so each failure is replayed at most once.
		if (mLastFailedCommand != null) {
			for (int i = 0; i < mLastFailedCommand.parameters.length; i++) {
				if ("{pin}".equalsIgnoreCase(mLastFailedCommand.parameters[i])) {
					mLastFailedCommand.parameters[i] = SL.get(mContext, AppSettingsService.class).getParentalPin();
				}
			}

			call(mLastFailedCommand);
			mLastFailedCommand = null;
		}

	}

	private void notifyPlayerInfoUpdateListeners() {
		// The listener reads mPlayerInfo when the message is handled, so a newer reply may already
		// have replaced it.
		this.mHandler.sendEmptyMessage(MESSAGE_NOTIFY_UPDATE_LISTENERS);
	}

	private void notifyAudioSubtitleTracksUpdateListeners() {
		this.mHandler.sendEmptyMessage(MESSAGE_NOTIFY_UPDATE_AUDIO_SUBTITLES_TRACKS_LISTENERS);
	}

	public void setPlayerInfoUpdateListener(IPlayerInfoUpdateListener listener) {
		this.mPlayerInfoUpdateListener = listener;
	}

	public void close() {
		// Posted, so the abort runs after any calls already queued; the service thread keeps
		// running.
		mServiceHandler.post(new Runnable() {

			public void run() {
				try {
					// Runs on the service thread, so it is queued after any pending calls.
					abortConnection();
				} catch (IOException e) {
					DebugLog.e("Remote.close() - failed", e);
				}
			}
		});
	}

	/**
	 * Aborted rather than closed, channels before the connection. Runs on the service thread.
	 */
	private void abortConnection() throws IOException {
		// abort is used instead of close because it discards errors from the close steps. The
		// channels are aborted before the connection.
		if (mChannelOUT != null && mChannelOUT.isOpen())
			mChannelOUT.abort();
		if (mChannelIN != null && mChannelIN.isOpen())
			mChannelIN.abort();
		if (mConnection != null && mConnection.isOpen())
			mConnection.abort();
	}

	public void stopRemote() {
		// After the looper quits, later posts never run, so close must be called before this for
		// the abort to happen.
		mServiceHandler.post(new Runnable() {

			public void run() {
				try {
					SL.get(mContext, GlobalHandlerService.class).removeListener(R.id.APP_MSG_RETRY_AFTER_PARATAL_CONTROL_ERROR, Remote.this);
					mServiceLooper.quit();
				} catch (Exception e) {
					DebugLog.e("Remote.stopRemote() - failed", e);
				}
			}
		});
	}

	private void call(CallMethodObject cmo) {
		// Parameters, which may include nulls from parseCommand, are passed on as varargs.
		call(cmo.method, (Object[]) cmo.parameters);
	}

	private void call(final String method, final Object... params) {
		// Publishes on the service thread, and errors are only logged. Any command other than the
		// poll moves the next poll to 800 ms later; for example, pause at time 0 leads to a poll
		// at about 800 ms.
		mServiceHandler.post(new Runnable() {

			public void run() {
				try {
					callInternall(method, params);
				} catch (Exception e) {
					DebugLog.e("Remote.call(" + method + ") - failed", e);
				}

				if (!method.equals(METHOD_GET_PLAYER_INFO)) {
					mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
					mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, UPDATE_AFTER_CALL_INTERVAL);
				}

			}
		});
	}

	private void callInternall(final String method, final Object... params) throws IOException, JsonRpcException, TimeoutException {
		AMQP.BasicProperties.Builder b = new AMQP.BasicProperties.Builder();

		operationIdCounter++;
		// Example: seek(120) when the counter was 3 produces a$seek$120$4, with JSON-RPC id 4.
		b.correlationId("a" + CALL_SIGNATURE_PARTS_DELIMITER + method + CALL_SIGNATURE_PARTS_DELIMITER + TextUtils.join(CALL_SIGNATURE_PARAMS_DELIMITER, params)
				+ CALL_SIGNATURE_PARTS_DELIMITER + operationIdCounter);
		b.contentType("application/json");
		b.replyTo(mRoutingKey);
		AMQP.BasicProperties props = b.build();

		ObjectMapper mapper = ServerApiService.getJSONMapper();
		ObjectNode request = mapper.createObjectNode();
		request.put("jsonrpc", "2.0");
		request.put("method", method);
		request.put("id", operationIdCounter);
		ArrayNode jsonParams = request.putArray("params");
		// All parameters are sent as strings and nulls are left out, so later values shift
		// position in the JSON array while the correlation ID keeps them in place.
		for (Object object : params) {
			if (object != null) {
				jsonParams.add(object.toString());
			}
		}
		StringWriter sw = new StringWriter();
		mapper.writeTree(mapper.getJsonFactory().createJsonGenerator(sw), request);
		// Reconnects when the connection has closed. If that fails, the listener is told and this
		// request is dropped.
		if (!mConnection.isOpen()) {
			try {
				if (mMessagingId != null) {
					initRabbitMQ();
				}
			} catch (Exception e) {
				DebugLog.e("Remote.callInternall(" + method + "," + params + ") - reopen connection failed");
				mPlayerInfoUpdateListener.onFatalConnectionError(e.getMessage(), e);
				return;
			}
		}
		DebugLog.d("Remote.callInternall(" + method + ";" + TextUtils.join(",", params) + ") - basicPublish");
		mChannelOUT.basicPublish(exchangeNameOut, mRoutingKey, props, sw.toString().getBytes());
		// Each publish arms a timeout, and a single delivery later clears all of them.
		mServiceHandler.sendEmptyMessageDelayed(MESSAGE_NO_RESPONSE_CHECKER, NO_RESPONSE_INTERVAL);
	}

	public void updatePlayerInfo() {
		// Only queues the poll request; the reply updates state through handleDelivery.
		call(METHOD_GET_PLAYER_INFO);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#wakeUp()
	 */
	@Override
	public void wakeUp() {
		call("wakeUp");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#standby()
	 */
	@Override
	public void standby() {
		call("standby");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#setVolume(int)
	 */
	@Override
	public void setVolume(int volume) {
		// The int is boxed here and sent as its decimal string.
		call("setVolume", volume);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#mute(boolean)
	 */
	@Override
	public void mute(boolean mute) {
		call("mute", mute);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#tvPlayLive(java.lang.String)
	 */
	@Override
	public void tvPlayLive(String channelKey) {
		call("tvPlayLive", channelKey);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#tvPlayLive(java.lang.String, java.lang.String)
	 */
	@Override
	public void tvPlayLive(String channelKey, String pin) {
		call("tvPlayLive", channelKey, pin);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#tvChannelUp()
	 */
	@Override
	public void tvChannelUp() {
		call("tvChannelUp");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#tvChannelUp(java.lang.String)
	 */
	@Override
	public void tvChannelUp(String pin) {
		call("tvChannelUp", pin);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#tvChannelDown()
	 */
	@Override
	public void tvChannelDown() {
		call("tvChannelDown");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#tvChannelDown(java.lang.String)
	 */
	@Override
	public void tvChannelDown(String pin) {
		call("tvChannelDown", pin);
	}

	public void getAudioSubtitleTracksInternal() {
		call("getAudioSubtitleTracks");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#setSubtitleTrack(int)
	 */
	@Override
	public void setSubtitleTrack(int trackId) {
		call("setSubtitleTrack", Integer.toString(trackId));
		// The delayed fetch goes onto the same queue after the call's runnable, so it runs after
		// the publish; the 800 ms poll follows after that.
		mServiceHandler.postDelayed(new Runnable() {

			public void run() {
				getAudioSubtitleTracksInternal();
			}
		}, 300);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#setAudioTrack(int)
	 */
	@Override
	public void setAudioTrack(int trackId) {
		call("setAudioTrack", Integer.toString(trackId));
		// Same ordering as setSubtitleTrack: the publish runs first, then the track fetch 300 ms
		// later.
		mServiceHandler.postDelayed(new Runnable() {

			public void run() {
				getAudioSubtitleTracksInternal();
			}
		}, 300);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#play()
	 */
	@Override
	public void play() {
		call("play");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#pause()
	 */
	@Override
	public void pause() {
		call("pause");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#stop()
	 */
	@Override
	public void stop() {
		call("stop");
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#seek(int)
	 */
	@Override
	public void seek(int position) {
		call("seek", position);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#npvrPlay(int, java.lang.String)
	 */
	@Override
	public void npvrPlay(int entityId, String pin) {
		// The PIN may be null; it is then left out of the JSON parameters but kept as null in the
		// correlation ID.
		call("npvrPlay", entityId, pin);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#opvrPlay(int, java.lang.String)
	 */
	@Override
	public void opvrPlay(int entityId, String pin) {
		call("opvrPlay", entityId, pin);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#vodPlay(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void vodPlay(int entityId, String contentProviderCode, String pin) {
		call("vodPlay", entityId, contentProviderCode, pin);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#programPlay(int, java.lang.String)
	 */
	@Override
	public void programPlay(int epgId, String pin) {
		call("programPlay", epgId, pin);
	}

	/* (non-Javadoc)
	 * @see tv.dalbenia.android.remote.RemoteAPI#keyTV()
	 */
	@Override
	public void keyTV() {
		call("keyTV");
	}

	public void dialogAction(int buttonId) {
		// The button id is sent as its decimal string, like other int parameters.
		call("dialogAction", buttonId);
	}

}
