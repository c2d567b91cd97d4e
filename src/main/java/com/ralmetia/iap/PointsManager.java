/*
 * Parses XML replies from the points server and routes the outcome to static listeners.
 * SpendPointsTask and UpdatePointsTask post the requests and pass the reply text here. A parsed
 * TapPoints value is recorded through PointsTracker and then reported, with its currency name, to
 * spendNotifier or notifier. Both listener fields are static and shared by every instance, so they
 * must be set before either task runs.
 */
package com.ralmetia.iap;

import android.content.Context;

import com.ralmetia.iap.tapjoy.TapjoyNotifier;
import com.ralmetia.iap.tapjoy.TapjoySpendPointsNotifier;

import org.w3c.dom.Document;

public final class PointsManager {
    Context context;

    /**
     * Amount sent as tap_points by SpendPointsTask; while null it is concatenated as the text
     * null.
     */
    String tapPoints = null;

    static TapjoyNotifier notifier;
    static TapjoySpendPointsNotifier spendNotifier;

    public PointsManager(Context context) {
        this.context = context;
    }

    // Returns true when the response was understood, whether the spend succeeded or failed.
    static boolean handleSpendResponse(String response) {
        Document doc = RequestQueue.parseXml(response);
        if (doc != null) {
            String success = RequestQueue.getNodeText(doc.getElementsByTagName("Success"));
            if (success != null && success.equals("true")) {
                String tapPoints = RequestQueue.getNodeText(doc.getElementsByTagName("TapPoints"));
                String currencyName = RequestQueue.getNodeText(doc.getElementsByTagName("CurrencyName"));
                if (tapPoints != null && currencyName != null) {
                    PointsTracker.recordPoints(Integer.parseInt(tapPoints));
                    spendNotifier.getSpendPointsResponse(currencyName, Integer.parseInt(tapPoints));
                    return true;
                }
            } else if (success != null && success.endsWith("false")) {
                String message = RequestQueue.getNodeText(doc.getElementsByTagName("Message"));
                spendNotifier.getSpendPointsResponseFailed(message);
                return true;
            }
        }
        // False covers unparsable XML, a missing Success node and a success reply lacking
        // TapPoints or CurrencyName; the calling task then reports a generic failure.
        return false;
    }

    /**
     * Synchronized on the instance so two update replies cannot interleave their clear-and-record
     * steps.
     */
    final synchronized boolean handleUpdateResponse(String response) {
        boolean returnStatus = false;

        Document doc = RequestQueue.parseXml(response);
        if (doc != null) {
            String success = RequestQueue.getNodeText(doc.getElementsByTagName("Success"));
            if (success != null && success.equals("true")) {
                String tapPoints = RequestQueue.getNodeText(doc.getElementsByTagName("TapPoints"));
                String currencyName = RequestQueue.getNodeText(doc.getElementsByTagName("CurrencyName"));
                if (tapPoints != null && currencyName != null) {
                    try {
                        // Parsing once before clearing means a non-numeric TapPoints throws here,
                        // before PointsTracker is touched, and the catch leaves the result false.
                        Integer.parseInt(tapPoints);
                        PointsTracker.clearPendingPoints();
                        PointsTracker.recordPoints(Integer.parseInt(tapPoints));
                        notifier.getUpdatePoints(currencyName, Integer.parseInt(tapPoints));
                        returnStatus = true;
                    } catch (Exception e) { }
                }
            }
        }
        return returnStatus;
    }
}
