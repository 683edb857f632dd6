/*
 * Base class for response models. It keeps the status string and reports success only when it
 * equals "ok" exactly, so null or "OK" count as failure.
 */
package com.galnolix.asoka.srs.android.model;

public class MystromResponse {
    private static final String OK_STATUS = "ok";

    String status;

    public MystromResponse(String status) {
        this.status = status;
    }

    public boolean isOkStatus() {
        return OK_STATUS.equals(status);
    }

    public String getStatus() {
        return status;
    }
}
