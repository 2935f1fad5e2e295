/*
 * Screen listing three partner apps; tapping one opens its store listing. onCreate binds the
 * layout and sets the title both in the header text view and on the window. It then registers the
 * activity as click listener on the three partner views. onClick maps the tapped view to two URIs
 * for the same package and referrer query, one with the market scheme and one for the https store
 * page, and tries the first before the second.
 */
package la.droid.qr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import la.droid.qr.comun.Util;

public class PreferredPartners extends QrdLib implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.trackScreen("PreferredPartners");
        setContentView(R.layout.preferred_partners);
        QrdLib.onActivityReady(this);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(R.string.preferred_partners);
        setTitle(R.string.preferred_partners);
        View browserView = findViewById(R.id.partner_browser);
        browserView.setOnClickListener(this);
        View mobileBrowserView = findViewById(R.id.partner_mobile_browser);
        mobileBrowserView.setOnClickListener(this);
        View gameView = findViewById(R.id.partner_game);
        gameView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // url is set on every branch that reaches the launch; an unknown view id returns before
        // either string is read.
        String url, webUrl = null;
        if (R.id.partner_browser == viewId) {
            // Each branch joins the same two prefixes with its package id and a referrer query,
            // which stays URL-encoded exactly as written.
            String urlPrefix = new StringBuilder().append("market://details?").append("id=").toString();
            url = new StringBuilder().append(urlPrefix).append("mobi.mgeek.TunnyBrowser").append("&referrer=channel_id%3Dqrdroid%26utm_source%3Dqrdroid").toString();
            String httpsPrefix = new StringBuilder().append("https://play.google.com/store/apps/details?").append("id=").toString();
            webUrl = new StringBuilder().append(httpsPrefix).append("mobi.mgeek.TunnyBrowser").append("&referrer=channel_id%3Dqrdroid%26utm_source%3Dqrdroid").toString();
        } else if (R.id.partner_mobile_browser == viewId) {
            String urlPrefix = new StringBuilder().append("market://details?").append("id=").toString();
            url = new StringBuilder().append(urlPrefix).append("com.UCMobile.intl").append("&referrer=utm_source%3Dpartner%2540ptqrdroid ").toString();
            String httpsPrefix = new StringBuilder().append("https://play.google.com/store/apps/details?").append("id=").toString();
            webUrl = new StringBuilder().append(httpsPrefix).append("com.UCMobile.intl").append("&referrer=utm_source%3Dpartner%2540ptqrdroid ").toString();
        } else if (R.id.partner_game == viewId) {
            String urlPrefix = new StringBuilder().append("market://details?").append("id=").toString();
            url = new StringBuilder().append(urlPrefix).append("com.camelgames.fantasyland").append("&referrer=utm_source%3Dqrdroid%26utm_medium%3Dcpc%26utm_campaign%3Dqrdroid").toString();
            String httpsPrefix = new StringBuilder().append("https://play.google.com/store/apps/details?").append("id=").toString();
            webUrl = new StringBuilder().append(httpsPrefix).append("com.camelgames.fantasyland").append("&referrer=utm_source%3Dqrdroid%26utm_medium%3Dcpc%26utm_campaign%3Dqrdroid").toString();
        } else {
            // Only the three registered views are handled; any other id is ignored.
            return;
        }
        // The catch takes any exception from the first launch, not only a missing handler, before
        // switching to webUrl.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // No market app available: open the store web page instead
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
