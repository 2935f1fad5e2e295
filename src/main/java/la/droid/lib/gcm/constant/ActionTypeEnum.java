/*
 * Lists push action kinds, each tied to a fixed numeric code from 0 to 6 that is kept in a private
 * field.
 */
package la.droid.lib.gcm.constant;

/**
 * <ul>
 *		<li>NONE(0)</li>
 *		<li>PAYMENT_REQUEST(1)</li>
 *		<li>HISTORY(2)</li>
 *		<li>ACCOUNT_VALIDATION(3)</li>
 *		<li>CARD_AUTO_LOCK(4)</li>
 *		<li>MERCHANT_SITE_USER_DELETE(5)</li>
 *		<li>MERCHANT_SITE_HISTORY_UPDATE(6)</li>
 * </ul>
 */
public enum ActionTypeEnum {
	
	NONE(0),
	PAYMENT_REQUEST(1),
	HISTORY(2),
	ACCOUNT_VALIDATION(3),
	CARD_AUTO_LOCK(4),
	MERCHANT_SITE_USER_DELETE(5),
	MERCHANT_SITE_HISTORY_UPDATE(6);

	private int code;
	
	private ActionTypeEnum(int codeIn){
		code = codeIn;
	}
}
