/*
 * Holds one payment code's fields and converts between them and the text form. The string
 * constructor parses scanned text, and getRawText builds the same format back, escaping any
 * separator inside merchant, amount and card. The fields are, in order, payment id, status id,
 * merchant, amount and card.
 */
package la.droid.zxing.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import la.droid.qr.zapper.constant.PaymentStatusEnum;

public class PaymentParsedResult extends ParsedResult {

	private String merchant;
	private int paymentId;
	private String amount;
	private String card;
	private PaymentStatusEnum status;

	public PaymentParsedResult(int paymentId, PaymentStatusEnum status, String merchant, String amount, String card) {
		// The type is TEXT, which is why the factory has to test for this class with instanceof
		// before it switches on type.
		super(ParsedResultType.TEXT);
		this.paymentId = paymentId;
		this.status = status;
		// Null strings become empty so getRawText can call replace on them.
		this.merchant = merchant == null ? "" : merchant;
		this.amount = amount == null ? "" : amount;
		this.card = card == null ? "" : card;
	}

	public PaymentParsedResult(String text) {
		super(ParsedResultType.TEXT);
		if (text != null) {
			if (text.startsWith(PaymentResultParser.PREFIX)) {
				// Fields are split on SEPARATOR; escaped separators inside values are restored
				String rawValue[] = text.replace(PaymentResultParser.PREFIX, "").split(PaymentResultParser.SEPARATOR, -1);
				int i = 0;
				// With fewer parts every field keeps its default, which leaves status null. A
				// non-numeric id or status makes parseInt throw NumberFormatException to the
				// caller.
				if (rawValue.length >= 5) {
					paymentId = Integer.parseInt(rawValue[i++]);
					status = PaymentStatusEnum.getStatus(Integer.parseInt(rawValue[i++]));
					merchant = rawValue[i++].replace(PaymentResultParser.SEPARATOR_ESCAPED,
							PaymentResultParser.SEPARATOR);
					amount = rawValue[i++].replace(PaymentResultParser.SEPARATOR_ESCAPED,
							PaymentResultParser.SEPARATOR);
					card = rawValue[i++].replace(PaymentResultParser.SEPARATOR_ESCAPED, PaymentResultParser.SEPARATOR);
				}
			}
		}
	}

	@Override
	public String getDisplayResult() {
		return merchant;
	}

	/**
	 * Needs a non-null status, which the id is read from.
	 */
	public String getRawText() {
		StringBuilder s = new StringBuilder(PaymentResultParser.PREFIX)
				.append(paymentId)
				.append(PaymentResultParser.SEPARATOR)
				.append(status.getId())
				.append(PaymentResultParser.SEPARATOR)
				.append(merchant.replace(PaymentResultParser.SEPARATOR, PaymentResultParser.SEPARATOR_ESCAPED))
				.append(PaymentResultParser.SEPARATOR)
				.append(amount.replace(PaymentResultParser.SEPARATOR, PaymentResultParser.SEPARATOR_ESCAPED))
				.append(PaymentResultParser.SEPARATOR)
				.append(card.replace(PaymentResultParser.SEPARATOR, PaymentResultParser.SEPARATOR_ESCAPED));

		return s.toString();
	}

	public String getMerchant() {
		return merchant;
	}

	public String getAmount() {
		return amount;
	}

	public String getCard() {
		return card;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public PaymentStatusEnum getStatus() {
		return status;
	}

	public void setStatus(PaymentStatusEnum status) {
		this.status = status;
	}
}
