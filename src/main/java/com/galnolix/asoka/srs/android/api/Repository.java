/*
 * Defines the data operations the widgets use, each returning an RxJava Single that emits one
 * unwrapped result or an error. MystromRepository implements it over the HTTP API. Callers pass
 * the auth token on every call, since the interface itself holds no session.
 */
package com.galnolix.asoka.srs.android.api;

import com.galnolix.asoka.srs.android.model.Device;
import com.galnolix.asoka.srs.android.model.HomeGuardState;
import com.galnolix.asoka.srs.android.model.Scene;
import com.galnolix.asoka.srs.android.model.Subscriptions;
import com.galnolix.asoka.srs.android.model.WidgetDataResponse;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

public interface Repository {

    Single<List<Device>> fetchDevices(
            String authToken,
            String timestampFormat
    );

    Single<Device> fetchDevice(
            String authToken,
            String timestampFormat,
            String id
    );

    Single<List<Subscriptions>> fetchProfileInfo(
            String authToken
    );

    /**
     * Emits the server's status string for the switch request.
     */
    Single<String> switchDevice(
            String authToken,
            String deviceId,
            boolean on
    );

    Single<List<Scene>> fetchScenes(
            String authToken,
            String timestampFormat
    );

    /**
     * In MystromRepository this emits the first scene the server lists for that id.
     */
    Single<Scene> fetchScene(
            String authToken,
            String timestampFormat,
            String sceneId
    );

    Single<String> executeScene(
            String authToken,
            String sceneId
    );

    Single<HomeGuardState> getHomeGuardState(
            String authToken
    );

    /**
     * The four flags choose which measurements are requested, and macs are passed to the server as
     * mac parameters.
     */
    Single<WidgetDataResponse.WidgetData.Measurements> fetchWidgetValuesDataMeasurements(
            String authToken,
            boolean currentConsumption,
            boolean todayConsumption,
            boolean currentProduction,
            boolean todayProduction,
            List<String> macs
    );

}
