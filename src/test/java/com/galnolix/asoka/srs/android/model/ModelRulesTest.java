/*
 * Checks, without a server, the rules that the model classes apply to parsed answers and that
 * AppDataHelper applies to stored preferences. Subscriptions, devices and scenes are parsed by
 * Gson from JSON literals, as a server answer would be, while widget data is constructed directly.
 * The preference test also writes one raw set itself to see how a stale stored name is read.
 */
package com.galnolix.asoka.srs.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** The rules that the widgets and the configurator read from the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private final Gson gson = new Gson();

    /**
     * The JSON is built by concatenation, so the arguments must not contain quotes. The dates are
     * passed as plain text so that a malformed date can be tested too.
     */
    private Subscriptions subscription(String productId, boolean canceled, String start, String end) {
        return gson.fromJson("{\"productId\":\"" + productId + "\",\"canceled\":" + canceled
                + ",\"startDate\":\"" + start + "\",\"endDate\":\"" + end + "\"}", Subscriptions.class);
    }

    @Test
    public void homeGuardSubscriptionCountsOnlyWhenItIsTheRightOneAndRunning() {
        // Only this first case counts as active. Each case below changes one thing: the product
        // id, the cancelled flag, an end date already past, a start date still ahead, or dates
        // without a time part, which are expected not to count.
        assertTrue(subscription("homeguard-year", false, "2020-01-01 00:00:00", "2099-01-01 00:00:00").isHomeGuardSubscriptionActive());
        assertFalse(subscription("storage-year", false, "2020-01-01 00:00:00", "2099-01-01 00:00:00").isHomeGuardSubscriptionActive());
        assertFalse(subscription("homeguard-year", true, "2020-01-01 00:00:00", "2099-01-01 00:00:00").isHomeGuardSubscriptionActive());
        assertFalse(subscription("homeguard-year", false, "2020-01-01 00:00:00", "2021-01-01 00:00:00").isHomeGuardSubscriptionActive());
        assertFalse(subscription("homeguard-year", false, "2098-01-01 00:00:00", "2099-01-01 00:00:00").isHomeGuardSubscriptionActive());
        assertFalse(subscription("homeguard-year", false, "2020-01-01", "2099-01-01").isHomeGuardSubscriptionActive());
    }

    @Test
    public void serverValuesMapToWhatTheTilesShow() {
        // Mixed-case "Alarm" still maps to ALARM, while text that matches no state, such as
        // "armed", and a null state both fall back to OFF.
        assertEquals(HomeGuardState.ALARM, new WidgetDataResponse.WidgetData("Alarm", null).mapToState());
        assertEquals(HomeGuardState.OFF, new WidgetDataResponse.WidgetData("armed", null).mapToState());
        assertEquals(HomeGuardState.OFF, new WidgetDataResponse.WidgetData(null, null).mapToState());
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(HomeGuardState.ACTIVE, new WidgetDataResponse.WidgetData("active", null).mapToState());
        } finally {
            Locale.setDefault(locale);
        }

        // The today value is in watt-seconds: 180000 / 3600 = 50 Wh stays in Wh, while 3600000 is
        // exactly 1.0 kWh. The suffix is appended in parentheses after a space.
        assertEquals("50.0 Wh (today)", WidgetDataResponse.WidgetData.Measurements.getTodayDisplayValueWithSuffix(180000f, "today"));
        assertEquals("1.0 kWh (today)", WidgetDataResponse.WidgetData.Measurements.getTodayDisplayValueWithSuffix(3600000f, "today"));

        // Icons depend on more than type and state. A production counter gets its icon despite
        // being "off", a wrb with a masterMac gets the dingz_led_on drawable, and an lcs's
        // deviceTypeId picks its icon. An offline wsw with an unknown deviceTypeId gets the
        // powerline drawable.
        assertEquals(R.drawable.production_counter, gson.fromJson("{\"type\":\"wse\",\"state\":\"off\",\"isProduction\":true}", Device.class).getDrawableId());
        assertEquals(R.drawable.dingz_led_on, gson.fromJson("{\"type\":\"wrb\",\"state\":\"on\",\"masterMac\":\"B1\"}", Device.class).getDrawableId());
        assertEquals(R.drawable.switch_lcs_on, gson.fromJson("{\"type\":\"lcs\",\"state\":\"on\",\"deviceTypeId\":\"mgcSLEtmj6kDNvb2\"}", Device.class).getDrawableId());
        assertEquals(R.drawable.powerline, gson.fromJson("{\"type\":\"wsw\",\"state\":\"offline\",\"deviceTypeId\":\"unknown\"}", Device.class).getDrawableId());

        // Either a name of the "... button-scene" form or the isAlarm flag is enough to mark a
        // scene as server-side only.
        assertTrue(gson.fromJson("{\"name\":\"Hall button-scene\"}", Scene.class).isServerSideUseOnlyScene());
        assertTrue(gson.fromJson("{\"name\":\"Wake\",\"isAlarm\":true}", Scene.class).isServerSideUseOnlyScene());
    }

    @Test
    public void eachWidgetKeepsItsOwnSelection() {
        Context context = RuntimeEnvironment.getApplication();
        // Selections are stored per widget id, so widget 2 sees nothing of what widget 1 stored
        // and reads empty sets rather than null.
        AppDataHelper.setSelectedDevicesIds(context, 1, Arrays.asList("A", "B"));
        AppDataHelper.setSelectedValueTypes(context, 1, Collections.singletonList(Value.ValueType.PRODUCTION));
        assertTrue(AppDataHelper.getSelectedDevicesIds(context, 2).isEmpty());
        assertTrue(AppDataHelper.getWidgetSelectedValueTypes(context, 2).isEmpty());
        assertEquals(Collections.singleton(Value.ValueType.PRODUCTION), AppDataHelper.getWidgetSelectedValueTypes(context, 1));
        // A stored name that no value type has any more is skipped.
        context.getSharedPreferences("com.galnolix.asoka.srs.prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("selectedValuesIds:widgetId:1", new java.util.HashSet<>(Arrays.asList("PRODUCTION", "GAS"))).apply();
        // The key written above must match the one AppDataHelper builds for widget 1. Otherwise
        // this read would still return the earlier stored PRODUCTION set, and the check would pass
        // without testing the stale name.
        assertEquals(Collections.singleton(Value.ValueType.PRODUCTION), AppDataHelper.getWidgetSelectedValueTypes(context, 1));

        // Executing ids form one set for the whole app and take no widget id; removing S1 leaves
        // S2 untouched.
        AppDataHelper.addExecutingWidgetId(context, "S1");
        AppDataHelper.addExecutingWidgetId(context, "S2");
        AppDataHelper.removeExecutingWidgetId(context, "S1");
        assertEquals(Collections.singleton("S2"), AppDataHelper.getExecutingWidgetIds(context));
    }
}
