/*
 * Stand-in for ActionItem of the QuickAction library (net.londatiga.android), which is not
 * available: one entry of a QuickAction popup.
 */
package net.londatiga.android;

public class ActionItem {

    private final int mActionId;
    private final String mTitle;

    public ActionItem(int actionId, String title) {
        mActionId = actionId;
        mTitle = title;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }
}
