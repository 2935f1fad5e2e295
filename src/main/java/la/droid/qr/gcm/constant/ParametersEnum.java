/*
 * Maps each parameter constant to its key string, which getValue returns, so callers read and
 * write fields using the exact spelling stored here.
 */
package la.droid.qr.gcm.constant;

public enum ParametersEnum {
    ZAPPER("Zapper"),
    QRDROID("QrDroid"),
    ZAPPERTECH("ZapperTech"),
    ACTION_TYPE("ActionType"),
    ALERT("Alert"),
    MESSAGE_TYPE("MessageType"),
    ACTION_DATA_MODEL("ActionDataModel"),
    ACTION_DATA("ActionData"),
    BADGE("Badge"),
    TITLE("Title"),
    IMAGE("ImageUrl");

    private String value;

    ParametersEnum(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
