// Stand-in for Google Play services' Status: the outcome of a call, as a status code (0 is
// success) and an optional message naming it.
package com.google.android.gms.common.api;

public final class Status {

    /**
     * Has no isSuccess or getStatusCode, which Play services' Status has.
     */
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (statusMessage != null ? statusMessage : String.valueOf(statusCode)) + "}";
    }
}
