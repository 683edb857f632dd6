/*
 * Fetches all scenes with the stored token and the fixed "raw" argument, then keeps those whose id
 * is in the requested list and emits them as a Single.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import com.galnolix.asoka.srs.android.api.Repository;
import com.galnolix.asoka.srs.android.model.Scene;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

public class FetchScenesByIdsUseCase implements Single1ParamUseCase<List<Scene>, List<String>> {

    private Repository repository;
    private String authToken;

    public FetchScenesByIdsUseCase(Repository repository, String authToken) {
        this.repository = repository;
        this.authToken = authToken;
    }

    @Override
    public Single<List<Scene>> execute(List<String> ids) {
        return repository.fetchScenes(authToken, "raw")
                .map(scenes -> {
                    List<Scene> result = new ArrayList<>();
                    // Each scene is checked against every id, so the order comes from the
                    // repository. For ids [b, a] and scenes a, b, c, the result is [a, b].
                    // Duplicate ids duplicate matches.
                    for (Scene scene : scenes) {
                        for (String id : ids) {
                            if (scene.getId().equals(id))
                                result.add(scene);
                        }
                    }
                    return result;
                })
        ;
    }

}
