/*
 * Chat row whose type, username, email and message are fixed once built. The private constructor
 * makes Builder the only way to create one. showSecond, isHide and runHide are public, mutable
 * fields for the display code to change, apart from the built fields.
 */
package com.gartavio.core.models.socketioModel;

/**
 * A chat line shown over a live video. Type -1 is an empty spacer row, 0 a message, 1 a join log,
 * 2 an action; showSecond counts down until the row hides.
 */
public class Message {

    private int type;
    private String username;
    private String email;
    private String message;

    /**
     * Every new row starts with 5 seconds to show.
     */
    public float showSecond = 5f;
    public boolean isHide = false;
    public boolean runHide = false;

    private Message() {
    }

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private final int type;
        private String username;
        private String email;
        private String message;

        /**
         * The type is the one required value; username, email and message stay null unless their
         * setters are called.
         */
        public Builder(int type) {
            this.type = type;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each build returns a new Message, so one builder can make several rows, each with its
         * own hide state.
         */
        public Message build() {
            Message m = new Message();
            m.type = type;
            m.username = username;
            m.email = email;
            m.message = message;
            return m;
        }
    }
}
