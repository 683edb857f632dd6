/*
 * Carries a list of devices together with a response status. The list is returned exactly as
 * stored, null included.
 */
package com.galnolix.asoka.srs.android.model;

import java.util.List;

public class ListDevicesResponse extends MystromResponse {
    List<Device> devices;

    public ListDevicesResponse(List<Device> devices, String status) {
        super(status);

        this.devices = devices;
    }

    public List<Device> getDevices() {
        return devices;
    }
}
