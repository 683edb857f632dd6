/*
 * Carries a list of scenes together with a response status. The list is returned exactly as
 * stored, null included.
 */
package com.galnolix.asoka.srs.android.model;

import java.util.List;

public class ListScenesResponse extends MystromResponse {
    List<Scene> scenes;

    public ListScenesResponse(List<Scene> scenes, String status) {
        super(status);

        this.scenes = scenes;
    }

    public List<Scene> getScenes() {
        return scenes;
    }
}
