/*
 * Three push message kinds (alert, action, or both), each tied to a numeric code from 0 to 2.
 */
package la.droid.lib.gcm.constant;

/**
 * <ul>
 *		<li>MessageTypeEnum.ALERT(0)</li>
 *		<li>MessageTypeEnum.ACTION(1)</li>
 *		<li>MessageTypeEnum.ALERT_ACTION(2)</li>
 * </ul>
 */
public enum MessageTypeEnum {
	
	ALERT(0),
	ACTION(1),
	ALERT_ACTION(2);

	private int code;
	
	private MessageTypeEnum(int codeIn){
		code = codeIn;
	}
}
