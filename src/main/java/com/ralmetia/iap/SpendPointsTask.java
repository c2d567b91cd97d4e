/*
 * Posts a spend request for the manager's tapPoints amount and hands the reply text to
 * PointsManager.handleSpendResponse.
 */
package com.ralmetia.iap;

final class SpendPointsTask implements Runnable {
    private PointsManager manager;

    SpendPointsTask(PointsManager mgr) {
        this.manager = mgr;
    }

    @Override
    public final void run() {
        String params, url = "https://ws.tapjoyads.com/points/spend?";
        params = PointsTracker.getAuthParams();
        params += "&tap_points=" + manager.tapPoints;
        params += "&publisher_user_id=" + PointsTracker.getUserId();
        String res = new HttpClient2().post(url, params);
        // A null reply and a reply that was not handled both end in the same generic failure
        // message to spendNotifier; a handled reply has already notified it.
        boolean handled = res != null;
        if (handled){
            handled = manager.handleSpendResponse(res);
        }
        if (!handled) PointsManager.spendNotifier.getSpendPointsResponseFailed("Failed to spend points.");
    }
}
