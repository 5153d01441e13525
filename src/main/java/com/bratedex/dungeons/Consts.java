/*
 * Holds the request names and Bundle keys BillingService exchanges with the Market, whose literal
 * strings the Market classes under stubs must match, and maps the Market's integer codes and
 * states onto enums.
 */
package com.bratedex.dungeons;

public class Consts {
    // the Market sends each code and state as its position
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        /**
         * Positions 0 to 6 map in declaration order, e.g. 4 gives RESULT_ITEM_UNAVAILABLE;
         * anything else, such as -1 or 7, gives RESULT_ERROR instead of throwing.
         */
        public static ResponseCode valueOf(int code) {
            return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
        }
    }

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        /**
         * 0, 1 and 2 give PURCHASED, CANCELED and REFUNDED; any other number throws
         * ArrayIndexOutOfBoundsException.
         */
        public static PurchaseState valueOf(int state) {
            return values()[state];
        }
    }

    // the names in the Market's requests and responses
    public static final String BILLING_REQUEST = "BILLING_REQUEST";
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASES = "PURCHASES";
    public static final String ORDER_ID = "ORDER_ID";
    public static final String PURCHASE_TIME = "PURCHASE_TIME";
    public static final String PURCHASE_STATE = "PURCHASE_STATE";
}
