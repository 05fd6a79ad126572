/*
 * Robolectric test that runs ApiRequests against a StubServer and checks which session pair each
 * call sends. setUp starts a fresh stub and clears the current session, and tearDown clears it
 * again and stops the stub, so no session carries over. The single test logs in, then checks three
 * cases in order: a current session, the pair saved at login, and an emptied saved pair.
 */
package tv.iptv.api;

import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.stream.JsonReader;

import cz.msebera.android.httpclient.HttpResponse;
import stubserver.StubServer;
import tv.iptv.model.ApiResponse;
import tv.iptv.model.UserSession;
import tv.iptv.parser.ResponseParser;
import tv.iptv.parser.StreamInfoParser;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsSessionTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        server.setAppProperties();
        UserSession.setCurrent(null);
    }

    @After
    public void tearDown() {
        UserSession.setCurrent(null);
        server.stop();
    }

    /**
     * Wraps the response body as UTF-8 JSON for the parsers.
     */
    private static JsonReader body(HttpResponse response) throws Exception {
        return new JsonReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
    }

    private Map<String, String> lastSent(String name) {
        // Returns the parameters of the latest recorded request of that name; an empty record list
        // makes get(-1) throw.
        List<Map<String, String>> sent = server.requests(name);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void callsCarryTheSessionPairOfTheLogin() throws Exception {
        Map<String, String> auth = new HashMap<String, String>();
        auth.put("login", "demo");
        auth.put("pass", "demo123");
        UserSession session = StreamInfoParser.parse(body(ApiRequests.login(auth)));
        assertNull(session.getError());
        UserSession.setCurrent(session);

        // The pair is sent as sid_name=sid, and the server accepts it.
        ApiResponse reply = ResponseParser.parse(body(ApiRequests.channelList(new HashMap<String, String>())));
        assertEquals(session.getSid(), lastSent("channel_list").get(session.getSidName()));
        assertNull(reply.getError());

        // Without a current session, the pair saved at login is sent.
        UserSession.setCurrent(null);
        reply = ResponseParser.parse(body(ApiRequests.vodGenres(null)));
        // There is no current session to name the key, so the stub's own constant is used.
        assertEquals(session.getSid(), lastSent("vod_genres").get(StubServer.SID_NAME));
        assertNull(reply.getError());

        // With nothing saved, the server refuses the call.
        UserSession.saveSession("", "");
        reply = ResponseParser.parse(body(ApiRequests.vodGenres(null)));
        assertEquals(StubServer.UNKNOWN_SESSION, reply.getError().getCode());
    }
}
