// Stand-in for the Answers event validator (analytics, not served): cuts names and values to the
// 100 characters Answers keeps.
package com.crashlytics.android.answers;

class AnswersEventValidator {
    private static final int MAX_STRING_LENGTH = 100;

    String limitStringLength(String value) {
        if (value.length() > MAX_STRING_LENGTH) {
            return value.substring(0, MAX_STRING_LENGTH);
        }
        return value;
    }
}
