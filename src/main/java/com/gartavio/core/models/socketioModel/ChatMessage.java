/*
 * Represents one chat message: room, sender id, name and email, text, and two int values, duration
 * and creation, all marked for Gson. Equality, hashing and toString read every field through the
 * getters and stay consistent with each other. Two messages are equal only when all seven fields
 * match. Setters overwrite fields directly with no checks.
 */
package com.gartavio.core.models.socketioModel;

import com.google.gson.annotations.Expose;

public class ChatMessage {

    @Expose
    private String roomId;

    @Expose
    private String userId;

    @Expose
    private String userName;

    @Expose
    private String userEmail;

    @Expose
    private String message;

    @Expose
    private int duration;

    @Expose
    private int creation;

    /**
     * Both directions of equals call canEqual, so a subclass that narrows canEqual is never equal
     * to a plain ChatMessage in either order, keeping equals symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof ChatMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ChatMessage)) {
            return false;
        }
        ChatMessage other = (ChatMessage) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisRoomId = getRoomId();
        String otherRoomId = other.getRoomId();
        // Each string is compared null-safely: null matches only null, otherwise String.equals is
        // used. That is case-sensitive, so the same email in a different case makes two messages
        // unequal.
        if (thisRoomId == null ? otherRoomId != null : !thisRoomId.equals(otherRoomId)) {
            return false;
        }
        String thisUserId = getUserId();
        String otherUserId = other.getUserId();
        if (thisUserId == null ? otherUserId != null : !thisUserId.equals(otherUserId)) {
            return false;
        }
        String thisUserName = getUserName();
        String otherUserName = other.getUserName();
        if (thisUserName == null ? otherUserName != null : !thisUserName.equals(otherUserName)) {
            return false;
        }
        String thisUserEmail = getUserEmail();
        String otherUserEmail = other.getUserEmail();
        if (thisUserEmail == null ? otherUserEmail != null : !thisUserEmail.equals(otherUserEmail)) {
            return false;
        }
        String thisMessage = getMessage();
        String otherMessage = other.getMessage();
        if (thisMessage == null ? otherMessage != null : !thisMessage.equals(otherMessage)) {
            return false;
        }
        // The two ints are compared by value last; equals returns false at the first field that
        // differs.
        if (getDuration() != other.getDuration()) {
            return false;
        }
        return getCreation() == other.getCreation();
    }

    @Override
    public int hashCode() {
        // Every field folds in as result*31 + its hash, with 0 for a null string, mirroring equals
        // so equal messages hash alike. For an all-null message with duration 0 and creation 0,
        // result is multiplied by 31 seven times: 31^7 = 27512614111 wraps in int arithmetic to
        // 1742810335.
        int result = 1;
        String roomId = getRoomId();
        result = result * 31 + (roomId == null ? 0 : roomId.hashCode());
        String userId = getUserId();
        result = result * 31 + (userId == null ? 0 : userId.hashCode());
        String userName = getUserName();
        result = result * 31 + (userName == null ? 0 : userName.hashCode());
        String userEmail = getUserEmail();
        result = result * 31 + (userEmail == null ? 0 : userEmail.hashCode());
        String message = getMessage();
        result = result * 31 + (message == null ? 0 : message.hashCode());
        // Ints are added as they are, so duration 5 adds 5 after the multiply.
        result = result * 31 + getDuration();
        result = result * 31 + getCreation();
        return result;
    }

    @Override
    public String toString() {
        // Built from the getters, so null strings appear as the word null.
        return "ChatMessage(roomId=" + getRoomId() + ", userId=" + getUserId() + ", userName=" + getUserName()
                + ", userEmail=" + getUserEmail() + ", message=" + getMessage() + ", duration=" + getDuration()
                + ", creation=" + getCreation() + ")";
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCreation() {
        return creation;
    }

    public void setCreation(int creation) {
        this.creation = creation;
    }
}
