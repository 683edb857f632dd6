/*
 * Fetches all devices with the stored token and the fixed "raw" argument, then keeps only those
 * whose id appears in the requested list and emits them as a Single.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import com.galnolix.asoka.srs.android.api.Repository;
import com.galnolix.asoka.srs.android.model.Device;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

public class FetchDevicesByIdsUseCase implements Single1ParamUseCase<List<Device>, List<String>> {

    private Repository repository;
    private String authToken;

    public FetchDevicesByIdsUseCase(Repository repository, String authToken) {
        this.repository = repository;
        this.authToken = authToken;
    }

    @Override
    public Single<List<Device>> execute(List<String> ids) {
        return repository.fetchDevices(authToken, "raw")
                .map(devices -> {
                    List<Device> result = new ArrayList<>();
                    // Output follows the repository's order, not the order of ids. An id listed
                    // twice adds its device twice, unknown ids are skipped, and an empty list
                    // gives an empty result.
                    for (Device device : devices) {
                        for (String id : ids) {
                            if (device.getId().equals(id))
                                result.add(device);
                        }
                    }
                    return result;
                })
                ;

    }

}
