/*
 * Fetches one merchant site in the background, attaches the matching currency object to it, saves
 * the site's name and image locally, and reports back to the profile screen on the UI thread.
 * doInBackground expects two integers: merchant id first, then site id. onPostExecute sends a null
 * result to the network-error callback and otherwise passes on only the site.
 */
package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.Currencies;
import la.droid.qr.zapper.remote.objects.Currency;
import la.droid.qr.zapper.remote.objects.GetMerchantSiteResponse;

public class GetMerchantSiteTask extends AsyncTask<Integer, Integer, GetMerchantSiteResponse> {

    private MyProfileBase myProfile;

    public GetMerchantSiteTask(MyProfileBase myProfile) {
        this.myProfile = myProfile;
    }

    @Override
    protected GetMerchantSiteResponse doInBackground(Integer... integers) {
        int merchantId = integers[0];
        int siteId = integers[1];
        ZoomLoginService service = new ZoomLoginService(myProfile);
        GetMerchantSiteResponse merchant = service.getMerchantSites(merchantId, siteId);
        // The currency lookup runs only when a site came back with a non-zero currency id. When
        // the id is zero, setCurrency is never called.
        if (merchant != null && merchant.getSite() != null) {
            int currencyId = merchant.getSite().getCurrencyId();
            if (currencyId != 0) {
                Currencies currencies = service.getCurrencies(currencyId);
                if (currencies != null && currencies.getCurrencies() != null) {
                    // The service is asked for that id, but the returned list is still scanned for
                    // an exact id match. The first match is attached and the loop stops.
                    for (Currency currency : currencies.getCurrencies()) {
                        if (currency.getId() == currencyId) {
                            merchant.getSite().setCurrency(currency);
                            break;
                        }
                    }
                }
            }
        }
        // Any exception while saving is dropped, including one caused by a null response or site.
        // The response, possibly null, is still returned to onPostExecute.
        try {
            ZapperDataSource dataSource = new ZapperDataSource(myProfile);
            dataSource.createMerchantSiteData(merchantId, siteId, merchant.getSite().getSiteName(), merchant.getSite().getSiteImage());
        } catch (Exception e) {
        }
        return merchant;
    }

    @Override
    protected void onPostExecute(GetMerchantSiteResponse getMerchantSiteResponse) {
        if (getMerchantSiteResponse == null) {
            myProfile.onNetworkError();
        } else {
            myProfile.onGetMerchantSiteComplete(getMerchantSiteResponse.getSite());
        }
    }
}
