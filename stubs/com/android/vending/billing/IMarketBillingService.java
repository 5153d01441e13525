// Stand-in for the Market's billing service interface: a request Bundle in, a response Bundle out.
package com.android.vending.billing;

import android.os.Bundle;

public interface IMarketBillingService {
    /**
     * Declares no RemoteException, unlike an AIDL-generated interface, whose methods all do.
     */
    Bundle sendBillingRequest(Bundle request);
}
