/*
 * Lists the three home guard states and fixes for each a label string, an icon and a widget
 * background colour, all as Android resource ids. Only ALARM gets a colour other than transparent.
 * The two constants hold a type string and an intent extra key for deep links.
 */
package com.galnolix.asoka.srs.android.model;

import com.galnolix.asoka.srs.android.R;

public enum HomeGuardState {

    ALARM(R.string.homeguardStateAlarm, R.drawable.homeguard_alarm, R.color.homeguard_alarm_red),
    ACTIVE(R.string.homeguardStateActive, R.drawable.homeguard_active, R.color.transparent),
    OFF(R.string.homeguardStateOff, R.drawable.homeguard, R.color.transparent);

    public static final String HOME_GUARD_TYPE = "HOME_GUARD";
    public static final String HOME_GUARD_DEEPLINK_INTENT_KEY = "homeGuardDeeplink";

    public final int stringId;
    public final int iconId;
    public final int widgetBackgroundColor;

    HomeGuardState(int stringId, int iconId, int widgetBackgroundColor) {
        this.stringId = stringId;
        this.iconId = iconId;
        this.widgetBackgroundColor = widgetBackgroundColor;
    }
}
