/*
 * Bridges the game's script side to OkHttp WebSockets that may only reach one fixed secure
 * endpoint, keyed by caller-chosen integer ids. connect validates the URL, opens the socket and
 * stores it in SOCKETS; send and close then look it up by id, and calls for an unknown id do
 * nothing. Every listener callback becomes an event posted to the GL thread, whose type is open,
 * message, error or close. CLOSING records which ids the game itself asked to close, so the
 * listener can suppress the open and error events that would follow such a close.
 */
package org.cocos2dx.lib;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.Response;
import org.cocos2dx.okhttp3.WebSocket;
import org.cocos2dx.okhttp3.WebSocketListener;
import org.cocos2dx.okio.ByteString;
import org.json.JSONObject;

public final class SecureGameSocket {
    /**
     * One client is shared by all sockets, so they share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Holds only sockets that have not yet ended: the listener removes its own entry on the first
     * of onClosed or onFailure.
     */
    private static final ConcurrentHashMap<Integer, WebSocket> SOCKETS =
            new ConcurrentHashMap<Integer, WebSocket>();
    // Ids whose close was requested from the game side.
    private static final ConcurrentHashMap<Integer, Boolean> CLOSING =
            new ConcurrentHashMap<Integer, Boolean>();

    private SecureGameSocket() {
    }

    /**
     * Builds a JSON object of id, type and data, with null data sent as an empty string, and
     * evaluates a call to the page handler only if that handler is defined. JSONObject quotes and
     * escapes the strings, so message text cannot break out of the script. Any exception is
     * dropped and the event is lost.
     */
    private static void event(final int id, final String type, final String data) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject value = new JSONObject();
                    value.put("id", id);
                    value.put("type", type);
                    value.put("data", data == null ? "" : data);
                    Cocos2dxJavascriptJavaBridge.evalString(
                            "window.__850TlsSocketEvent && window.__850TlsSocketEvent(" +
                            value.toString() + ");");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static void connect(final int id, String url) {
        try {
            URI uri = new URI(url);
            if (id <= 0 || SOCKETS.containsKey(id) ||
                    !"wss".equals(uri.getScheme()) ||
                    !"www.game-server.example".equals(uri.getHost()) ||
                    (uri.getPort() != -1 && uri.getPort() != 443) ||
                    !"/game-ws/".equals(uri.getRawPath()) ||
                    uri.getRawUserInfo() != null ||
                    uri.getRawFragment() != null) {
                // Caught below like a URI syntax error, so the caller receives error then close
                // for this id.
                throw new IllegalArgumentException("Unsupported secure game endpoint");
            }

            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "850Game/1.3.37 (Android)")
                    .build();

            // OkHttp can still report a failure after onClosed, when the flush of our close
            // frame races the peer's close: only the first of the two ends the socket.
            final AtomicBoolean ended = new AtomicBoolean();
            WebSocket socket = CLIENT.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    if (!CLOSING.containsKey(id)) event(id, "open", "");
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    event(id, "message", text);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    event(id, "message", bytes.utf8());
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answering the peer's close with the same code and reason completes the
                    // closing handshake, which leads to onClosed.
                    webSocket.close(code, reason);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    if (ended.getAndSet(true)) return;
                    // The two-argument remove deletes the entry only while it still maps to this
                    // socket.
                    SOCKETS.remove(id, webSocket);
                    CLOSING.remove(id);
                    event(id, "close", "");
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable throwable,
                                      Response response) {
                    if (ended.getAndSet(true)) return;
                    SOCKETS.remove(id, webSocket);
                    // An error is reported only when the game did not request the close; close is
                    // reported in both cases.
                    if (CLOSING.remove(id) == null) {
                        event(id, "error", "Secure connection failed");
                    }
                    event(id, "close", "");
                }
            });
            // newWebSocket connects asynchronously, so a callback may already have ended the
            // socket before this put runs.
            SOCKETS.put(id, socket);
            // A socket that ended before it was stored is taken out again.
            if (ended.get()) SOCKETS.remove(id, socket);
        } catch (Exception ignored) {
            event(id, "error", "Secure connection refused");
            event(id, "close", "");
        }
    }

    public static void send(int id, String message) {
        WebSocket socket = SOCKETS.get(id);
        // Sending to an unknown id is silently ignored; false means OkHttp refused to enqueue, for
        // example once closing has begun.
        if (socket != null && !socket.send(message)) {
            event(id, "error", "Message could not be queued");
        }
    }

    public static void close(int id) {
        WebSocket socket = SOCKETS.get(id);
        if (socket != null) {
            // Marked before close is called, so any callback that follows the close request sees
            // the mark.
            CLOSING.put(id, Boolean.TRUE);
            socket.close(1000, "");
        }
    }
}
