/*
 * Tests FishjoyHttp's file exchange: a JSON request is written to <id>.req in
 * FishjoyHttp.directory(), start is called, status is polled until it leaves pending, <id>.res is
 * read and release is called. The cases cover relaying to the echo backend, error replies and
 * forwarded authorization, refused paths and schemes, an unreachable backend, and start's limits
 * on ids, missing files, repeats and concurrent jobs.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishjoyHttpTest {
    private File dir;
    private HttpsServer server;

    @Before
    public void startGame() {
        Robolectric.setupActivity(MainActivity.class);
        // Read after the activity starts, since starting it readies the directory.
        dir = new File(FishjoyHttp.directory());
    }

    @After
    public void stopBackend() {
        // Only tests that start the backend set server; stopping it frees port 443 for the next
        // test.
        if (server != null) server.stop(0);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Writes a JSON request with path, authorization and body, starts the job, then polls every 20
     * ms for up to 20 seconds and returns the last status, which is still pending on timeout.
     */
    private String request(String id, String path, String authorization, String body) throws Exception {
        String json = new JSONObject().put("path", path).put("authorization", authorization)
                .put("body", body).toString();
        Files.write(new File(dir, id + ".req").toPath(), json.getBytes(StandardCharsets.UTF_8));
        assertTrue(FishjoyHttp.start(id));
        long end = System.currentTimeMillis() + 20000;
        while ("pending".equals(FishjoyHttp.status(id)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return FishjoyHttp.status(id);
    }

    /**
     * The .res file holds JSON with the backend's status code and body.
     */
    private JSONObject reply(String id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, id + ".res").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void requestIsRelayedToBackendAndReleased() throws Exception {
        server = Backend.start();
        String id = newId();
        assertEquals("ready", request(id, "/api/v3/login", "", "{\"user\":\"ann\"}"));
        JSONObject reply = reply(id);
        assertEquals(200, reply.getInt("status"));
        assertEquals("{\"user\":\"ann\"}", reply.getString("body"));
        // The request file is deleted once the job finishes.
        assertFalse(new File(dir, id + ".req").exists());

        FishjoyHttp.release(id);
        assertFalse(new File(dir, id + ".res").exists());
        // After release the id reports an empty status.
        assertEquals("", FishjoyHttp.status(id));
    }

    @Test
    public void errorReplyKeepsStatusAndBodyAndAuthorizationIsSent() throws Exception {
        server = Backend.start();
        // Swaps the echo handler for one answering 403 with the received Authorization header,
        // showing that a non-2xx reply still ends ready with its status and body, and that a
        // Bearer header is forwarded.
        server.removeContext("/api/v3/");
        server.createContext("/api/v3/", exchange -> {
            byte[] body = exchange.getRequestHeaders().getFirst("Authorization")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String id = newId();
        assertEquals("ready", request(id, "/api/v3/me", "Bearer t0ken", "{}"));
        JSONObject reply = reply(id);
        assertEquals(403, reply.getInt("status"));
        assertEquals("Bearer t0ken", reply.getString("body"));
        FishjoyHttp.release(id);
    }

    @Test
    public void refusedRequestsFailWithoutReachingBackendAndBackendDownIsNetworkError() throws Exception {
        // Each row is path, authorization, expected status, and no server runs here: a path
        // outside the allowed ones and a Basic scheme fail with REQUEST_FAILED, while an
        // acceptable request fails only on connecting.
        String[][] cases = {
            {"/api/v3/admin", "", "REQUEST_FAILED"},
            {"/api/v3/login", "Basic YW5uOnB3", "REQUEST_FAILED"},
            {"/api/v3/login", "", "NETWORK_ERROR"},
        };
        for (String[] c : cases) {
            String id = newId();
            assertEquals(c[0] + " " + c[1], c[2], request(id, c[0], c[1], "{}"));
            FishjoyHttp.release(id);
        }
    }

    @Test
    public void startRefusesBadIdsMissingFilesRepeatsAndMoreThanEightJobs() throws Exception {
        String id = newId();
        // Ids must be lowercase hex.
        assertFalse(FishjoyHttp.start(id.toUpperCase()));
        // Refused because no .req file exists yet.
        assertFalse(FishjoyHttp.start(id));
        // With no backend this job ends in NETWORK_ERROR, yet it keeps a slot until released.
        request(id, "/api/v3/me", "", "{}");
        // A new .req for an id that was started and not released does not let it start again.
        Files.write(new File(dir, id + ".req").toPath(), new byte[0]);
        assertFalse(FishjoyHttp.start(id));

        // Seven more unreleased jobs plus id make eight, so a ninth is refused even though its
        // .req exists.
        String[] ids = new String[7];
        for (int i = 0; i < ids.length; i++) request(ids[i] = newId(), "/api/v3/me", "", "{}");
        String ninth = newId();
        assertTrue(new File(dir, ninth + ".req").createNewFile());
        assertFalse(FishjoyHttp.start(ninth));

        FishjoyHttp.release(id);
        for (String other : ids) FishjoyHttp.release(other);
        // Once all eight are released the ninth starts, and start accepts its empty request file.
        assertTrue(FishjoyHttp.start(ninth));
        FishjoyHttp.release(ninth);
    }
}
