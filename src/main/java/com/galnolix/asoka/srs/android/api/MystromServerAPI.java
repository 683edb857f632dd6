/*
 * Declares the server's HTTP endpoints for Retrofit. Every call is a GET that sends the auth token
 * and the other arguments as query parameters, and returns a Single of the parsed JSON response.
 * Paths are relative to the base URL set in MystromRepository.
 */
package com.galnolix.asoka.srs.android.api;

import com.galnolix.asoka.srs.android.model.DeviceResponse;
import com.galnolix.asoka.srs.android.model.ListDevicesResponse;
import com.galnolix.asoka.srs.android.model.ListScenesResponse;
import com.galnolix.asoka.srs.android.model.ProfileResponse;
import com.galnolix.asoka.srs.android.model.WidgetActionResponse;
import com.galnolix.asoka.srs.android.model.WidgetDataResponse;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MystromServerAPI {

    @GET("profile")
    Single<ProfileResponse> fetchProfileInfo(
            @Query("authToken") String authToken
    );

    @GET("devices")
    Single<ListDevicesResponse> fetchDevices(
            @Query("authToken") String authToken,
            @Query("timestampFormat") String timestampFormat
    );

    /**
     * The device id is sent as the "id" query parameter.
     */
    @GET("device")
    Single<DeviceResponse> fetchDevice(
            @Query("authToken") String authToken,
            @Query("timestampFormat") String timestampFormat,
            @Query("id") String deviceId
    );

    /**
     * The switch state travels as on=true or on=false in a GET query.
     */
    @GET("device/switch")
    Single<WidgetActionResponse> switchDevice(
            @Query("authToken") String authToken,
            @Query("id") String deviceId,
            @Query("on") boolean on
    );

    @GET("scene")
    Single<ListScenesResponse> fetchScenes(
            @Query("authToken") String authToken,
            @Query("timestampFormat") String timestampFormat
    );

    /**
     * Uses the same "scene" path as fetchScenes, narrowed by sceneId; the reply is still a list,
     * so the repository takes its first entry.
     */
    @GET("scene")
    Single<ListScenesResponse> fetchScene(
            @Query("authToken") String authToken,
            @Query("timestampFormat") String timestampFormat,
            @Query("sceneId") String sceneId
    );

    @GET("scene/execute")
    Single<WidgetActionResponse> executeScene(
            @Query("authToken") String authToken,
            @Query("sceneId") String sceneId
    );

    /**
     * Shares the widget/data path with fetchValuesMeasurements; the query flags decide which data
     * the server returns.
     */
    @GET("widget/data")
    Single<WidgetDataResponse> getHomeGuardState(
            @Query("authToken") String authToken,
            @Query("homeGuard") boolean state
    );

    /**
     * Each boolean becomes a true/false query parameter, and Retrofit repeats the list parameter
     * once per item, so macs ["m1","m2"] give mac=m1&mac=m2.
     */
    @GET("widget/data")
    Single<WidgetDataResponse> fetchValuesMeasurements(
            @Query("authToken") String authToken,
            @Query("currentConsumption") boolean currentConsumption,
            @Query("todayConsumption") boolean todayConsumption,
            @Query("currentProduction") boolean currentProduction,
            @Query("todayProduction") boolean todayProduction,
            @Query("mac") List<String> macs
    );
}
