/*
 * Shows the About screen as a fragment. It inflates the about layout, fills in the version line,
 * and turns the privacy and terms labels into underlined links that open InfoHelp. The link
 * targets, the website and the contact email all come from the shared Firebase Remote Config
 * instance, while the version text combines the app version name with an optional environment
 * name. Language is applied in onCreate before the view is built, and the screen is reported to
 * analytics on every resume.
 */
package la.droid.qr;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import la.droid.qr.comun.Util;

public class AboutFragment extends Fragment {

	private FirebaseAnalytics analytics;
	
	static {
		// Turns on AppCompat's support for vector drawables referenced from resources; being
		// static, it runs once when the class is first loaded, before any instance inflates its
		// layout.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.trackScreen("About");
		analytics = FirebaseAnalytics.getInstance(getActivity());

		QrdLib.applyLanguage(getActivity(), false);
	}

	@Override
	public void onResume() {
		super.onResume();
		analytics.setCurrentScreen(getActivity(), "About", null);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.acerca, container, false);
		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

		final String env = getString(R.string.settings_env_name);

		// The version string's [ver] placeholder gets the version name, plus a space and the
		// environment name when one is configured; for version 3.1 and environment dev the text
		// reads 3.1 dev, and with an empty environment just 3.1.
		if (env.length() == 0) {
			((TextView) view.findViewById(R.id.txt_version)).setText(
					getString(R.string.version).replace("[ver]", QrDroidApplication.getVersionName(getActivity())));
		}
		else {
			((TextView) view.findViewById(R.id.txt_version)).setText(
					getString(R.string.version).replace("[ver]", QrDroidApplication.getVersionName(getActivity()) + " " + env));
		}

		final TextView txtPrivacy = (TextView) view.findViewById(R.id.txt_privacy);
		// Copies the view's own link colours onto its text so the label looks like a link; the
		// underline comes from the u tag passed through Html.fromHtml.
		@SuppressWarnings("deprecation") final ColorStateList colorStateList = txtPrivacy.getLinkTextColors();
		txtPrivacy.setTextColor(colorStateList);
		txtPrivacy.setText(Html.fromHtml("<u>" + getString(R.string.privacy_policy) + "</u>"));
		txtPrivacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent infoHelp = QrdLib.createIntentForClass(getActivity(), InfoHelp.class);
				// The URL is read from Remote Config when the label is tapped, not when the view
				// is built, so a value fetched later is still used.
				infoHelp.putExtra(InfoHelp.HELP_EXTRA, remoteConfig.getString("privacy_url"));
				startActivity(infoHelp);
			}
		});

		final TextView txtTos = (TextView) view.findViewById(R.id.txt_tos);
		txtTos.setTextColor(txtTos.getLinkTextColors());
		txtTos.setText(Html.fromHtml("<u>" + getString(R.string.terms_of_use) + "</u>"));
		txtTos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent infoHelp = QrdLib.createIntentForClass(getActivity(), InfoHelp.class);
				infoHelp.putExtra(InfoHelp.HELP_EXTRA, remoteConfig.getString("terms_url"));
				startActivity(infoHelp);
			}
		});

		((la.droid.qr.view.TextView) view.findViewById(R.id.txt_website)).setText(remoteConfig.getString("main_website"));
		((la.droid.qr.view.TextView) view.findViewById(R.id.txt_email)).setText(remoteConfig.getString("contact_email"));

		return view;
	}
}
