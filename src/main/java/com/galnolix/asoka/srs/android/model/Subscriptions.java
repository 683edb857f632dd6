/*
 * One subscription from the profile. It decides from the product id, the cancel flag and the
 * start-to-end date window whether this is an active home guard subscription.
 */
package com.galnolix.asoka.srs.android.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Subscriptions implements Serializable {
    private String productId;
    private Boolean canceled;
    private String startDate;
    private String endDate;
    private String storeType;

    public boolean isHomeGuardSubscriptionActive() {
        // Needs a productId containing "homeguard" (case-sensitive), the current time inside the
        // date window, and canceled false. The date check runs before the cancel flag is read.
        return productId.contains("homeguard") && isSubscriptionValid() && !canceled;
    }

    private boolean isSubscriptionValid() {
        Date startDate;
        Date endDate;
        // Dates are read as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A date that
        // cannot be parsed is logged and makes the subscription count as invalid.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            startDate = dateFormat.parse(this.startDate);
            endDate = dateFormat.parse(this.endDate);
        } catch (ParseException ex){
            Log.d("ProfileResponse", "Cannot parse subscription date from response" + ex);
            return false;
        }

        Date now = new Date();
        // Both comparisons are strict, so the subscription is not valid at the exact start or end
        // instant.
        return now.after(startDate) && now.before(endDate);
    }
}
