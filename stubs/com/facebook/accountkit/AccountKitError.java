// Stand-in for Account Kit's AccountKitError: why a request failed.
package com.facebook.accountkit;

public class AccountKitError {
    private final Type errorType;
    private final int detailErrorCode;
    private final String userFacingMessage;

    AccountKitError(Type errorType, int detailErrorCode, String userFacingMessage) {
        this.errorType = errorType;
        this.detailErrorCode = detailErrorCode;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return errorType;
    }

    public int getDetailErrorCode() {
        return detailErrorCode;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }

    public enum Type {
        /**
         * Account Kit defines many more error types, but this stub has only the one it raises.
         */
        LOGIN_INVALIDATED("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
