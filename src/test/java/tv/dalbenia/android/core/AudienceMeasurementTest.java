package tv.dalbenia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.player.PlayerActivity;

/**
 * Audience measurement during playback: the events PeopleMeter publishes to the measurement
 * exchange, read as the measurement side reads them, from a queue bound to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudienceMeasurementTest {

    private BackendServer backend;
    private MediaPlayer media;
    private Connection reader;
    /** The programme of the channel row whose Watch live was tapped last. */
    private MovieEntity watched;
    /** The events that arrived, each with the AMQP user-id it was published under ("userId"). */
    private final List<JsonNode> events = Collections.synchronizedList(new ArrayList<JsonNode>());

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
        Host.startBroker();
        JsonNode side = backend.state.data.get("audienceMeasurement");
        ConnectionFactory f = new ConnectionFactory();
        f.setUri(backend.state.data.get("configuration").get("messagingAmqpUrl").asText());
        f.setVirtualHost(RuntimeEnvironment.getApplication().getString(R.string.amqp_vhost));
        f.setUsername(side.get("amqpUser").asText());
        f.setPassword(side.get("amqpPassword").asText());
        reader = f.newConnection();
        Channel channel = reader.createChannel();
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, side.get("exchange").asText(), "peoplemeter");
        channel.basicConsume(queue, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
                ObjectNode event = (ObjectNode) new ObjectMapper().readTree(body);
                events.add(event.put("userId", props.getUserId()));
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        reader.close();
    }

    @Test
    public void aFilmIsMeasuredFromItsOpeningToItsClosing() throws Exception {
        MainActivity main = Host.signInToMain();
        PhoneDetailActivity film = Host.fromWelcome(main, "Nine Lanterns (2021)");
        film.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        Host.decoder("vod-1002", 5400000);
        PlayerActivity player = play(film, "vod-1002");
        Host.idleUntil("the opening", () -> events.size() == 1);
        JsonNode open = events.get(0);
        assertEquals("VOD_OPEN", open.get("event").asText());
        assertEquals(1002, open.get("entityId").asInt());
        assertEquals(0, open.get("position").asInt());
        // the subscriber's token id, as the event's id and as the AMQP user-id the broker checked
        assertEquals("demo", open.get("id").asText());
        assertEquals("demo", open.get("userId").asText());
        assertEquals("robolectric-device", open.get("deviceId").asText());

        Host.pass(60000);
        stop(player, film);
        Host.idleUntil("the closing", () -> events.size() == 2);
        assertEquals("VOD_CLOSE", events.get(1).get("event").asText());
        assertEquals(1002, events.get(1).get("entityId").asInt());
        assertTrue(events.get(1).toString(), Math.abs(events.get(1).get("position").asInt() - 60) <= 2);
    }

    @Test
    public void liveTvCountsOnlyAfterTheMinimumWatchingTimeAndIsKeptOpenWhileWatched() throws Exception {
        MainActivity main = Host.signInToMain();
        // the wall clock, which the events carry, is not moved by the device's minutes passed
        // below: the channel row shows the programme on air when it was last loaded, between now
        // and the tap on Watch live
        long listed = System.currentTimeMillis();
        // a zap shorter than the minimum watching time (2 min) is not counted, not even later
        PlayerActivity player = watchLive(main);
        Host.pass(60000);
        stop(player, main);
        Host.pass(120000);
        assertTrue(events.toString(), events.isEmpty());

        player = watchLive(main);
        long tapped = System.currentTimeMillis();
        Host.pass(119000);
        assertTrue(events.toString(), events.isEmpty());
        Host.pass(2000);
        Host.idleUntil("the opening", () -> events.size() == 1);
        JsonNode open = events.get(0);
        assertEquals("CHANNEL_OPEN", open.get("event").asText());
        assertEquals(104, open.get("channelId").asInt());
        // the programme the watching began with, on air then
        assertEquals(watched.epgId.intValue(), open.get("epgId").asInt());
        List<Integer> onAir = List.of(backend.state.guide.at("sport", listed).get("epgId").asInt(),
                backend.state.guide.at("sport", tapped).get("epgId").asInt());
        assertTrue(watched.epgId + " " + onAir, onAir.contains(watched.epgId));
        assertFalse(open.has("position"));
        // every 10 minutes of watching the viewing is kept open
        Host.pass(480000);
        Host.idleUntil("the keep-opened", () -> events.size() == 2);
        assertEquals("KEEP_OPENED", events.get(1).get("event").asText());
        stop(player, main);
        Host.idleUntil("the closing", () -> events.size() == 3);
        assertEquals("CHANNEL_CLOSE", events.get(2).get("event").asText());
        assertEquals(104, events.get(2).get("channelId").asInt());
    }

    // --- the user's ways to playback -------------------------------------------------------

    private PlayerActivity watchLive(MainActivity main) throws Exception {
        Host.focus(main);
        main.getSupportActionBar().getTabAt(2).select();
        Host.idleUntil("the channels", () -> Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView) != null
                && ((ListView) Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView)).getCount() > 0);
        ListView channels = (ListView) Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView);
        int at = 0;
        while (!"sport".equals(((MovieEntity) channels.getItemAtPosition(at)).channelKey)) {
            at++;
        }
        channels.setSelection(at);
        Predicate<View> name = v -> v instanceof TextView && "Sport Arena".contentEquals(((TextView) v).getText()) && v.isShown();
        Host.idleUntil("the channel's row", () -> Host.find(channels, name) != null);
        View row = Host.find(channels, name);
        while (row.getParent() != channels) {
            row = (View) row.getParent();
        }
        watched = (MovieEntity) channels.getItemAtPosition(at);
        row.findViewById(R.id.btnPlay).performClick();
        Host.choose("Watch live");
        Host.decoder("live_tv-sport", -1);
        return play(main, "live_tv-sport");
    }

    /** The player the screen started, once its surface exists and the stream plays. */
    private PlayerActivity play(Activity from, String stream) throws Exception {
        Host.idleUntil("the player to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Host.cover(from);
        PlayerActivity player = (PlayerActivity) Host.launchNext(from);
        Host.surface((SurfaceView) player.findViewById(R.id.surface_video), true);
        Host.idleUntil("the playing of " + stream, () -> media != null && media.isPlaying());
        return player;
    }

    /** The back key ends the player; the screen it came from is in front again. */
    private static void stop(PlayerActivity player, Activity from) {
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.leave(player);
        Host.comeBack(from);
        Host.idle(500);
    }
}
