/*
 * Scene with an id, a name and an icon name. It resolves the icon to a drawable at run time and
 * flags scenes that only the server should run.
 */
package com.galnolix.asoka.srs.android.model;

import android.content.Context;

import com.galnolix.asoka.srs.android.R;

public class Scene {
    public static final String SCENE_TYPE = "scn";

    private String sceneId;
    private String name;
    private String icon;

    private boolean isSunriseSunset;
    private boolean isAlarm;

    public String getName() {
        return name;
    }

    public String getId() {
        return sceneId;
    }

    public int getDrawableId(Context context) {
        // Hyphens become underscores to fit Android resource naming. For example, icon
        // "living-room" looks up drawable "living_room". getIdentifier returns 0 when no such
        // resource exists, and the generic scene drawable is used instead.
        String iconName = icon.replace("-", "_");
        int drawableId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (drawableId <= 0) {
            drawableId = R.drawable.scene;
        }
        return drawableId;
    }

    public boolean isServerSideUseOnlyScene() {
        // True for alarm or sunrise/sunset scenes, or any scene whose name contains
        // "button-scene".
        return isAlarm || isSunriseSunset || name.contains("button-scene");
    }
}
