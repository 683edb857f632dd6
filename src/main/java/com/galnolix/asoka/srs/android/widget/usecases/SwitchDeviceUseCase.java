/*
 * Forwards the stored token, a device id and a Boolean switch state to the repository, emitting
 * its string reply as a Single.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import com.galnolix.asoka.srs.android.api.Repository;

import io.reactivex.rxjava3.core.Single;

public class SwitchDeviceUseCase implements Single2ParamsUseCase<String, String, Boolean> {

    private Repository repository;
    private String authToken;

    public SwitchDeviceUseCase(Repository repository, String authToken) {
        this.repository = repository;
        this.authToken = authToken;
    }

    @Override
    public Single<String> execute(String deviceId, Boolean on) {
        // The boxed Boolean is passed on unchanged, so a null value reaches the repository as
        // null.
        return repository.switchDevice(authToken, deviceId, on);
    }

}
