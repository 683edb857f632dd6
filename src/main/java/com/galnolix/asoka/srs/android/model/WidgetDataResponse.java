/*
 * A serializable response that carries widget data: a home-guard state string and a set of
 * consumption and production measurements. mapToState turns the raw state string into a
 * HomeGuardState. The static helpers on Measurements turn raw readings into display text, scaling
 * today's totals from watt-seconds to Wh or kWh.
 */
package com.galnolix.asoka.srs.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

public class WidgetDataResponse extends MystromResponse implements Serializable {
    private final WidgetData widgetData;

    public WidgetDataResponse(String status, WidgetData data) {
        super(status);
        this.widgetData = data;
    }

    public WidgetData getWidgetData() {
        return widgetData;
    }

    public static class WidgetData implements Serializable {
        private final String homeGuardState;
        private final Measurements measurements;

        public WidgetData(String homeGuardState, Measurements measurements) {
            this.homeGuardState = homeGuardState;
            this.measurements = measurements;
        }

        public String getHomeGuardState() {
            return homeGuardState;
        }

        /**
         * Upper-casing with Locale.ENGLISH makes the enum lookup independent of the device locale.
         * A null state, or a state with no matching constant, throws. The catch logs that case and
         * returns OFF.
         */
        public HomeGuardState mapToState() {
            try {
                return HomeGuardState.valueOf(homeGuardState.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                Log.d("WidgetDataResponse", "Cannot parse homeGuardState response" + e);
                return HomeGuardState.OFF;
            }
        }

        public Measurements getMeasurements() {
            return measurements;
        }

        public static class Measurements implements Serializable {
            private Float currentConsumption;
            private Float currentProduction;
            private Float todayConsumption;
            private Float todayProduction;
            /**
             * Watt-seconds per kilowatt-hour: 1000 W times 3600 s is 3,600,000.
             */
            private static final int ONE_KWH_IN_WS = 1000 * 60 * 60;
            private static final int ONE_WH_IN_WS = 3600;

            /**
             * Format patterns whose %s takes a label supplied by the caller, written in
             * parentheses after the unit.
             */
            public static final String KWH_SUFFIX = " kWh (%s)";
            public static final String WH_SUFFIX = " Wh (%s)";


            public Float getCurrentConsumption() {
                return this.currentConsumption;
            }

            public Float getTodayConsumption() {
                return this.todayConsumption;

            }

            private static String getDisplayValue(Float element) {
                // Always gives one decimal place with a dot separator, whatever the device locale;
                // for example, 1234.56f gives "1234.6".
                return String.format(Locale.ENGLISH, "%.1f", element);
            }

            /**
             * A total of at least one kWh is shown in kWh, and anything smaller in Wh. For
             * example, 7,200,000 gives "2.0 kWh (label)" and 1800 gives "0.5 Wh (label)". A null
             * element throws when it is unboxed for the comparison.
             */
            public static String getTodayDisplayValueWithSuffix(Float element, CharSequence substring) {
                if (element >= ONE_KWH_IN_WS) {
                    return getDisplayValue(element / ONE_KWH_IN_WS) + String.format(KWH_SUFFIX, substring);
                } else {
                    return getDisplayValue(element / ONE_WH_IN_WS) + String.format(WH_SUFFIX, substring);
                }
            }

            public static String getCurrentDisplayValue(Float element) {
                return getDisplayValue(element);
            }

            /**
             * The argument is ignored, and the suffix is always watts.
             */
            public static String getCurrentDisplaySuffix(Float element) {
                return " W";
            }


            public Float getTodayProduction() {
                return todayProduction;
            }

            public Float getCurrentProduction() {
                return currentProduction;
            }
        }

    }
}
