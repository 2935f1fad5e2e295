/*
 * Submits a card payment for a merchant site. The constructor captures all card, customer and
 * order data. doInBackground resolves the customer's country id to an ISO code through the remote
 * service, then posts the payment to the site's gateway URL with the site's external merchant id
 * and token. A null country list makes it return null, which onPostExecute reports as a network
 * error. Any other response, successful or not, goes to onPaymentCompleted.
 */
package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import la.droid.qr.Scan2Pay;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.Countries;
import la.droid.qr.zapper.remote.objects.Country;
import la.droid.qr.zapper.remote.objects.MerchantSite;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponse;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;

public class ProcessPaymentTask extends AsyncTask<Void, Void, ProcessPaymentResponse> {

    /**
     * Serves both as the service's context and as the receiver of the result callbacks.
     */
    private Scan2Pay scan2Pay;
    /**
     * Supplies the gateway URL, the external merchant token and id, and the currency. Its currency
     * must be set before execution, because the ISO code is read unconditionally.
     */
    private MerchantSite merchantSite;
    private int siteId;
    private double amountToPay;
    private String description;
    private String reference;
    private String cardCvv;
    private String cardHolderName;
    private String cardNumber;
    private boolean isDebitCard;
    private String customerEmailAddress;
    private String customerFirstName;
    private String customerLastName;
    private String customerPhoneNumber;
    private int customerCountryCode;
    private int expiryMonth;
    private int expiryYear;
    private List<QuestionAnswer> answeredQuestions;

    public ProcessPaymentTask(Scan2Pay scan2Pay, MerchantSite merchantSite, int siteId, double amountToPay, String reference, String description, List<QuestionAnswer> answeredQuestions, String cardCvv, String cardHolderName, String cardNumber, boolean isDebitCard, int expiryMonth, int expiryYear, String customerEmailAddress, String customerFirstName, String customerLastName, String customerPhoneNumber, int customerCountryCode) {
        this.scan2Pay = scan2Pay;
        this.merchantSite = merchantSite;
        this.siteId = siteId;
        this.amountToPay = amountToPay;
        this.description = description;
        this.reference = reference;
        this.answeredQuestions = answeredQuestions;
        this.cardCvv = cardCvv;
        this.cardHolderName = cardHolderName;
        this.cardNumber = cardNumber;
        this.isDebitCard = isDebitCard;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.customerEmailAddress = customerEmailAddress;
        this.customerFirstName = customerFirstName;
        this.customerLastName = customerLastName;
        this.customerPhoneNumber = customerPhoneNumber;
        this.customerCountryCode = customerCountryCode;
    }

    @Override
    protected ProcessPaymentResponse doInBackground(Void... voids) {
        ZoomLoginService service = new ZoomLoginService(scan2Pay);
        String merchantProcessBaseUrl = merchantSite.getPaymentGatewayUrl();
        String merchantSecurityToken = merchantSite.getExternalMerchantToken();
        String currencyISOCode = merchantSite.getCurrency().getIsoCode();
        // Only a null list stops the payment. The id is passed to the lookup, but the result is
        // still filtered below.
        Countries countries = service.getCountries(customerCountryCode);
        if (countries == null) {
            return null;
        }
        String customerCountryISOCode = null;
        // The loop does not break, so if several countries share the id, the last one's ISO code
        // wins.
        for (Country country : countries.getCountries()) {
            if (country.getId() == customerCountryCode) {
                customerCountryISOCode = country.getIsoCode();
            }
        }
        // With no match, the numeric id itself is sent: 27 becomes "27", which the lowercasing
        // below leaves unchanged.
        if (customerCountryISOCode == null) {
            customerCountryISOCode = String.valueOf(customerCountryCode);
        }
        // The amount is formatted with two decimals and a dot separator whatever the device
        // locale, so 12.5 gives "12.50" and 1234.567 gives "1234.57". Currency and country codes
        // are lowercased. Month and year are sent as plain decimal strings, so month 3 is "3", not
        // "03".
        ProcessPaymentResponse resp = service.processPayment(
                merchantProcessBaseUrl,
                String.valueOf(merchantSite.getExternalMerchantId()),
                String.valueOf(siteId),
                merchantSecurityToken,
                new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amountToPay),
                description,
                reference,
                answeredQuestions,
                cardCvv,
                cardHolderName,
                cardNumber,
                isDebitCard,
                currencyISOCode.toLowerCase(),
                customerCountryISOCode.toLowerCase(),
                customerEmailAddress,
                customerFirstName,
                customerLastName,
                customerPhoneNumber,
                String.valueOf(expiryMonth),
                String.valueOf(expiryYear)
        );
        return resp;
    }

    @Override
    protected void onPostExecute(ProcessPaymentResponse processPaymentResponse) {
        if (processPaymentResponse == null) {
            scan2Pay.onNetworkError();
        } else {
            scan2Pay.onPaymentCompleted(processPaymentResponse);
        }
    }
}
