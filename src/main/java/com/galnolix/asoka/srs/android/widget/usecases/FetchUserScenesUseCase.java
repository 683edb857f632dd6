/*
 * Fetches all scenes with the stored token and the fixed "raw" argument, then drops those flagged
 * for server-side use only. The remainder is emitted as a Single.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import com.galnolix.asoka.srs.android.api.Repository;
import com.galnolix.asoka.srs.android.model.Scene;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

public class FetchUserScenesUseCase implements SingleNoParamsUseCase<List<Scene>> {

    private Repository repository;
    private String authToken;

    public FetchUserScenesUseCase(Repository repository, String authToken) {
        this.repository = repository;
        this.authToken = authToken;
    }

    @Override
    public Single<List<Scene>> execute() {
        return repository.fetchScenes(authToken, "raw")
                .map(scenes -> {
                    List<Scene> result = new ArrayList<>();
                    for (Scene scene : scenes) {
                        // Filtering runs inside map on the thread that delivers the repository's
                        // result. An empty scene list yields an empty list.
                        if (!scene.isServerSideUseOnlyScene())
                            result.add(scene);
                    }
                    return result;
                })
                ;
    }

}
