/*
 * Wraps a shared socket.io Socket for one chat room: on() registers five fixed listener objects
 * and off() removes the same ones. Each listener reads the event's JSON payload on the socket's
 * thread, then posts to the activity's UI thread. There the current ChatListener, if any, gets the
 * values, with defaults for missing fields. New messages are also checked against two marker texts
 * to keep running add counts.
 */
package com.gartavio.core.helper;

import android.app.Activity;

import com.gartavio.lovely.R;

import org.json.JSONObject;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Live chat over socket.io for one room. on() listens for the server's events and hands them to
 * the ChatListener on the UI thread; off() stops listening. Joining the room and sending
 * messages are done by the caller on the socket.
 *
 * Server events: "connect"; "login" {numUsers}; "new message" {username, email, message};
 * "user joined" {numUsers, email, username}; "user left" {numUsers, username}.
 * A message "==ADD LIST==" or "==ADD CART==" also counts a wish-list or cart add in this room.
 */
public class ChatHelper {
    private static final String TAG = "ChatHelper";

    private static final String EVENT_LOGIN = "login";
    private static final String EVENT_NEW_MESSAGE = "new message";
    private static final String EVENT_USER_JOINED = "user joined";
    private static final String EVENT_USER_LEFT = "user left";

    /**
     * Compared with equals against the whole message text, so extra spaces or other text make it
     * an ordinary message.
     */
    private static final String MESSAGE_ADD_LIST = "==ADD LIST==";
    private static final String MESSAGE_ADD_CART = "==ADD CART==";

    public interface ChatListener {
        void onConnection();

        void onLogin(String userCount);

        void onNewMessage(String username, String email, String message);

        void onUserJoined(String userCount, String email, String message);

        void onUserLeft(String userCount);

        void onAddList(String count);

        void onAddCart(String count);
    }

    private final Activity activity;
    private final Socket socket;
    /**
     * Used only in the on/off log lines; this class sends the room nowhere.
     */
    private final String room;
    private ChatListener listener;

    /**
     * Counted from zero per ChatHelper, on the UI thread, and only for messages that reached a
     * listener. A message dropped while no listener is set or while the activity is finishing is
     * not counted.
     */
    private int addListCount = 0;
    private int addCartCount = 0;

    public ChatHelper(Activity activity, Socket socket, String room) {
        this.activity = activity;
        this.socket = socket;
        this.room = room;
    }

    public void setChatListener(ChatListener listener) {
        this.listener = listener;
    }

    public void on() {
        LogHelper.writeLog(TAG, "on " + room);
        socket.on(Socket.EVENT_CONNECT, onConnect);
        socket.on(EVENT_LOGIN, onLogin);
        socket.on(EVENT_NEW_MESSAGE, onNewMessage);
        socket.on(EVENT_USER_JOINED, onUserJoined);
        socket.on(EVENT_USER_LEFT, onUserLeft);
    }

    /**
     * Removes by the same listener instances that on() added, which is why they are held in final
     * fields.
     */
    public void off() {
        LogHelper.writeLog(TAG, "off " + room);
        socket.off(Socket.EVENT_CONNECT, onConnect);
        socket.off(EVENT_LOGIN, onLogin);
        socket.off(EVENT_NEW_MESSAGE, onNewMessage);
        socket.off(EVENT_USER_JOINED, onUserJoined);
        socket.off(EVENT_USER_LEFT, onUserLeft);
    }

    /** What a server event hands the listener, from the event's data. */
    private interface Delivery {
        void deliver(ChatListener to, JSONObject data);
    }

    /** A socket listener that reads the event's data and delivers it to the ChatListener on the UI thread. */
    private Emitter.Listener onUiThread(final Delivery delivery) {
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Payload parsing runs on the socket's thread; only the delivery moves to the UI
                // thread.
                final JSONObject data = data(args);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the runnable runs, not when the event arrives,
                        // so a listener cleared in between gets nothing.
                        if (listener != null)
                            delivery.deliver(listener, data);
                    }
                });
            }
        };
    }

    /**
     * These field initializers run before the constructor body assigns activity; that works
     * because activity is read only when an event is delivered.
     */
    private final Emitter.Listener onConnect = onUiThread(new Delivery() {
        @Override
        public void deliver(ChatListener to, JSONObject data) {
            to.onConnection();
        }
    });

    private final Emitter.Listener onLogin = onUiThread(new Delivery() {
        @Override
        public void deliver(ChatListener to, JSONObject data) {
            // optString turns a numeric numUsers into its text; "0" stands in when the field is
            // missing or the payload was not a JSONObject.
            to.onLogin(data.optString("numUsers", "0"));
        }
    });

    private final Emitter.Listener onNewMessage = onUiThread(new Delivery() {
        @Override
        public void deliver(ChatListener to, JSONObject data) {
            String message = data.optString("message", "");
            to.onNewMessage(data.optString("username", ""), data.optString("email", ""), message);
            // The marker message has already gone to onNewMessage before the count callback runs.
            if (MESSAGE_ADD_LIST.equals(message)) {
                addListCount++;
                to.onAddList(String.valueOf(addListCount));
            } else if (MESSAGE_ADD_CART.equals(message)) {
                addCartCount++;
                to.onAddCart(String.valueOf(addCartCount));
            }
        }
    });

    private final Emitter.Listener onUserJoined = onUiThread(new Delivery() {
        @Override
        public void deliver(ChatListener to, JSONObject data) {
            // The third argument is the chat_user_joined string formatted with the username, not
            // text sent by the server.
            to.onUserJoined(data.optString("numUsers", "0"), data.optString("email", ""),
                    activity.getString(R.string.chat_user_joined, data.optString("username", "")));
        }
    });

    private final Emitter.Listener onUserLeft = onUiThread(new Delivery() {
        @Override
        public void deliver(ChatListener to, JSONObject data) {
            to.onUserLeft(data.optString("numUsers", "0"));
        }
    });

    private void runOnUiThread(Runnable runnable) {
        // Events arriving while the activity is finishing are dropped instead of posted.
        if (!activity.isFinishing())
            activity.runOnUiThread(runnable);
    }

    private static JSONObject data(Object[] args) {
        // A first argument that is not a JSONObject, or no argument at all, becomes an empty
        // object, so the opt defaults apply.
        if (args != null && args.length > 0 && args[0] instanceof JSONObject)
            return (JSONObject) args[0];
        return new JSONObject();
    }
}
