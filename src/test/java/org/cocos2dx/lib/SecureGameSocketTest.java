/*
 * Checks SecureGameSocket end to end against a MockWebServer that plays both the HTTPS proxy and
 * the wss game server. The static block writes a PKCS12 trust store holding the test certificate
 * and points the javax.net.ssl trust store properties at it. Each test then routes https through
 * the mock server with the proxy properties. Every connection needs two queued responses: one
 * answers the tunnel's CONNECT and one performs the WebSocket upgrade. Events the socket reports
 * through the script bridge are read back from the Robolectric log and filtered by connection id.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecureGameSocketTest {
    private static final String URL = "wss://www.game-server.example/game-ws/";
    /**
     * The certificate is issued for the URL's host name, so it can match that host once the client
     * trusts it through the store written below.
     */
    private static final HeldCertificate CERT = new HeldCertificate.Builder()
            .addSubjectAlternativeName("www.game-server.example").build();

    static { // before SecureGameSocket builds its client
        try {
            File file = File.createTempFile("game-server", ".p12");
            file.deleteOnExit();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty store ready for the entry.
            store.load(null, null);
            store.setCertificateEntry("game-server", CERT.certificate());
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "secret".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        // The mock server presents the certificate itself, and true makes it act as a tunnelling
        // proxy, so the plain CONNECT comes before the TLS handshake.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build()
                .sslSocketFactory(), true);
        server.start();
        // Pointing the https proxy at the mock server sends the client's traffic for the example
        // host there instead of to the real name.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void enqueueGameServer() {
        // Answers the CONNECT and then switches the same connection to TLS, where the second
        // response performs the upgrade.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                serverSockets.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoing the close code completes the closing handshake, so the client side sees
                // its socket closed.
                webSocket.close(code, reason);
            }
        }));
    }

    private WebSocket open(int id) throws Exception {
        enqueueGameServer();
        SecureGameSocket.connect(id, URL);
        assertEquals(Arrays.asList("open:"), awaitEvents(id, 1));
        // Returns the server end of the new connection, or null if none opened within ten seconds.
        return serverSockets.poll(10, TimeUnit.SECONDS);
    }

    /** What evalString was handed for this id, as "type:data". */
    private static List<String> awaitEvents(int id, int count) throws Exception {
        List<String> events = new ArrayList<>();
        // Rebuilds the list from the whole log every 20 ms until at least count events match or
        // ten seconds pass; on timeout it returns what it found, so the caller's assertEquals
        // shows what is missing.
        for (long end = System.currentTimeMillis() + 10000;
             events.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            events.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
                String js = item.msg;
                // Takes the text from the brace of the first "({" and drops the last two
                // characters, so a script of the form f({...}); yields the bare JSON object.
                JSONObject event = new JSONObject(js.substring(js.indexOf("({") + 1, js.length() - 2));
                if (event.getInt("id") == id) {
                    events.add(event.getString("type") + ":" + event.getString("data"));
                }
            }
        }
        return events;
    }

    @Test
    public void exchangesMessagesWithTheGameServer() throws Exception {
        WebSocket peer = open(1);
        server.takeRequest(); // the tunnel's CONNECT
        // The second request is the upgrade itself, which carries the socket's User-Agent.
        assertEquals("850Game/1.3.37 (Android)", server.takeRequest().getHeader("User-Agent"));

        peer.send("hello");
        // A binary frame is reported as a message event with its bytes as text, as the expected
        // list shows.
        peer.send(ByteString.encodeUtf8("say \"hi\""));
        SecureGameSocket.send(1, "ping");
        assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
        SecureGameSocket.close(1);
        assertEquals(Arrays.asList("open:", "message:hello", "message:say \"hi\"", "close:"),
                awaitEvents(1, 4));
    }

    @Test
    public void sendAfterCloseIsNotQueued() throws Exception {
        open(2);
        SecureGameSocket.close(2);
        SecureGameSocket.send(2, "late");
        // The refused send reports its error ahead of the close event.
        assertEquals(Arrays.asList("open:", "error:Message could not be queued", "close:"),
                awaitEvents(2, 3));
    }

    @Test
    public void closeFromTheServerIsReported() throws Exception {
        open(3).close(1000, "bye");
        assertEquals(Arrays.asList("open:", "close:"), awaitEvents(3, 2));
    }

    @Test
    public void refusesOtherEndpointsAndIds() throws Exception {
        open(4);
        // A second connect on an id that is already open is refused and also ends that id with a
        // close event.
        SecureGameSocket.connect(4, URL);
        SecureGameSocket.connect(0, URL);
        // Id 0, a non-default port, another host and a path with a space are each refused with an
        // error followed by close.
        SecureGameSocket.connect(5, "wss://www.game-server.example:8443/game-ws/");
        SecureGameSocket.connect(6, "wss://other.example/game-ws/");
        SecureGameSocket.connect(7, "wss://www.game-server.example/game ws/");
        assertEquals(Arrays.asList("open:", "error:Secure connection refused", "close:"),
                awaitEvents(4, 3));
        for (int id : new int[] {0, 5, 6, 7}) {
            assertEquals(Arrays.asList("error:Secure connection refused", "close:"),
                    awaitEvents(id, 2));
        }
    }

    @Test
    public void failedConnectionIsReported() throws Exception {
        // Dropping the connection at start fails the CONNECT, which is reported as a connection
        // failure and then a close.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        SecureGameSocket.connect(10, URL);
        assertEquals(Arrays.asList("error:Secure connection failed", "close:"),
                awaitEvents(10, 2));
    }
}
