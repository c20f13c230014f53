/*
 * Keeps one live-stream room's chat session on either PubNub or a Socket.IO socket. The static
 * usePubNub flag chooses between them and is shared by all instances. Public methods such as
 * connect, createRoom, joinRoom and sendMessage dispatch on that flag. On the PubNub side they
 * build JSON objects with a type field and publish them to the channel named by roomId. Incoming
 * messages and presence events arrive through the SubscribeCallback overrides, are parsed into
 * MessageNew and passed to ChatListener, mostly on the activity's UI thread. After createRoom the
 * host also keeps bean, heart, cart and list totals, and republishes them whenever they change or
 * someone joins.
 */
package com.gartavio.core.helper;

import android.app.Activity;
import android.content.Context;

import com.gartavio.core.models.socketioModel.MessageNew;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNLogVerbosity;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Added to PubNub as its own subscribe callback in subscribePubNub and removed in
 * unsubscribeChannel, so status, message and presence fire for this instance between those two
 * calls.
 */
public class ChatNewHelper extends SubscribeCallback {
    /**
     * One client shared by every instance and by the static getUserCount path. Whichever caller
     * runs first creates it with its own customerId as uuid, and later callers reuse that client
     * as it is.
     */
    private static PubNub pubNub;

    Activity activity;
    ChatListener listener;

    Socket socket;

    String serverUrl;
    String roomId;
    String customerId;
    String userName;
    String userLevel;
    String userLevelColor;

    /**
     * Starts true so that the first successful hereNow in sendJoinedUsers publishes exactly one
     * join_room announcement; it is then cleared. joinRoom sets it again only on the socket path.
     */
    private boolean isNewJoin = true;

    boolean isConnected = false;
    /**
     * Set only by createRoom on the PubNub path. When true, this instance acts as the host that
     * counts events and republishes the totals.
     */
    boolean statsEnabled = false;

    /**
     * Running totals owned by the host, each published as a string count in add_list, add_cart,
     * add_heart or add_bean messages. beanCount starts at the point passed to createRoom and grows
     * by each live item's point.
     */
    int listCount = 0;
    int cartCount = 0;
    int heartCount = 0;
    int beanCount = 0;

    /**
     * Marker texts carried in the message field of a message-type publish. message() compares
     * incoming text against them, so a matching chat line becomes an end-live or counter event
     * instead of being shown.
     */
    public enum MessageType {
        add_list("==ADD LIST=="),
        add_cart("==ADD CART=="),
        add_heart("==ADD HEART=="),
        end_live("==END LIVE=="),
        none("NONE");
        private final String value;
        MessageType(String text) {
            value = text;
        }

        /**
         * Exact, case-sensitive match against the marker text; null gives false instead of
         * throwing.
         */
        public boolean equalsName(String otherName) {
            return (otherName != null && value.equals(otherName));
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Values of the type field in every published JSON object. message() maps the incoming type
     * with valueOf, which matches constant names; each name equals its text, so the two always
     * agree.
     */
    enum PubNubType {
        join_room("join_room"),
        left_room("left_room"),
        live_item("live_item"),
        system("system"),
        message("message"),
        send_heart("send_heart"),
        add_heart("add_heart"),
        add_bean("add_bean"),
        add_cart("add_cart"),
        add_list("add_list");

        private final String value;
        PubNubType(String text) {
            value = text;
        }

        public boolean equalsName(String otherName) {
            return (otherName != null && value.equals(otherName));
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Callback used for getting connected user count.
     */
    public interface UserCountCallback{
        public void success(int numUsers);
        public void failure();
    }

    /**
     * Callback used for getting live comments.
     */
    public interface ChatListener{
        /**
         * Most callbacks are posted to the activity's UI thread, but connect is called from status
         * on PubNub's callback thread.
         */
        public void login(int numUsers);
        public void user_joined(int numUsers, String userId, String username, String productName, String userLevel, String userLevelColor);
        public void user_join_list(List<String> uuids);
        public void user_join_left(int numUsers, String userId);
        public void new_message(String userId, String username, String message, String productName, String userLevel, String userLevelColor);
        public void new_live_item(String item);
        public void new_system(int systemId, int messageId, String userId, String username, String message);
        public void add_bean(String item);
        public void add_heart(String item);
        public void add_list(String item);
        public void add_cart(String item);
        public void event_heart(String userId);
        public void event_cart();
        public void event_list();
        public void end_live();
        public void sendMessageAck();
        public void connect();
        public void disconnect();
        public void reconnect(String reason);
        public void reconnectAttempt(int count);
    }

    /**
     * Select the chat server type between 'socket and pubnub'.
     *
     * @param type Chat server type
     */
    public static void setChatServerType(String type){
        // Any value other than "pubnub" selects the socket path, and a null type throws from
        // equals. The flag is static, so it affects every helper, including existing ones on their
        // next call.
        if(type.equals("pubnub"))
            usePubNub=true;
        else
            usePubNub=false;
    }

    /**
     * Creates a chat helper for one room.
     *
     * @param activity The activity used for configuration and for posting callbacks on the UI thread
     * @param url The chat server url
     * @param roomId The roomId used for creating, joining connection
     * @param userId The userId used for creating, joining connection
     * @param nickName The name used on UI displaying
     * @param listener Implement the listener of new messages and connection states
     */
    public ChatNewHelper(Activity activity, String url, String roomId, String userId,
                         String  nickName, ChatListener listener){
        // Only stores the arguments; nothing connects until connect is called. userLevel and
        // userLevelColor stay null until createRoom or joinRoom sets them, and they are copied
        // into every chat publish.
        this.activity = activity;
        this.serverUrl = url;
        this.roomId = roomId;
        this.customerId = userId;
        this.userName = nickName;
        this.listener = listener;
    }

    /**
     * PubNub is the default until setChatServerType says otherwise.
     */
    static boolean usePubNub = true;

    /**
     * Connect chat server depends on 'socket and pubnub'.
     */
    public void connect(){
        // On PubNub, success is reported later by status calling listener.connect, not by this
        // call returning.
        if(usePubNub)
            subscribePubNub();
        else
            connectSocket();
    }

    /**
     * Disconnect chat server depends on 'socket and pubnub'.
     */
    public void disconnect(){
        // The PubNub path sets isDisconnecting before unsubscribing, so a connected status that
        // arrives later is not passed to the listener.
        if(usePubNub)
            disconnectPubNub();
        else
            disconnectSocket();
    }

    /**
     * When hoster creates room, it will be called by select the chat server types.
     *
     * @param level User level
     * @param levelColor User color depends on user level
     * @param point initial bean count of the stream
     * @param pointRate duration, used only by the socket server
     */
    public void createRoom(int level, String levelColor, int point, int pointRate){
        // Level and color are stored before dispatch so later publishes carry them. On PubNub this
        // only turns on host counting and does not subscribe; subscribing happens in connect.
        userLevel = String.valueOf(level);
        userLevelColor = levelColor;
        if(usePubNub)
            startLiveStats(point);
        else
            createSocketRoom(point, pointRate);
    }

    /**
     * When the users join to stream, it will be called by select the chat server types.
     *
     * @param level User level
     * @param levelColor User color depends on user level
     */
    public void joinRoom(int level, String levelColor, boolean newjoin){
        userLevel = String.valueOf(level);
        userLevelColor = levelColor;
        // On PubNub newjoin is not stored. The join_room announcement is sent from presence when
        // this user's own join event arrives.
        if(usePubNub)
            joinRoomPubNub();
        else {
            this.isNewJoin = newjoin;
            joinRoomSocket();
        }
    }

    /**
     * When leaving the stream, it will be called for the socket server only.
     */
    public void leftRoom(){
        // On PubNub nothing is sent; other clients learn of the departure from the presence leave
        // event.
        if(!usePubNub)
            leaveRoomSocket();
    }

    /**
     * When hoster/watchers sent the message, it will be called by select the chat server types.
     *
     * @param message sent message
     */
    public void sendMessage(String message){
        // Text equal to a MessageType marker is treated by receivers as an event, not as a chat
        // line.
        if(usePubNub)
            publishChatMessage(message);
        else
            sendMessageSocket(message);
    }

    /**
     * Send system message, it will be called by select the chat server types.
     * System type depends on customized values.
     *
     * @param systemId unique system id
     * @param messageId unique message id
     * @param message if request more information, will be used
     */
    public void sendSystem(int systemId, int messageId, String message){
        if(usePubNub)
            publishSystemMessage(systemId, messageId, message);
        else
            sendSystemSocket(systemId, messageId, message);
    }

    /**
     * Send live item.
     *
     * @param name product name
     * @param image product image url
     * @param price product price points
     */
    public void sendLiveItem(String name, String image, String price){
        if(usePubNub)
            publishLiveItem(name, image, price);
        else
            sendLiveItemSocket(name, image, price);
    }

    /**
     * Get current room user count.
     *
     * @param activity current activity
     * @param customerId current customer id on login
     * @param roomId target room id
     * @param listener callback of user count
     */
    public static void getUserCount(Activity activity, String customerId, String roomId, final UserCountCallback listener){
        // Static, so it works without a helper instance; on PubNub it may create the shared client
        // with the given customerId.
        if(usePubNub)
            getUserCountPubNub(activity, customerId, roomId, listener);
        else
            getUserCountSocket(activity, roomId, listener);
    }

    private void connectSocket(){
        try {
            // Uses the server from ConfigHelper, not the serverUrl given to the constructor.
            // onSocketConnected runs right after connect is requested, without waiting for the
            // connection to be made. A malformed URL is rethrown as an unchecked exception.
            socket = IO.socket(ConfigHelper.getCHATServer());
            socket.connect();

            onSocketConnected();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    // Apart from disconnecting, the remaining socket transport operations have no implementation.
    private void disconnectSocket(){
        // The null check lets repeated disconnects do nothing, and clearing the field makes
        // connectSocket build a new socket next time.
        if(socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    private void createSocketRoom(int point, int pointRate){
    }

    private void joinRoomSocket(){
    }

    private void leaveRoomSocket(){
    }

    private void sendMessageSocket(final String message){
    }

    private void sendSystemSocket(int systemId, int messageId, String message){
    }

    private void sendLiveItemSocket(final String name, String image, String price){
    }

    private static void getUserCountSocket(Activity activity, String roomId, final UserCountCallback listener){
    }

    private void onSocketConnected(){
    }

    /**
     * Unsubscribe all rooms(can be called only for PubNub)
     */
    public static void unsubscribeFromAll(){
        // Leaves every channel on the shared client, including the rooms of other helper
        // instances; registered listeners stay attached.
        if(pubNub!=null)
            pubNub.unsubscribeAll();
    }

    public static void getUserCountPubNub(Activity activity, String customerId, String roomId, final UserCountCallback listener){
        // Builds the shared client here if none exists yet. Unlike subscribePubNub, logging stays
        // off even in debug builds.
        if(pubNub==null) {
            PNConfiguration pnConfiguration = new PNConfiguration();
            pnConfiguration.setSubscribeKey(getSubscribeKey(activity));
            pnConfiguration.setPublishKey(getPublishKey(activity));
            pnConfiguration.setOrigin(ConfigHelper.getPubNubOrigin()).setSecure(false);
            pnConfiguration.setUuid(customerId);
            pnConfiguration.setLogVerbosity(PNLogVerbosity.NONE);

            pubNub = new PubNub(pnConfiguration);
        }

        // hereNow without UUIDs returns only counts. getTotalOccupancy sums over the requested
        // channels, which here is just roomId. The callback arrives off the UI thread, so the
        // result is posted through activity.
        pubNub.hereNow().channels(Collections.singletonList(roomId)).includeUUIDs(false).async(new PNCallback<PNHereNowResult>() {
            @Override
            public void onResponse(final PNHereNowResult result, final PNStatus status) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches do nothing when listener is null, and on error the result
                        // is not read.
                        if (status.isError()) {
                            if (listener != null)
                                listener.failure();
                        } else {
                            if (listener != null)
                                listener.success(result.getTotalOccupancy());
                        }
                    }
                });
            }
        });
    }

    static String getPublishKey(Context context){
        // Both key getters read the same debug flag, so the publish key and the subscribe key
        // always come from the same build type.
        return ConfigHelper.getDebug(context)?"YOUR_DEBUG_PUBLISH_KEY":"YOUR_RELEASE_PUBLISH_KEY";
    }

    static String getSubscribeKey(Context context){
        return ConfigHelper.getDebug(context)?"YOUR_DEBUG_SUBSCRIBE_KEY":"YOUR_RELEASE_SUBSCRIBE_KEY";
    }

    private void subscribePubNub() {
        // Reuses a client created earlier, possibly by getUserCountPubNub with a different uuid.
        // Log verbosity is raised to BODY only in debug builds.
        if (pubNub == null) {
            PNConfiguration pnConfiguration = new PNConfiguration();
            pnConfiguration.setSubscribeKey(getSubscribeKey(this.activity));
            pnConfiguration.setPublishKey(getPublishKey(this.activity));
            pnConfiguration.setOrigin(ConfigHelper.getPubNubOrigin()).setSecure(false);
            pnConfiguration.setUuid(customerId);

            pnConfiguration.setLogVerbosity(PNLogVerbosity.NONE);
            if (ConfigHelper.getDebug(this.activity))
                pnConfiguration.setLogVerbosity(PNLogVerbosity.BODY);

            pubNub = new PubNub(pnConfiguration);
        }

        // The listener is added before subscribing so that it receives the connected status.
        // withPresence makes join and leave events reach presence().
        pubNub.addListener(this);
        pubNub.subscribe().channels(Collections.singletonList(roomId)).withPresence().execute();
    }

    /**
     * Nothing in this class clears it, so after disconnect this instance no longer reports
     * connect.
     */
    boolean isDisconnecting = false;
    private void disconnectPubNub() {
        this.isDisconnecting = true;

        unsubscribeChannel();
    }

    private void startLiveStats(int point){
        // Seeds beanCount with the stream's starting points; the heart, cart and list counters
        // keep their current values.
        this.statsEnabled = true;
        this.beanCount = point;
    }

    private void joinRoomPubNub() {

    }

    private void unsubscribeChannel() {
        // Requires pubNub to be non-null, so the PubNub disconnect path needs an earlier connect
        // or getUserCount call.
        pubNub.unsubscribe().channels(Collections.singletonList(roomId)).execute();
        pubNub.removeListener(this);
    }

    private void publishChatMessage(String message){

        // Receivers read userId, username, userLevel, userLevelColor and message from this object
        // in the message case of message().
        JsonObject object = new JsonObject();
        object.addProperty("type", PubNubType.message.toString());
        object.addProperty("userId", customerId);
        object.addProperty("username", userName);

        object.addProperty("userLevel", userLevel);
        object.addProperty("userLevelColor", userLevelColor);
        object.addProperty("message", message);
        publishObject(object);
    }

    private void publishLiveItem(String name, String image, String price){
        // Field names follow MessageNew: receivers pass url to new_live_item. The host adds point
        // to beanCount with Integer.parseInt, so price is expected to be an integer string.
        JsonObject object = new JsonObject();
        object.addProperty("type", PubNubType.live_item.toString());
        object.addProperty("userId", customerId);
        object.addProperty("username", userName);

        object.addProperty("userLevel", userLevel);
        object.addProperty("userLevelColor", userLevelColor);
        object.addProperty("name", name);
        object.addProperty("url", image);
        object.addProperty("point", price);
        publishObject(object);
    }

    private void publishSystemMessage(int systemId, int messageId, String message){
        // Level fields are left out here; receivers pass systemId, messageId, userId, username and
        // message to new_system.
        JsonObject object = new JsonObject();
        object.addProperty("type", PubNubType.system.toString());
        object.addProperty("userId", customerId);
        object.addProperty("username", userName);

        object.addProperty("systemId", systemId);
        object.addProperty("messageId", messageId);
        object.addProperty("message", message);
        publishObject(object);
    }

    private void publishObject(Object object){
        // The publish result and status are ignored, so a failed publish is not reported to the
        // listener.
        pubNub.publish().message(object).channel(roomId).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {

            }
        });
    }

    /**
     * Runs when this user's own presence join arrives. One hereNow with UUIDs gives the occupancy
     * and the occupant list. The first time, it also announces this user with join_room carrying
     * that count. It then gives the listener login(count) and the uuid list on the UI thread.
     */
    private void sendJoinedUsers(){
        if(pubNub!=null && this.listener!=null) {
            pubNub.hereNow().channels(Collections.singletonList(roomId)).includeUUIDs(true).async(new PNCallback<PNHereNowResult>() {
                @Override
                public void onResponse(final PNHereNowResult result, PNStatus status) {
                    if (!status.isError()) {
                        for (PNHereNowChannelData channelData : result.getChannels().values()) {
                            // The result is keyed by channel, and only the entry for this room is
                            // used.
                            if (roomId.equals(channelData.getChannelName())) {
                                final int count = channelData.getOccupancy();
                                // Read and cleared on PubNub's callback thread, so a later join on
                                // the same instance reports login again but does not announce
                                // again.
                                if(isNewJoin) {
                                    isNewJoin=false;

                                    JsonObject object = new JsonObject();
                                    object.addProperty("type", PubNubType.join_room.toString());
                                    object.addProperty("userId", customerId);
                                    object.addProperty("username", userName);

                                    object.addProperty("userLevel", userLevel);
                                    object.addProperty("userLevelColor", userLevelColor);
                                    object.addProperty("numUsers", count);
                                    // The count is sent both as a number and as a string, for
                                    // example 5 and "5".
                                    object.addProperty("strUsers", String.valueOf(count));
                                    publishObject(object);
                                }

                                final List<String> uuids = new ArrayList<>();
                                for (PNHereNowOccupantData occupant : channelData.getOccupants()) {
                                    uuids.add(occupant.getUuid());
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.login(count);
                                        listener.user_join_list(uuids);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        if(pubNub!=null) {
            if (status.getOperation() == PNOperationType.PNUnsubscribeOperation) {
                this.unsubscribed = true;
            }

            if (status.getOperation() == PNOperationType.PNSubscribeOperation) {
                if (status.getCategory() == PNStatusCategory.PNConnectedCategory
                        || status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                    if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                        if(!this.isDisconnecting)
                            this.listener.connect();
                    }
                } else if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                    // The connection was lost unexpectedly
                } else if (status.getCategory() == PNStatusCategory.PNAccessDeniedCategory) {
                } else {
                    // Other status categories are ignored
                }
            }
        }
    }
    boolean unsubscribed = false;

    @Override
    public void message(PubNub pubnub, final PNMessageResult message) {
        // Messages from other channels, null payloads and non-object payloads are dropped. The
        // rest are parsed and dispatched on the UI thread, so every listener call and counter
        // update in the switch runs on that one thread.
        if(pubNub!=null && listener!=null) {
            if (message.getChannel() != null) {
                if(roomId.equals(message.getChannel())) {
                    if (message.getMessage() != null) {
                        if (message.getMessage() instanceof JsonObject) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JsonObject result = (JsonObject) message.getMessage();

                                    final Gson gson = new Gson();
                                    final MessageNew messageNew = gson.fromJson(result, MessageNew.class);

                                    PubNubType pubNubType;
                                    try {
                                        // valueOf matches constant names; a missing (null) or
                                        // unknown type makes the message be ignored.
                                        pubNubType = PubNubType.valueOf(messageNew.type);
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        return;
                                    }
                                    switch (pubNubType){
                                        case join_room:
                                            // This user's own join_room echo is not shown; the
                                            // joining user gets its count from login in
                                            // sendJoinedUsers instead.
                                            if(!message.getPublisher().equals(customerId)){
                                                listener.user_joined(messageNew.numUsers, messageNew.userId, messageNew.username, "", messageNew.userLevel, messageNew.userLevelColor);
                                            }

                                            // The host answers every join with all four current
                                            // totals, so a newcomer starts with current counters.
                                            // For example, beanCount 1200 goes out as bean 1200
                                            // and count "1200".
                                            if(statsEnabled){
                                                JsonObject add_bean = new JsonObject();
                                                add_bean.addProperty("type", PubNubType.add_bean.toString());
                                                add_bean.addProperty("bean", beanCount);
                                                add_bean.addProperty("count", String.valueOf(beanCount));

                                                publishObject(add_bean);

                                                JsonObject add_heart = new JsonObject();
                                                add_heart.addProperty("type", PubNubType.add_heart.toString());
                                                add_heart.addProperty("count", String.valueOf(heartCount));

                                                publishObject(add_heart);

                                                JsonObject add_cart = new JsonObject();
                                                add_cart.addProperty("type", PubNubType.add_cart.toString());
                                                add_cart.addProperty("count", String.valueOf(cartCount));

                                                publishObject(add_cart);

                                                JsonObject add_list = new JsonObject();
                                                add_list.addProperty("type", PubNubType.add_list.toString());
                                                add_list.addProperty("count", String.valueOf(listCount));

                                                publishObject(add_list);
                                            }
                                            break;
                                        // Passed on as it is; presence leave events of other users
                                        // also reach user_join_left through presence().
                                        case left_room:
                                            listener.user_join_left(messageNew.numUsers, messageNew.userId);
                                            break;
                                        case live_item:
                                            // Every receiver is given the item's url. Only the
                                            // host adds its point to the bean total: beanCount
                                            // 1000 with point "500" publishes count "1500".
                                            listener.new_live_item(messageNew.url);

                                            if(statsEnabled){
                                                beanCount += Integer.parseInt(messageNew.point);

                                                JsonObject add_bean = new JsonObject();
                                                add_bean.addProperty("type", PubNubType.add_bean.toString());
                                                add_bean.addProperty("bean", beanCount);
                                                add_bean.addProperty("count", String.valueOf(beanCount));

                                                publishObject(add_bean);
                                            }
                                            break;
                                        case system:
                                            listener.new_system(messageNew.systemId, messageNew.messageId, messageNew.userId, messageNew.username, messageNew.message);
                                            break;
                                        // The count field holds the host's full total, not an
                                        // increment, so these cases pass it straight through.
                                        case add_heart:
                                            listener.add_heart(messageNew.count);
                                            break;
                                        case add_bean:
                                            listener.add_bean(messageNew.count);
                                            break;
                                        case add_cart:
                                            listener.add_cart(messageNew.count);
                                            break;
                                        case add_list:
                                            listener.add_list(messageNew.count);
                                            break;
                                        case message:
                                            // A message whose text exactly equals a MessageType
                                            // marker, including the == delimiters, is an event and
                                            // not a chat line.
                                            if (MessageType.end_live.toString().equals(messageNew.message)) {
                                                listener.end_live();
                                            } else if (MessageType.add_heart.toString().equals(messageNew.message)) {
                                                listener.event_heart(messageNew.userId);
                                                if(statsEnabled){
                                                    // Each heart event raises the host's total by one
                                                    // and republishes it: heartCount 7 becomes 8 and
                                                    // count "8" goes out. Viewers then receive it
                                                    // through the add_heart case.
                                                    heartCount++;

                                                    JsonObject add_heart = new JsonObject();
                                                    add_heart.addProperty("type", PubNubType.add_heart.toString());
                                                    add_heart.addProperty("count", String.valueOf(heartCount));

                                                    publishObject(add_heart);
                                                }
                                            } else if (MessageType.add_cart.toString().equals(messageNew.message)) {
                                                listener.event_cart();
                                                if(statsEnabled){
                                                    // Cart and list events follow the same pattern as
                                                    // hearts, each with its own counter.
                                                    cartCount++;

                                                    JsonObject add_cart = new JsonObject();
                                                    add_cart.addProperty("type", PubNubType.add_cart.toString());
                                                    add_cart.addProperty("count", String.valueOf(cartCount));

                                                    publishObject(add_cart);
                                                }
                                            } else if (MessageType.add_list.toString().equals(messageNew.message)) {
                                                listener.event_list();
                                                if(statsEnabled){
                                                    listCount++;

                                                    JsonObject add_list = new JsonObject();
                                                    add_list.addProperty("type", PubNubType.add_list.toString());
                                                    add_list.addProperty("count", String.valueOf(listCount));

                                                    publishObject(add_list);
                                                }
                                            } else {
                                                // Ordinary chat: blank or whitespace-only text is
                                                // dropped, and productName is always passed as
                                                // empty.
                                                if (!StringUtils.IsNullOrWhiteSpace(messageNew.message)){
                                                    listener.new_message(messageNew.userId, messageNew.username, messageNew.message, "", messageNew.userLevel, messageNew.userLevelColor);
                                                }
                                            }
                                            break;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void presence(PubNub pubnub, final PNPresenceEventResult presence) {
        // Handles only join and leave for this room. Null events, state-change events and other
        // channels are filtered out before the string switch.
        if(pubNub!=null && listener!=null) {
            if (presence != null) {
                if(presence.getEvent()!=null && !presence.getEvent().equals("state-change")) {
                    if (roomId.equals(presence.getChannel())) {
                        final int count = presence.getOccupancy();
                        switch (presence.getEvent()) {
                            // Only this user's own join triggers sendJoinedUsers; joins of other
                            // users are shown through their join_room publish instead.
                            case "join":
                                //join - When a new client joins the channel.
                                if(presence.getUuid().equals(customerId))
                                    sendJoinedUsers();
                                break;
                            // Leaves of other users go straight to the listener with the presence
                            // occupancy; this user's own leave is ignored.
                            case "leave":
                                //leave - When a client leave the channel.
                                if(!presence.getUuid().equals(customerId)){
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.user_join_left(count, presence.getUuid());
                                        }
                                    });
                                }
                                break;
                            // Other events, such as timeout, are ignored here.
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
