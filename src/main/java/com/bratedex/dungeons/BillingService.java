/*
 * Binds to the Market's billing service and turns each response Bundle into observer callbacks
 * posted through ResponseHandler. setContext must come before checkBillingSupported. A purchase or
 * restore sent before onServiceConnected, or after a disconnect or unbind, gets null from
 * sendRequest and posts nothing. Each billing-support result, purchase response code and purchase
 * in a response's list becomes one post.
 */
package com.bratedex.dungeons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.bratedex.dungeons.Consts.PurchaseState;
import com.bratedex.dungeons.Consts.ResponseCode;

// Talks to the Market's billing service and hands its answers to the ResponseHandler.
public class BillingService implements ServiceConnection {
    private Context mContext;
    private IMarketBillingService mService;
    /**
     * True only after bindService returned true and until unbind runs, so unbindService is only
     * called for a binding that was made.
     */
    private boolean mBound;

    public void setContext(Context context) {
        mContext = context;
    }

    public void checkBillingSupported() {
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        mBound = mContext.bindService(intent.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
        // A failed bind never reaches onServiceConnected, so the false answer has to be posted
        // here or the observer would never hear one.
        if (!mBound) {
            ResponseHandler.post(observer -> observer.onBillingSupported(false));
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder leaves mService null, so the check below gets no response and billing
        // is reported unsupported.
        mService = service instanceof IMarketBillingService ? (IMarketBillingService) service : null;
        Bundle response = sendRequest(Consts.CHECK_BILLING_SUPPORTED, null, null);
        // A code outside the enum maps to RESULT_ERROR, which also counts as unsupported.
        boolean supported = response != null
                && ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE)) == ResponseCode.RESULT_OK;
        ResponseHandler.post(observer -> observer.onBillingSupported(supported));
    }

    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /**
     * Returns whether the service answered; the observer hears the response code first, then one
     * state change per purchase in the response, in that order.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        Bundle response = sendRequest(Consts.REQUEST_PURCHASE, productId, developerPayload);
        if (response != null) {
            ResponseCode code = ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE));
            ResponseHandler.post(observer -> observer.onRequestPurchaseResponse(productId, code));
            purchasesReceived(response);
        }
        return response != null;
    }

    public void restoreTransactions() {
        Bundle response = sendRequest(Consts.RESTORE_TRANSACTIONS, null, null);
        if (response != null) {
            purchasesReceived(response);
        }
    }

    /**
     * onServiceDisconnected leaves mBound set, so unbind still unbinds after a disconnect;
     * mService is cleared either way.
     */
    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Null values are still put under their keys, so check and restore requests carry a null
     * ITEM_ID and DEVELOPER_PAYLOAD.
     */
    private Bundle sendRequest(String method, String itemId, String developerPayload) {
        if (mService == null) {
            return null;
        }
        Bundle request = new Bundle();
        request.putString(Consts.BILLING_REQUEST, method);
        request.putString(Consts.ITEM_ID, itemId);
        request.putString(Consts.DEVELOPER_PAYLOAD, developerPayload);
        return mService.sendBillingRequest(request);
    }

    /**
     * A key missing from a purchase Bundle reads as null, or 0 for the purchase time.
     */
    private static void purchasesReceived(Bundle response) {
        for (Bundle p : response.<Bundle>getParcelableArrayList(Consts.PURCHASES)) {
            PurchaseState state = PurchaseState.valueOf(p.getInt(Consts.PURCHASE_STATE));
            ResponseHandler.post(observer -> observer.onPurchaseStateChange(state, p.getString(Consts.ITEM_ID),
                    p.getString(Consts.ORDER_ID), p.getLong(Consts.PURCHASE_TIME), p.getString(Consts.DEVELOPER_PAYLOAD)));
        }
    }
}
