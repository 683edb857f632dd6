/*
 * Holds a pair of power readings, a current one and a running total for today, and optionally a
 * ValueType whose constants each carry a drawable id and a string resource id for display. The
 * two-float constructor leaves the type null, while the type constructor starts both readings at
 * zero so the setters can fill them in later.
 */
package com.galnolix.asoka.srs.android.model;

import com.galnolix.asoka.srs.android.R;

public class Value {

    private Float currentMeasurement;
    private Float todayMeasurement;
    private ValueType type;


    /**
     * The type is not set here, so getType returns null for values built with this constructor.
     */
    public Value(Float currentMeasurement, Float todayMeasurement) {
        this.currentMeasurement = currentMeasurement;
        this.todayMeasurement = todayMeasurement;
    }

    public Value(ValueType type) {
        this.type = type;
        currentMeasurement = todayMeasurement = 0f;
    }

    public Float getCurrentMeasurement() {
        return currentMeasurement;
    }

    public void setCurrentMeasurement(Float currentMeasurement) {
        this.currentMeasurement = currentMeasurement;
    }

    public Float getTodayMeasurement() {
        return todayMeasurement;
    }

    public void setTodayMeasurement(Float todayMeasurement) {
        this.todayMeasurement = todayMeasurement;
    }

    public ValueType getType() {
        return type;
    }

    /**
     * Each constant pairs an icon drawable with a label string, read directly through the public
     * final fields.
     */
    public enum ValueType {
        CONSUMPTION(R.drawable.consumption, R.string.displayConsumption),
        PRODUCTION(R.drawable.production, R.string.displayProduction);

        public final int iconId;
        public final int stringResourceId;

        ValueType(int iconId, int stringResourceId) {
            this.iconId = iconId;
            this.stringResourceId = stringResourceId;
        }
    }
}
