/*
 * Base for billing listeners: subclasses implement the three callbacks, and mActivity, read by
 * ResponseHandler.post, picks the activity whose UI thread runs them.
 */
package com.bratedex.dungeons;

import android.app.Activity;

import com.bratedex.dungeons.Consts.PurchaseState;
import com.bratedex.dungeons.Consts.ResponseCode;

// Hears the billing answers; the ResponseHandler runs each callback on the activity's UI thread.
public abstract class PurchaseObserver {
    final Activity mActivity;

    public PurchaseObserver(Activity activity) {
        mActivity = activity;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * Called once for each purchase in a purchase or restore response.
     */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            String orderId, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(String itemId, ResponseCode responseCode);
}
