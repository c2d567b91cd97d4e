/*
 * Fetches the user's current points balance from the server and passes the reply text to
 * PointsManager.handleUpdateResponse.
 */
package com.ralmetia.iap;

final class UpdatePointsTask implements Runnable {
    private PointsManager manager;

    UpdatePointsTask(PointsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        String url = "https://ws.tapjoyads.com/get_vg_store_items/user_account?";

        // The request carries only the auth parameters and the user id; unlike spending, no amount
        // is sent.
        String params = PointsTracker.getAuthParams();

        params += "&publisher_user_id=" + PointsTracker.getUserId();
        String res = new HttpClient2().post(url, params);
        boolean handled = res != null;
        if (handled)
            handled = manager.handleUpdateResponse(res);
        // Reached on a null reply or on one that handleUpdateResponse rejected, so the listener
        // still hears of the failure.
        if (!handled) {
            PointsManager.notifier.getUpdatePointsFailed("Failed to retrieve points from server");
        }
    }
}
