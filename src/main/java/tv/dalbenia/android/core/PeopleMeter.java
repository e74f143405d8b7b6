/*
 * Reports playback events as JSON messages published to a RabbitMQ exchange: VOD, PVR, live,
 * start-over, timeshift and pause TV opens and closes, plus periodic keep-opened messages. Public
 * calls such as play, stop and close run on the caller's thread and only queue Handler messages.
 * These are handled on a low-priority HandlerThread: message 1 publishes at once, message 2
 * publishes a delayed live-TV open, and message 3 is the keep-alive. Publishing connects or
 * reconnects lazily through initRabbitMQ and fetches the OAuth id first. Nothing is queued when
 * the feature is disabled at construction, and a refused connection disables it for good.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ServerApiService;

public class PeopleMeter implements Handler.Callback {

    /**
     * The keep-alive interval in milliseconds, which is 10 minutes.
     */
    private static final long SPAN_TO_EXPIRE = 600000L;

    private final Context mContext;
    /**
     * Volatile because initRabbitMQ clears it on the service thread while play, stop and close
     * read it on caller threads.
     */
    private volatile boolean mEnabled;
    /**
     * True while a delayed live-TV OPEN (message 2) is waiting; stop() reads it to decide whether
     * a CLOSE is due.
     */
    private volatile boolean mDelayedStartRequired;
    private volatile String mOAuthId;
    private volatile Connection mConnection;
    private volatile Channel mChannelOUT;
    private volatile String exchangeNameOut;
    private volatile String mRoutingKey;
    /**
     * Set only after the output channel and its listeners are in place, and cleared by the
     * channel's shutdown listener so that isOpen() then triggers a reconnect.
     */
    private volatile boolean mSuccessfulInit = false;
    /**
     * Stays null when the feature is disabled at construction; every use is behind an mEnabled
     * check.
     */
    private Handler mServiceHandler;
    private Looper mServiceLooper;

    public PeopleMeter(Context context) {
        mDelayedStartRequired = false;
        mContext = context;

        final AppSettingsService prefs = SL.get(mContext, AppSettingsService.class);
        // The setting is read once here. Enabling it later does not start the thread for this
        // instance, so the instance stays inert.
        if (prefs.isPeoplemeterEnabled()) {
            mEnabled = true;
            final HandlerThread thread = new HandlerThread("Service");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            mServiceLooper = thread.getLooper();
            mServiceHandler = new Handler(mServiceLooper, this);
        } else {
            mEnabled = false;
        }
    }

    public void initRabbitMQ() throws KeyManagementException, NoSuchAlgorithmException, URISyntaxException, IOException {
        if (!mEnabled) {
            return;
        }

        boolean keepTrying = false;
        boolean connected = false;
        // Runs on the service thread, so the old connection is aborted here rather than through a
        // posted close(), which would run after the new connection is stored.
        try {
            abortConnection();
        } catch (IOException e) {
            DebugLog.e("PeopleMeter.initRabbitMQ() - closing previous connection failed", e);
        }

        AppSettingsService settings = SL.get(mContext, AppSettingsService.class);
        ConfigService config = SL.get(mContext, ConfigService.class);

        // Retries only after an authentication failure followed by a successful token refresh. If
        // the refresh fails, the loop ends with connected false and the method throws the
        // authentication IOException below.
        do {
            keepTrying = false;
            try {
                String serverUri = settings.getMessagingAmqpUrl();
                String user = config.getAmqpUser();
                String password = config.getAmqpPassword();
                String vhost = config.getAmqpVhost();

                DebugLog.d("PeopleMeter.initRabbitMQ() " + serverUri + " " + user + "  " + vhost);

                mRoutingKey = "peoplemeter";
                exchangeNameOut = "peoplemeter_OUT";

                ConnectionFactory connectionFactory = new ConnectionFactory();
                connectionFactory.setUri(serverUri);
                connectionFactory.setUsername(user);
                connectionFactory.setPassword(password);
                connectionFactory.setVirtualHost(vhost);

                // Each connection attempt gets its own two-thread executor. It is shut down when
                // that connection shuts down, or right away when the connection cannot be created.
                // That covers the authentication and refused-connection paths too, because those
                // exception types extend IOException.
                final ExecutorService es = Executors.newFixedThreadPool(2);

                try {
                    mConnection = connectionFactory.newConnection(es);
                } catch (IOException e) {
                    es.shutdown();
                    throw e;
                }
                mConnection.addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        es.shutdown();
                    }
                });
                connected = true;

            } catch (PossibleAuthenticationFailureException e) {
                try {
                    DebugLog.d("PeopleMeter.initRabbitMQ() - access token is expired");
                    SL.get(mContext, ServerApiService.class).refreshAccessToken();
                    keepTrying = true;
                } catch (ApiException e1) {
                    DebugLog.e("PeopleMeter.initRabbitMQ() - refreh access token failed", e1);
                }
            } catch (ConnectException e) {
                // Oops, we need to disable peoplemeter
                DebugLog.e("PeopleMeter.initRabbitMQ() - connection failed, disabling peoplemeter", e);
                // Also saved to settings, so later instances start disabled and this one drops
                // every further message in handleMessage.
                mEnabled = false;
                SL.get(mContext, AppSettingsService.class).setPeoplemeterEnabled(false);
                throw e;
            }
        } while (keepTrying);

        if (!connected) {
            throw new IOException("PeopleMeter.initRabbitMQ() - authentication failed");
        }

        DebugLog.d("PeopleMeter.initRabbitMQ() - connected, creating channels");

        // The return, confirm and flow listeners only log, and the shutdown listener only clears
        // mSuccessfulInit, so broker feedback never changes what is published.
        mChannelOUT = mConnection.createChannel();

        mChannelOUT.addReturnListener(new ReturnListener() {

            @Override
            public void handleReturn(int replyCode, String replyText,
                                     String exchange,
                                     String routingKey,
                                     AMQP.BasicProperties properties,
                                     byte[] body) throws IOException {
                DebugLog.d("PeopleMeter ReturnListener: Result code " + replyCode + ", replyText: " + replyText + ", exchange: "
                        + exchange + ", routing key:" + routingKey);
            }
        });

        mChannelOUT.addConfirmListener(new ConfirmListener() {
            @Override
            public void handleNack(long deliveryTag, boolean multiple) throws IOException {
                DebugLog.d("PeopleMeter ConfirmListener NACK: deliveryTag: " + deliveryTag + ", multiple: " + multiple);
            }

            @Override
            public void handleAck(long deliveryTag, boolean multiple) throws IOException {
                DebugLog.d("PeopleMeter ConfirmListener  ACK: deliveryTag: " + deliveryTag + ", multiple: " + multiple);
            }
        });

        mChannelOUT.addFlowListener(new FlowListener() {
            @Override
            public void handleFlow(boolean active) throws IOException {
                DebugLog.d("PeopleMeter FlowListener: active: " + active);
            }
        });

        mChannelOUT.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                mSuccessfulInit = false;
                DebugLog.d("PeopleMeter mChannelOUT ShutdownListener: " + cause);
            }
        });
        mSuccessfulInit = true;
    }

    /**
     * Returns true if connection is established and initialization succeeded.
     */
    public boolean isOpen() {
        return (mConnection != null && mConnection.isOpen()) && mSuccessfulInit;
    }

    /**
     * Closes connection and the channel.
     */
    public void close() {
        if (mEnabled) {
            // The abort is queued behind messages already waiting, so those publish first. A
            // message handled after the abort finds isOpen() false and reconnects.
            mServiceHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                abortConnection();
                            } catch (IOException e) {
                                DebugLog.e("PeopleMeter.close() - failed", e);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Aborts the channel, then the connection. Runs on the service thread.
     */
    private void abortConnection() throws IOException {
        if (mChannelOUT != null && mChannelOUT.isOpen()) {
            mChannelOUT.abort();
        }
        if (mConnection != null && mConnection.isOpen()) {
            mConnection.abort();
        }
    }

    /**
     * Removing message 3 first keeps repeated play calls from starting parallel keep-alive chains;
     * the 10-minute countdown restarts at each play.
     */
    public void play(int position) {
        if (mEnabled) {
            autoOpenClose("OPEN", position);
            mServiceHandler.removeMessages(3);
            mServiceHandler.sendEmptyMessageDelayed(3, PeopleMeter.SPAN_TO_EXPIRE);
        }
    }

    public void stop(int position) {
        if (mEnabled) {
            // While a delayed live-TV OPEN is still pending, it is dropped and no CLOSE is sent.
            if (!mDelayedStartRequired)
                autoOpenClose("CLOSE", position);
            // This is needed because autoOpenClose, which also removes message 2, is skipped while
            // a delayed OPEN is pending.
            mServiceHandler.removeMessages(2);
            mDelayedStartRequired = false;
            mServiceHandler.removeMessages(3);
        }
    }

    private void autoOpenClose(String eventType, int position) {
        final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
        DebugLog.d("PeopleMeter.autoOpenClose()");
        // The live setting is checked again because it may have been turned off after
        // construction, for example by a refused connection.
        if (s.isPeoplemeterEnabled()) {
            DebugLog.d("PeopleMeter.autoOpenClose() - enabled");
            mServiceHandler.removeMessages(2);
            final MovieEntity me = PlayerSupport.getLastMovieEntity();
            final String serviceType = PlayerSupport.getLastServiceType();
            if (me == null) {
                return;
            }

            // The branches are independent, so an entity matching more than one type produces one
            // event for each match.
            if (me.isVod() || me.isOpvr()) {
                // vod, opvr
                vodEvent(eventType, me.getId(), position);
            }

            if (me.isPvrProgram()) {
                // pvr
                pvrEvent(eventType, me.channelKey, me.epgId, me.pvrProgramId, position);
            }

            if (me.isTVProgram()) {
                // Live TV passes position -1. tvEvent uses that to leave out the position and to
                // delay the OPEN.
                if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(serviceType)) {
                    tvEvent(eventType, "CHANNEL", me.channelKey, me.getIdWithPriorityForEpgId(), -1);
                }
                if (MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)) {
                    tvEvent(eventType, "STARTOVERTV", me.channelKey, me.getIdWithPriorityForEpgId(), position);
                }
                if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType)) {
                    tvEvent(eventType, "TIMESHIFT", me.channelKey, me.getIdWithPriorityForEpgId(), position);
                }
                if (MovieEntity.SERVICE_TYPE_PAUSE_TV.equals(serviceType)) {
                    tvEvent(eventType, "PAUSETV", me.channelKey, me.getIdWithPriorityForEpgId(), position);
                }
            }

        }
    }

    private void vodEvent(String eventType, int entityId, int position) {
        final ObjectNode payload = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
        payload.put("event", "VOD_" + eventType);
        payload.put("entityId", entityId);
        payload.put("position", position);
        this.call(payload);
    }

    private void pvrEvent(String eventType, String channelKey, Integer epgId, Integer pvrProgramId, int position) {
        // The event is skipped for an unknown channel; the payload carries the numeric channelId
        // rather than the channel key.
        final tv.dalbenia.android.model.Channel channel = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
        if (channel != null) {
            final int channelId = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey).channelId;

            final ObjectNode payload = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
            payload.put("event", "PVR_" + eventType);
            payload.put("channelId", channelId);
            payload.put("pvrProgramId", pvrProgramId);
            payload.put("epgId", epgId);
            payload.put("position", position);

            this.call(payload);
        }
    }

    private void tvEvent(String eventType, String serviceType, String channelKey, int epgId, int position) {
        final tv.dalbenia.android.model.Channel channel = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
        if (channel == null) {
            return;
        }
        final int channelId = channel.channelId;

        final ObjectNode payload = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
        // The event name joins the service label and the event type, for example
        // "TIMESHIFT_CLOSE". The timestamp set here is later overwritten by callInternall with the
        // publish time.
        payload.put("event", serviceType + "_" + eventType);
        payload.put("channelId", channelId);
        payload.put("epgId", epgId);
        payload.put("timestamp", System.currentTimeMillis());
        if (position > -1) {
            payload.put("position", position);
        }
        // A live-TV OPEN is held back for the minimum watching duration, so a channel left before
        // it elapses produces neither OPEN nor CLOSE.
        if ("OPEN".equals(eventType) && position == -1) {
            this.callDelayed(payload);
        } else {
            this.call(payload);
        }
    }

    /**
     * Called on the service thread from handleMessage, so it publishes directly instead of queuing
     * message 1.
     */
    private void keepOpenedInternal() {
        final ObjectNode payload = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
        payload.put("event", "KEEP_OPENED");
        this.callInternall(payload);
    }


    private void call(ObjectNode payload) {
        mServiceHandler.obtainMessage(1, payload).sendToTarget();
    }

    private void callDelayed(ObjectNode payload) {
        // Cleared when message 2 is handled or by stop(), which checks it.
        mDelayedStartRequired = true;
        // The delay in milliseconds comes from settings at call time; the pending message is
        // removed by stop() or by the next autoOpenClose.
        mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(2, payload),
                SL.get(mContext, AppSettingsService.class).getPeoplemeterWatchingMinimumDuration());
    }

    /**
     * Runs on the service thread. Reconnects if needed, adds id, deviceId and timestamp,
     * serializes and publishes. Failures are logged and the event is dropped.
     */
    private void callInternall(ObjectNode payload) {
        // On reconnect the OAuth id is refreshed too, and a failure there is only logged. A failed
        // reconnect drops the event.
        if (!isOpen()) {
            try {
                DebugLog.d("PeopleMeter - attempting to reopen connection");
                this.initRabbitMQ();
            } catch (Exception e) {
                DebugLog.e("PeopleMeter.call() - reopen connection failed", e);
                return;
            }
            try {
                this.initOuthId();
            } catch (ApiException e) {
                DebugLog.e("PeopleMeter.initOuthId() failed", e);
            }
        }

        // Covers an open connection whose id was never fetched. If that fetch also fails,
        // publishing goes ahead with a null id.
        if (TextUtils.isEmpty(mOAuthId)) {
            try {
                this.initOuthId();
            } catch (ApiException e) {
                DebugLog.e("PeopleMeter.initOuthId() failed", e);
            }
        }

        final AMQP.BasicProperties.Builder b = new AMQP.BasicProperties.Builder();
        b.correlationId("a_people_meter");
        b.userId(mOAuthId);
        b.contentType("application/json");
        b.replyTo(mRoutingKey);
        final AMQP.BasicProperties props = b.build();

        payload.put("id", mOAuthId);
        payload.put("deviceId", Application.getDeviceID(mContext));
        payload.put("timestamp", System.currentTimeMillis());

        final ObjectMapper mapper = ServerApiService.getJSONMapper();
        final StringWriter sw = new StringWriter();
        try {
            mapper.writeTree(mapper.getFactory().createJsonGenerator(sw), payload);
        } catch (IOException ignore) {
        }

        try {
            DebugLog.v("Peoplemeter: " + sw.toString());
            // The body is the serialized JSON, encoded with the platform default charset, which is
            // UTF-8 on Android.
            mChannelOUT.basicPublish(exchangeNameOut, mRoutingKey, props, sw.toString().getBytes());
        } catch (IOException e) {
            DebugLog.e("PeopleMeter.call() - publish failed", e);
        }
    }

    /**
     * Read token_id from Access token and store it, it is used then as peoplemeter ID
     *
     * @throws ApiException
     */
    private void initOuthId() throws ApiException {
        final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
        // Resolves the current access token through the token-info API; the returned id identifies
        // this device's events.
        mOAuthId = SL.get(mContext, ServerApiService.class).getTokenInfo(s.getAccessToken()).id;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once disabled, queued messages are consumed without action, and the keep-alive chain
        // ends because it is rescheduled only below.
        if (mEnabled) {
            try {
                if(msg.what == 3){
                    this.keepOpenedInternal();
                    // The keep-alive reschedules itself until stop() removes it.
                    mServiceHandler.sendEmptyMessageDelayed(3, PeopleMeter.SPAN_TO_EXPIRE);
                }
                if(msg.what == 2){
                    // Cleared before publishing, so a stop() after this point sends the matching
                    // CLOSE.
                    mDelayedStartRequired = false;
                }
                if(msg.what == 1 || msg.what == 2){
                    this.callInternall((ObjectNode) msg.obj);
                }
            } catch (Exception e) {
                DebugLog.e("PeopleMeter.call() - failed", e);
            }
        }
        return true;
    }
}
