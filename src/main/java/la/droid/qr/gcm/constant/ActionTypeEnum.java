/*
 * Enumerates action kinds, each bound by the constructor to a fixed integer code from 0 through 6.
 */
package la.droid.qr.gcm.constant;

public enum ActionTypeEnum {
    NONE(0),
    PAYMENT_REQUEST(1),
    HISTORY(2),
    ACCOUNT_VALIDATION(3),
    CARD_AUTO_LOCK(4),
    MERCHANT_SITE_USER_DELETE(5),
    MERCHANT_SITE_HISTORY_UPDATE(6);

    private int code;

    ActionTypeEnum(int code){
        this.code = code;
    }
}
