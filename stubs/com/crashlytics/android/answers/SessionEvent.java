// Stand-in for the Answers SessionEvent (analytics, not served): the kinds of session event.
package com.crashlytics.android.answers;

final class SessionEvent {

    private SessionEvent() {
    }

    enum Type {
        START, RESUME, PAUSE, STOP
    }

    static class Builder {
        final Type type;

        Builder(Type type) {
            this.type = type;
        }
    }
}
