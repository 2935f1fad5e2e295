/*
 * Lists message kinds (alert, action, or both), coded 0, 1 and 2.
 */
package la.droid.qr.gcm.constant;

public enum MessageTypeEnum {
    ALERT(0),
    ACTION(1),
    ALERT_ACTION(2);

    private int code;

    MessageTypeEnum(int code){
        this.code = code;
    }
}
