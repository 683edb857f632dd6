/*
 * Runs a scene by passing the token stored at construction and the caller's scene id to the
 * repository, emitting the repository's string reply as a Single.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import com.galnolix.asoka.srs.android.api.Repository;

import io.reactivex.rxjava3.core.Single;

public class ExecuteSceneUseCase implements Single1ParamUseCase<String, String> {

    private Repository repository;
    private String authToken;

    /**
     * The token is fixed for the life of this instance, so a changed token needs a new instance.
     */
    public ExecuteSceneUseCase(Repository repository, String authToken) {
        this.repository = repository;
        this.authToken = authToken;
    }

    @Override
    public Single<String> execute(String sceneId) {
        return repository.executeScene(authToken, sceneId);
    }
}
