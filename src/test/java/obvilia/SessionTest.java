package obvilia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
    static String url;

    @BeforeClass public static void serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes();
            exchange.sendResponseHeaders(418, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static SessionConfig config(String backendURL) {
        SessionConfig config = new SessionConfig();
        config.setBackendURL(backendURL);
        return config;
    }

    static HTTPRequest get(String url) {
        HTTPRequest request = new HTTPRequest();
        request.setURL(url);
        return request;
    }

    @Test public void sessionsAndContextsCountOnce() throws Exception {
        long sessions = Obvilia.getActiveSessions().load(), contexts = Obvilia.getActiveContexts().load();
        Session a = Obvilia.newSession(config(url));
        Context ctx = a.newContextWithTimeout(5);
        Session b = new Session(ctx, config(url));
        assertEquals(sessions + 2, Obvilia.getActiveSessions().load());
        assertEquals(contexts + 1, Obvilia.getActiveContexts().load());
        ctx.cancel();
        ctx.cancel();
        a.close();
        a.close();
        b.close();
        assertEquals(sessions, Obvilia.getActiveSessions().load());
        assertEquals(contexts, Obvilia.getActiveContexts().load());
    }

    @Test public void errors() throws Exception {
        assertThrows(Exception.class, () -> Obvilia.newSession(config("")));
        Session session = new Session(config(url));
        Context cancelled = session.newContext();
        cancelled.cancel();
        assertThrows(Exception.class, () -> new Session(cancelled, config(url)));
        assertThrows(Exception.class, () -> session.httpDo(cancelled, get(url)));
        assertThrows(Exception.class, () -> session.httpDo(session.newContextWithTimeout(0), get(url)));
        assertThrows(Exception.class, () -> session.httpDo(null, get("")));
        session.close();
    }

    @Test public void httpDoLogs() throws Exception {
        List<String> logged = new ArrayList<>();
        SessionConfig config = config(url);
        config.setLogger(new Logger() {
            public void debug(String message) {}
            public void info(String message) { logged.add(message); }
            public void warn(String message) {}
        });
        Session session = new Session(config);
        HTTPRequest request = get(url + "/x");
        request.setMethod("POST");
        HTTPResponse response = session.httpDo(session.newContextWithTimeout(5), request);
        assertEquals(418, response.getStatusCode());
        assertEquals("POST /x", response.getBody());
        assertEquals("GET /", session.httpDo(new Context(), get(url + "/")).getBody());
        assertTrue(logged.toString(), logged.toString().contains(url + "/x"));
        session.close();
    }

    @Test public void newUUID4() {
        String uuid = Obvilia.newUUID4();
        assertTrue(uuid, uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
        assertNotEquals(uuid, Obvilia.newUUID4());
    }
}
