package com.galnolix.asoka.srs.android.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric leaves out: a partial update is applied to the widget's
 * shown views, as a launcher merges it into the widget.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        View view = getViewFor(appWidgetId);
        if (view != null) views.reapply(RuntimeEnvironment.getApplication(), view);
    }
}
