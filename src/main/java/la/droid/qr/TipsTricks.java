/*
 * Shows a six-page swipeable guide of tips with dot indicators and previous/next buttons. The
 * static arrays are parallel and indexed by page: icon, title, first and second description, and
 * an optional link text, with tipIntents holding the activity each linked page opens.
 * TipsPagerAdapter builds each page from those arrays, the shared click listener moves the pager,
 * and the page-change listener keeps the dots, the buttons and currentPage in step. For
 * right-to-left languages both the pager and each page are mirrored, so swiping runs the other way
 * while page content still reads normally.
 */
package la.droid.qr;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import la.droid.qr.comun.Util;
import la.droid.qr.view.ViewPagerQr;

public class TipsTricks extends AppCompatActivity {
	
	private static final int[] TIP_ICONS = new int[]{ R.drawable.ic_tips_tags, R.drawable.ic_tips_links,
		R.drawable.ic_tips_value, R.drawable.ic_tips_shortcut, R.drawable.ic_tips_decode,
		R.drawable.ic_tips_watch };
	
	private static final int[] TIP_TITLES = new int[]{ R.string.tag_s, R.string.view_links_offline,
		R.string.create_value, R.string.own_shortcuts, R.string.decode_images, R.string.watch_compatible };
	
	private static final int[] TIP_DESCS = new int[]{ R.string.tags_desc_1, R.string.links_offline_desc_1,
		R.string.tips_add_value_desc_1, R.string.tips_shortcut_desc_1, R.string.tips_decode_desc_1,
		R.string.tips_smartwatch_desc_1 };

	private static final int[] TIP_DESCS2 = new int[]{ R.string.tags_desc_2, R.string.links_offline_desc_2,
		R.string.tips_add_value_desc_2, R.string.tips_shortcut_desc_2, R.string.tips_decode_desc_2,
		R.string.tips_smartwatch_desc_2 };
	
	/**
	 * A zero entry means the page has no link, so its second description is shown plain and
	 * nothing is clickable. Otherwise the link text is formatted into that description, and
	 * tapping opens the intent at the same index.
	 */
	private static final int[] TIP_LINK_TEXTS = new int[]{ 0, R.string.my_qr_codes,
		0, 0, R.string.menu_simple_decode_image, R.string.pref_titulo };
	
	protected LayoutInflater inflater;
	
	/**
	 * Index of the page whose dot is disabled; the page-change listener needs it to re-enable the
	 * old dot before disabling the new one.
	 */
	private int currentPage = 0;
	private LinearLayout dotsLayout;
	private ViewPagerQr pager;
	private boolean rtl;
	/**
	 * Sized to match TIP_LINK_TEXTS and filled in onCreate; entries are null exactly where the
	 * link text is zero.
	 */
	final private Intent[] tipIntents = new Intent[TIP_LINK_TEXTS.length];
	
	private FirebaseAnalytics analytics;	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.notifyActivity(this);

        QrdLib.applyLanguage(this, false);

		setContentView(R.layout.tips_tricks);
        QrdLib.onActivityReady(this);

		analytics = FirebaseAnalytics.getInstance(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(
				"1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right
						: R.drawable.ic_arrow_white_left);

		setTitle(R.string.tips_tricks);
		
		inflater = LayoutInflater.from(this);

		tipIntents[0] = null;
		tipIntents[1] = QrdLib.createIntentForClass(this, Historial.class);
		tipIntents[2] = null;
		tipIntents[3] = null;
		// Page 4's link opens the scanner activity with the leer_qr extra set to true.
		final Intent leerIntent = QrdLib.createIntentForClass(this, QrDroidActivity.class);
		leerIntent.putExtra("la.droid.qr.send.leer_qr", true);
		tipIntents[4] = leerIntent;
		tipIntents[5] = QrdLib.createIntentForClass(this, Preferencias.class);
		tipIntents[5].putExtra("la.droid.qr.calling_activity", "T");
		
		pager = (ViewPagerQr) findViewById(R.id.vp_tips);
		pager.setAdapter(new TipsPagerAdapter());
		rtl = "1".equals(getString(R.string.is_rtl));
		// Rotating the pager 180 degrees about Y reverses the swipe direction; each page gets the
		// same rotation in instantiateItem, so its content is flipped back.
		if (rtl) {
			pager.setRotationY(180);
		}
		
		dotsLayout = (LinearLayout) findViewById(R.id.lin_pager);
		final View image1 = findViewById(R.id.img_page1);
		// A disabled dot marks the current page, so page 0's dot starts disabled.
		image1.setEnabled(false);
		
		final View.OnClickListener imageClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps the tapped view to a target page: each dot to its own index, and previous
				// and next to one step from the current item. Previous on the first page, next on
				// the last page and any other view do nothing.
				int newPage = -1;
				if (v.getId() == R.id.img_page1) {
					newPage = 0;
				}
				else if (v.getId() == R.id.img_page2) {
					newPage = 1;
				}
				else if (v.getId() == R.id.img_page3) {
					newPage = 2;
				}
				else if (v.getId() == R.id.img_page4) {
					newPage = 3;
				}
				else if (v.getId() == R.id.img_page5) {
					newPage = 4;
				}
				else if (v.getId() == R.id.img_page6) {
					newPage = 5;
				}
				else if (v.getId() == R.id.btn_previous) {
					if (pager.getCurrentItem() == 0) {
						return;
					}
					newPage = pager.getCurrentItem() - 1;
				}
				else if (v.getId() == R.id.btn_next) {
					if (pager.getCurrentItem() >= TIP_ICONS.length - 1) {
						return;
					}
					
					newPage = pager.getCurrentItem() + 1;
				}
				else {
					return;
				}
				
				pager.setCurrentItem(newPage, true);
			}
		};
		
		
		image1.setOnClickListener(imageClick);
		findViewById(R.id.img_page2).setOnClickListener(imageClick);
		findViewById(R.id.img_page3).setOnClickListener(imageClick);
		findViewById(R.id.img_page4).setOnClickListener(imageClick);
		findViewById(R.id.img_page5).setOnClickListener(imageClick);
		findViewById(R.id.img_page6).setOnClickListener(imageClick);
		final View previousView = findViewById(R.id.btn_previous);
		previousView.setOnClickListener(imageClick);
		final View nextView = findViewById(R.id.btn_next);
		nextView.setOnClickListener(imageClick);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				// Re-enables the dot of the page being left and disables the new one, then hides
				// previous on page 0 and next on page 5 with INVISIBLE, so the layout keeps their
				// space.
				dotsLayout.getChildAt(currentPage).setEnabled(true);
				dotsLayout.getChildAt(position).setEnabled(false);
				currentPage = position;
				previousView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				nextView.setVisibility(TIP_ICONS.length - 1 == position ? View.INVISIBLE : View.VISIBLE);
			}
			
			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(final int arg0) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "TipsTricks", null);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the chosen app language each time the configuration changes while this
		// activity stays alive.
		QrdLib.applyLanguage(this, false);
	}

	/**
	 * Serves the tip pages to the ViewPagerQr and keeps built pages in pageViews, so a position
	 * that is still cached is not inflated a second time.
	 */
	private class TipsPagerAdapter extends PagerAdapter {
		
		private View[] pageViews;
		
		public TipsPagerAdapter() {
			super();
			pageViews = new View[getCount()];
		}

		@Override
		public int getCount() {
			return TIP_TITLES.length;
		}
		
		@NonNull
		@Override
		public Object instantiateItem(final @NonNull ViewGroup container, final int position) {
			View view;
			if (pageViews[position] != null) {
				view = pageViews[position];
			}
			else {
				// Each page is built once per cache slot; its title, first description and icon
				// come straight from the arrays by position.
				view = TipsTricks.this.inflater.inflate(R.layout.tips_tricks_page, container, false);
				if (rtl) {
					view.setRotationY(180);
				}
				
				TextView textView = (TextView) view.findViewById(R.id.txt_title);
				textView.setText(TIP_TITLES[position]);
				
				textView = (TextView) view.findViewById(R.id.txt_content);
				textView.setText(TIP_DESCS[position]);
				
				textView = (TextView) view.findViewById(R.id.txt_content2);
				if (TIP_LINK_TEXTS[position] == 0) {
					textView.setText(TIP_DESCS2[position]);
				}
				else {
					// On a link page the second description is a format string that takes the link
					// text and is parsed as HTML. On page 1, for example, the my_qr_codes text
					// goes into it and a tap opens Historial.
					textView.setText(Html.fromHtml(getString(TIP_DESCS2[position],
							getString(TIP_LINK_TEXTS[position]))));
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							startActivity(tipIntents[position]);
						}
					});
				}
				
				((ImageView) view.findViewById(R.id.img_icon)).setImageResource(TIP_ICONS[position]);
				
				pageViews[position] = view;
			}
			
            ((ViewPagerQr) container).addView(view, 0);
            return view;
		}
		
        @Override
		public void destroyItem(View container, int position, Object object) {
            ((ViewPagerQr) container).removeView((View) object);
            // Clearing the slot after removing the view means the next instantiateItem for this
            // position inflates and fills a fresh page.
            pageViews[position] = null;
        }

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Return true if the two views are equal
			return view == (View) object;
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved and restoreState ignores what it receives, so pages are
			// always rebuilt from the static arrays.
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}
	}
}
