package com.galnolix.asoka.srs.android.widget.ui;

/**
 * Lets a view pager ask each page for the string resource id of its title.
 */
public interface ViewPagerFragment {
    int getTitleId();
}
