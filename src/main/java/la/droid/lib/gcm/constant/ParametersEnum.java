/*
 * Names the keys of push payload extras; getValue returns the exact string, such as "QrDroid" or
 * "ActionType", used to look them up.
 */
package la.droid.lib.gcm.constant;

public enum ParametersEnum {
	
	ZAPPER("Zapper"),
	QRDROID("QrDroid"),
	ZAPPERTECH("ZapperTech"),
	ACTION_TYPE("ActionType"),
	ALERT("Alert"),
	MESSAGE_TYPE("MessageType"),
	ACTION_DATA_MODEL("ActionDataModel"),
	ACTION_DATA("ActionData"),
	BADGE("Badge");

	private String value;
	
	private ParametersEnum(final String valueIn){
		value = valueIn;
	}

	public String getValue() {
		return this.value;
	}
}
