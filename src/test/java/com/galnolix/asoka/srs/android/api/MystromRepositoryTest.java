/*
 * Drives MystromRepository against the local cloud server that CloudFixture starts from stored
 * data, blocking on each method's Single. The first test reads devices and scenes, switches a
 * device, runs a scene and checks the server's state after each change, then issues calls that
 * leave the shared server in a set state for later tests. The second test checks that failures
 * arrive as the Single's error rather than being thrown from the call.
 */
package com.galnolix.asoka.srs.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.CloudFixture;
import com.galnolix.asoka.srs.android.model.Device;
import com.galnolix.asoka.srs.android.model.HomeGuardState;
import com.galnolix.asoka.srs.android.model.Scene;
import com.galnolix.asoka.srs.android.model.WidgetDataResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
public class MystromRepositoryTest {
    private Repository repository;
    private final String token = CloudFixture.TOKEN;

    @Before
    public void setUp() throws Exception {
        CloudFixture.start();
        Context context = RuntimeEnvironment.getApplication();
        // The URL is read back through AppDataHelper, so the test also depends on CloudFixture
        // having stored it there.
        repository = MystromRepository.getInstance(AppDataHelper.getServerUrl(context));
    }

    @Test
    public void everyCallReturnsTheUnwrappedResultFromTheServer() {
        List<Device> devices = repository.fetchDevices(token, "raw").blockingGet();
        assertEquals("Kitchen lamp", devices.get(0).getName());
        Device desk = repository.fetchDevice(token, "raw", "A0000002").blockingGet();
        assertEquals("wsw", desk.getType());
        // The profile info for this token is expected to be empty, not an error.
        assertTrue(repository.fetchProfileInfo(token).blockingGet().isEmpty());

        assertEquals("ok", repository.switchDevice(token, "A0000002", true).blockingGet());
        // Switching is only visible through a fresh fetch of the device, since switchDevice itself
        // answers just "ok".
        assertTrue(repository.fetchDevice(token, "raw", "A0000002").blockingGet().isOn());
        assertEquals("ok", repository.switchDevice(token, "A0000002", false).blockingGet());

        List<Scene> scenes = repository.fetchScenes(token, "raw").blockingGet();
        assertEquals(3, scenes.size());
        assertEquals("Away", repository.fetchScene(token, "raw", "S2").blockingGet().getName());
        assertEquals("ok", repository.executeScene(token, "S1").blockingGet());
        // A0000002 was switched off just above, so its being on now can only come from running S1.
        assertTrue(repository.fetchDevice(token, "raw", "A0000002").blockingGet().isOn());
        assertFalse(repository.fetchDevice(token, "raw", "A0000001").blockingGet().isOn());

        assertEquals(HomeGuardState.ACTIVE, repository.getHomeGuardState(token).blockingGet());
        WidgetDataResponse.WidgetData.Measurements measurements = repository.fetchWidgetValuesDataMeasurements(
                token, true, true, true, false, Arrays.asList("A0000001", "A0000003", "A0000004")).blockingGet();
        assertEquals(102.5f, measurements.getCurrentConsumption(), 0.01f);
        // This is the raw unit that ModelRulesTest formats, where 3600000 reads as 1.0 kWh, so
        // 5580000 would read as 1.55 kWh.
        assertEquals(5580000f, measurements.getTodayConsumption(), 0.01f);
        assertEquals(300f, measurements.getCurrentProduction(), 0.01f);
        assertEquals(null, measurements.getTodayProduction());

        // These results are not checked; the calls leave the devices that S1 changed in a set
        // state for tests that run after this one.
        repository.executeScene(token, "S3").blockingGet();
        repository.switchDevice(token, "A0000002", false).blockingGet();
    }

    @Test
    public void failuresSurfaceAsTheSinglesError() {
        // An unknown token and an empty token both come back as an HTTP error status, which
        // Retrofit delivers as HttpException through the Single.
        repository.fetchDevices("unknown", "raw").test().assertError(HttpException.class);
        repository.switchDevice("", "A0000002", true).test().assertError(HttpException.class);
        // An id that matches no scene gives an empty list, and taking its first entry fails.
        repository.fetchScene(token, "raw", "none").test().assertError(IndexOutOfBoundsException.class);
    }
}
