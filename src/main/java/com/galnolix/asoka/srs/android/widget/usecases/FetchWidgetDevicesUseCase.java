/*
 * Fetches all devices with the stored token and the fixed "raw" argument, then keeps only those
 * whose type string matches one of a fixed set of codes. The filtered list, in the repository's
 * order, is emitted as a Single.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import com.galnolix.asoka.srs.android.api.Repository;
import com.galnolix.asoka.srs.android.model.Device;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

public class FetchWidgetDevicesUseCase implements SingleNoParamsUseCase<List<Device>> {

    private Repository repository;
    private String authToken;

    public FetchWidgetDevicesUseCase(Repository repository, String authToken) {
        this.repository = repository;
        this.authToken = authToken;
    }

    @Override
    public Single<List<Device>> execute() {
        return repository.fetchDevices(authToken, "raw")
                .map(devices -> {
                    List<Device> result = new ArrayList<>();
                    for (Device device : devices) {
                        // Only device types supported by the widget are kept
                        switch (device.getType()) {
                            // Nine codes share one branch through fall-through. To support another
                            // type, add its label here before the add.
                            case "wsw":
                            case "ws2":
                            case "wrb":
                            case "dim":
                            case "wrs":
                            case "wse":
                            case "lcs":
                            case "sx1":
                            case "wll":
                                result.add(device);
                                break;
                        }
                    }
                    return result;
                })
                ;
    }

}
