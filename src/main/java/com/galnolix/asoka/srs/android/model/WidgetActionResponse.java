/*
 * A widget action response that adds a state string to the status that MystromResponse keeps.
 */
package com.galnolix.asoka.srs.android.model;

public class WidgetActionResponse extends MystromResponse {

    String state;
    public WidgetActionResponse(String state, String status) {
        super(status);
        this.state = state;
    }
}
