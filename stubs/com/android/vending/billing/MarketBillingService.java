// Stand-in for the Market's billing service: billing supported, every purchase answered
// RESULT_USER_CANCELED (unpaid), a restore RESULT_OK with no purchases.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;

public class MarketBillingService extends Binder implements IMarketBillingService {
    public Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        boolean purchase = "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"));
        response.putInt("RESPONSE_CODE", purchase ? 1 : 0);
        response.putParcelableArrayList("PURCHASES", new ArrayList<Bundle>());
        return response;
    }
}
