/*
 * Starts a backend executable once for the class, reads its URL from the first line it prints and
 * builds one shared Session on it. The tests check counts of live sessions and contexts, check-in,
 * geolocation, submission and raw HTTP, a WebConnectivity run with progress callbacks, and the
 * event sequence of tasks. The static fields are filled in start before any test runs, and stop
 * destroys the process after all tests.
 */
package obvilia;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.*;

public class ObviliaTest {
    static Process backendProcess;
    static String backend;
    static SessionConfig config = new SessionConfig();
    static Session session;

    @BeforeClass public static void start() throws Exception {
        // The backend gets three category URLs, a, b and c, and maps the loopback range to country
        // IT, which checkInGeolocateSubmit asserts.
        backendProcess = new ProcessBuilder("target/backend", "-urls", "a=http://a/,b=http://b/,c=http://c/",
            "-countries", "127.0.0.0/8=IT").start();
        // Only the first output line is read, and substring(13) drops a fixed 13-character prefix
        // to leave the URL. If the process prints nothing, readLine returns null and start throws.
        backend = new BufferedReader(new InputStreamReader(backendProcess.getInputStream())).readLine().substring(13);
        config.setBackendURL(backend);
        session = Obvilia.newSession(config);
    }

    @AfterClass public static void stop() {
        backendProcess.destroy();
    }

    /**
     * Tests compare this sum before and after to show that sessions and contexts were released.
     */
    static long active() {
        return Obvilia.getActiveSessions().load() + Obvilia.getActiveContexts().load();
    }

    // Key prefixes of the events of a task over input and the backend.
    static String eventKeys(String input, boolean interrupt) throws Exception {
        Task task = Obvilia.startTask("{\"name\": \"WebConnectivity\", \"backend_url\": \"" + backend
            + "\", \"inputs\": [\"" + input + "\", \"" + backend + "\"]}");
        // Interrupting right after start ends the task early, which is why the pattern in tasks
        // allows an optional fai before end.
        if (interrupt) task.interrupt();
        String keys = "";
        while (!task.isDone()) keys += task.waitForNextEvent().substring(8, 11);
        // The last event is appended whole, not as characters 8 to 10, so the patterns must match
        // its full text.
        return keys + task.waitForNextEvent();
    }

    @Test public void sessionsContextsAndHTTP() throws Exception {
        long active = active();
        Context ctx = session.newContextWithTimeout(5);
        Session other = new Session(ctx, config);
        // A new context plus a session over it adds two to the count.
        assertEquals(active + 2, active());
        other.close();
        other.close();
        ctx.cancel();
        ctx.cancel();
        // close and cancel were each called twice, yet the count drops back by exactly two.
        assertEquals(active, active());
        // geolocate fails on the cancelled context.
        assertThrows(Exception.class, () -> session.geolocate(ctx));
        // A default config has no backend URL set, so newSession throws.
        assertThrows(Exception.class, () -> Obvilia.newSession(new SessionConfig()));
        HTTPRequest request = new HTTPRequest();
        request.setMethod("POST");
        request.setURL(backend + "/submit");
        assertEquals(400, session.httpDo(new Context(), request).getStatusCode());
        // In a version 4 UUID, index 14 is the first character of the third group: 8 hex digits, a
        // dash, 4 digits, a dash.
        assertEquals('4', Obvilia.newUUID4().charAt(14));
    }

    @Test public void checkInGeolocateSubmit() throws Exception {
        CheckInConfig settings = new CheckInConfig();
        settings.setCategories("a, c");
        CheckInInfo info = session.checkIn(null, settings);
        // The space in "a, c" is tolerated, and at(2) past the end yields an empty string, giving
        // the trailing space.
        assertEquals("2 http://a/ http://c/ ", info.size() + " " + info.at(0) + " " + info.at(1) + " " + info.at(2));
        assertEquals("IT", session.geolocate(null).getCountry());
        assertNotEquals(session.submit(null, "{}").getMeasurementID(), session.submit(null, "{}").getMeasurementID());
    }

    @Test public void webConnectivity() throws Exception {
        List<Double> progress = new ArrayList<>();
        WebConnectivityConfig settings = new WebConnectivityConfig();
        settings.setInput(backend);
        settings.setCallbacks((percentage, message) -> progress.add(percentage));
        WebConnectivityResults results = session.webConnectivity(null, settings);
        assertTrue(results.getMeasurement().startsWith("{\"accessible\":true,\"blocking\":\"\""));
        assertTrue(results.getKibiBytesReceived() > 0 && results.getKibiBytesSent() > 0);
        // The callback fires exactly twice, at 0.0 and 1.0.
        assertEquals(List.of(0.0, 1.0), progress);
    }

    @Test(timeout = 9000) public void tasks() throws Exception {
        long active = active();
        String keys = eventKeys("http://127.0.0.1:1/", false);
        // The refused port still yields two measurement events, one per input, before end.
        assertTrue(keys, keys.matches("log(log|pro)*(mea(log|pro)*){2}end"));
        assertEquals(active, active());
        // The socket accepts into its backlog but never reads, so the request hangs until
        // interrupted, and the 9000 ms timeout bounds the test.
        ServerSocket silent = new ServerSocket(0, 9, InetAddress.getLoopbackAddress()); // never answers
        keys = eventKeys("http://127.0.0.1:" + silent.getLocalPort(), true);
        assertTrue(keys, keys.matches("(log|pro)*(fai)?end"));
        assertThrows(Exception.class, () -> Obvilia.startTask("{\"name\": \"Unknown\"}"));
    }
}
