/*
 * Implements Repository by passing each call to a Retrofit-built MystromServerAPI and mapping the
 * response wrapper to the value callers want, such as a device list or a status string. Results
 * are RxJava Singles, so a request is sent only when it is subscribed to. getInstance lazily
 * creates one shared instance from the first non-empty server URL. All endpoints resolve under
 * that URL plus "/api/".
 */
package com.galnolix.asoka.srs.android.api;

import com.galnolix.asoka.srs.android.model.Device;
import com.galnolix.asoka.srs.android.model.DeviceResponse;
import com.galnolix.asoka.srs.android.model.HomeGuardState;
import com.galnolix.asoka.srs.android.model.ListDevicesResponse;
import com.galnolix.asoka.srs.android.model.ListScenesResponse;
import com.galnolix.asoka.srs.android.model.MystromResponse;
import com.galnolix.asoka.srs.android.model.ProfileResponse;
import com.galnolix.asoka.srs.android.model.Scene;
import com.galnolix.asoka.srs.android.model.Subscriptions;
import com.galnolix.asoka.srs.android.model.WidgetDataResponse;

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MystromRepository implements Repository {
    /**
     * Shared instance, created on the first getInstance call that has a usable URL and then kept.
     */
    private static MystromRepository instance;
    private final MystromServerAPI mystromServerAPI;

    private MystromRepository(String serverUrl) {
        // Gson turns JSON bodies into the model classes, and the RxJava3 adapter lets the API
        // methods return Single. A server URL S gives the base S/api/, so the "devices" path
        // resolves to S/api/devices.
        mystromServerAPI = new Retrofit.Builder()
                .baseUrl(serverUrl + "/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(new OkHttpClient.Builder()
                        .addInterceptor(chain -> chain.proceed(chain.request()))
                        .build())
                .build()
                .create(MystromServerAPI.class);
    }

    @Override
    public Single<List<Device>> fetchDevices(String authToken, String timestampFormat) {
        return mystromServerAPI.fetchDevices(authToken, timestampFormat).map(ListDevicesResponse::getDevices);
    }

    @Override
    public Single<Device> fetchDevice(String authToken, String timestampFormat, String deviceId) {
        return mystromServerAPI.fetchDevice(authToken, timestampFormat, deviceId).map(DeviceResponse::getDevice);
    }

    @Override
    public Single<List<Subscriptions>> fetchProfileInfo(String authToken) {
        return mystromServerAPI.fetchProfileInfo(authToken).map(ProfileResponse::getSubscriptions);
    }

    @Override
    public Single<String> switchDevice(String authToken, String deviceId, boolean on) {
        // Both this and executeScene emit only the status field of the server's reply.
        return mystromServerAPI.switchDevice(authToken, deviceId, on).map(MystromResponse::getStatus);
    }

    @Override
    public Single<List<Scene>> fetchScenes(String authToken, String timestampFormat) {
        return mystromServerAPI.fetchScenes(authToken, timestampFormat).map(ListScenesResponse::getScenes);
    }

    @Override
    public Single<Scene> fetchScene(String authToken, String timestampFormat, String sceneId) {
        // The scene endpoint answers with a list even when filtered by id; the first entry is
        // taken, and an empty list makes get(0) throw, which the Single emits as an error.
        return mystromServerAPI.fetchScene(authToken, timestampFormat, sceneId).map(response -> response.getScenes().get(0));
    }

    @Override
    public Single<String> executeScene(String authToken, String sceneId) {
        return mystromServerAPI.executeScene(authToken, sceneId).map(MystromResponse::getStatus);
    }

    @Override
    public Single<HomeGuardState> getHomeGuardState(String authToken) {
        // Sends homeGuard=true so the widget data endpoint includes home-guard data, which
        // mapToState then converts into a HomeGuardState.
        return mystromServerAPI.getHomeGuardState(authToken, true)
                .map(WidgetDataResponse::getWidgetData)
                .map(WidgetDataResponse.WidgetData::mapToState);
    }

    @Override
    public Single<WidgetDataResponse.WidgetData.Measurements> fetchWidgetValuesDataMeasurements(
            String authToken,
            boolean currentConsumption,
            boolean todayConsumption,
            boolean currentProduction,
            boolean todayProduction,
            List<String> macs
    ) {
        // The four flags choose which measurements the server includes; the result is unwrapped to
        // the measurements part of the widget data.
        return mystromServerAPI.fetchValuesMeasurements(authToken, currentConsumption, todayConsumption, currentProduction, todayProduction, macs)
                .map(WidgetDataResponse::getWidgetData)
                .map(WidgetDataResponse.WidgetData::getMeasurements);
    }

    public static MystromRepository getInstance(String serverUrl) {
        // A null or empty URL creates nothing and returns the existing instance, or null if there
        // is none yet. Once an instance exists, later URLs are ignored: getInstance("A") followed
        // by getInstance("B") returns the client for A both times.
        if (instance == null && serverUrl != null && !serverUrl.isEmpty()) {
            instance = new MystromRepository(serverUrl);
        }

        return instance;
    }

}
