/*
 * Profile response carrying the user's subscriptions, serializable like Subscriptions itself.
 */
package com.galnolix.asoka.srs.android.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ProfileResponse extends MystromResponse implements Serializable {
    List<Subscriptions> subscriptions;

    public ProfileResponse(String status, List<Subscriptions> subscription) {
        super(status);
        this.subscriptions = subscription;
    }

    /**
     * Never returns null: a missing list comes back as an immutable empty list, so callers can
     * iterate without a null check but cannot add to the result.
     */
    public List<Subscriptions> getSubscriptions() {
        return subscriptions == null ? Collections.emptyList() : subscriptions;
    }
}
