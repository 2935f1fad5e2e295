/*
 * Checks PaymentResultParser on QR results built by code(). A "ZT:PAY:" text must yield a payment
 * with id, status, merchant, amount and card, and any other text must yield null.
 */
package la.droid.zxing.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import la.droid.qr.zapper.constant.PaymentStatusEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentResultParserTest {

    private static Result code(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void paymentCodeIsParsedAndItsStatusShown() {
        // The fields are split on ";P;": 12, 1, "Shop;q;Bar", 10.00 and 1234, where ";q;" stands
        // for a literal ";P;" inside a field.
        PaymentParsedResult payment = (PaymentParsedResult) new PaymentResultParser()
                .parse(code("ZT:PAY:12;P;1;P;Shop;q;Bar;P;10.00;P;1234"));

        assertEquals(12, payment.getPaymentId());
        // Status 1 maps to SUCCESS.
        assertEquals(PaymentStatusEnum.SUCCESS, payment.getStatus());
        assertEquals("Shop;P;Bar", payment.getMerchant());
        assertEquals("10.00", payment.getAmount());
        assertEquals("1234", payment.getCard());
        assertEquals("ZT:PAY:12;P;1;P;Shop;q;Bar;P;10.00;P;1234", payment.getRawText());

        Context context = RuntimeEnvironment.getApplication();
        // The status title resolves through the app's string resources.
        assertEquals("Success", context.getString(payment.getStatus().getTitleStringId()));
    }

    @Test
    public void otherTextIsLeftToTheStandardParsers() {
        assertNull(new PaymentResultParser().parse(code("http://example.com")));
        assertNull(PaymentStatusEnum.getStatus(9));
        // the prefix with a non-numeric id, or with too few fields, is no payment code either
        assertNull(new PaymentResultParser().parse(code("ZT:PAY:twelve;P;1;P;Shop;P;10.00;P;1234")));
        // Only an id and a status, too few fields to make a payment.
        assertNull(new PaymentResultParser().parse(code("ZT:PAY:12;P;1")));
    }
}
