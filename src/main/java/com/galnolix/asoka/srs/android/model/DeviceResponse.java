/*
 * Pairs one Device with a response status string; the ok check is inherited from MystromResponse.
 */
package com.galnolix.asoka.srs.android.model;

public class DeviceResponse extends MystromResponse {
    Device device;

    public DeviceResponse(Device device, String status) {
        super(status);
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
