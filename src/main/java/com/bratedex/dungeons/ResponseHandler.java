/*
 * Keeps one static observer slot guarded by the class lock; each post goes to whichever observer
 * holds the slot at that moment.
 */
package com.bratedex.dungeons;

import java.util.function.Consumer;

// Hands billing answers to the one registered observer, or drops them while none is.
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Clears the slot whatever observer is passed.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    static synchronized void post(Consumer<PurchaseObserver> answer) {
        PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            // The observer is captured when posting, so an answer already posted still reaches it
            // after unregister.
            observer.mActivity.runOnUiThread(() -> answer.accept(observer));
        }
    }
}
