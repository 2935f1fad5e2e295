/*
 * Runs a six-page introduction in a ViewPager, with a row of six tappable dot indicators and a
 * skip button. The adapter creates a PageFragment for each index, and each fragment takes its
 * title, description and image from parallel static arrays by that index. Page changes drive the
 * dots and the skip label through onPageSelected, which uses currentPage to switch off only the
 * previous dot. A right-to-left layout is handled by mirroring the pager and mirroring each page
 * back, and any failure during setup closes the activity.
 */
package la.droid.qr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import la.droid.qr.comun.Util;
import la.droid.qr.view.ViewPagerQr;

public class OnBoarding extends FragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private OnBoardingPagerAdapter pagerAdapter;
    private ViewPagerQr viewPager;
    /**
     * Index of the page whose dot is currently lit; onPageSelected reads it to switch that dot
     * off.
     */
    private int currentPage;
    private TextView skipView;
    /**
     * Sized from titles, so titles, descriptions, icons and indicatorIds must all have the same
     * length (six).
     */
    private final View[] indicators = new View[titles.length];

    private static final int[] titles = {
            R.string.welcome_qrd,
            R.string.manage_codes,
            R.string.choose_look,
            R.string.dynamic_editing,
            R.string.qr_messenger,
            R.string.tips_qr_codes
    };
    private static final int[] descriptions = {
            R.string.welcome_des,
            R.string.manage_codes_desc,
            R.string.choose_look_desc,
            R.string.dynamic_editing_desc,
            R.string.qr_messenger_desc,
            R.string.tips_qr_codes_desc
    };
    private static final int[] icons = {
            R.drawable.ic_board_welcome,
            R.drawable.ic_board_manage,
            R.drawable.ic_board_look,
            R.drawable.ic_board_edit,
            R.drawable.ic_board_messenger,
            R.drawable.ic_board_tips
    };
    private static final int[] indicatorIds = {
            R.id.indicator_0, R.id.indicator_1, R.id.indicator_2,
            R.id.indicator_3, R.id.indicator_4, R.id.indicator_5
    };

    /**
     * Static so that the static PageFragment, which has no outer instance, can read it when
     * inflating a page.
     */
    private static boolean isRtl = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QrdLib.applyLanguage(this, false);
        Util.notifyActivity(this);

        try {
            setContentView(R.layout.on_boarding_pager);

            // The layout must contain a view for every id in indicatorIds, or the
            // setOnClickListener call throws and the catch below closes the activity.
            for(int i=0; i < indicators.length; i++) {
                indicators[i] = this.findViewById(indicatorIds[i]);
                indicators[i].setOnClickListener(this);
            }

            this.skipView = (TextView) findViewById(R.id.skip);
            this.skipView.setOnClickListener(this);

            String isRtlStr = getString(R.string.is_rtl);
            // Only the exact string "1" in the is_rtl resource enables right-to-left mode.
            isRtl = "1".equals(isRtlStr);

            // Create an adapter that when requested, will return a fragment representing an object in
            // the collection.
            //
            // ViewPager and its adapters use support library fragments, so we must use
            // getSupportFragmentManager.
            this.pagerAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager, attaching the adapter.
            this.viewPager = (ViewPagerQr) findViewById(R.id.pager);
            if(isRtl) {
                // Mirroring the pager around the Y axis flips the swipe direction; each page is
                // mirrored again in PageFragment, so its text reads normally.
                this.viewPager.setRotationY(180);
            }
            this.viewPager.setAdapter(pagerAdapter);
            this.viewPager.addOnPageChangeListener(this);
            this.currentPage = 0;
        }catch(Throwable ignored){
            // Catches any Throwable during setup and closes the screen instead of showing a
            // half-built pager.
            this.finish();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * Only two dots change on each selection: the new one turns on and the previous one turns off.
     * For example, going from page 0 to page 2 lights dot 2 and darkens dot 0, leaving the others
     * as they were.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            for (int i = 0; i < indicators.length; i++) {
                if (i == position) {
                    indicators[i].setBackgroundResource(R.drawable.ic_xml_circle_indicator_on);
                } else if (i == this.currentPage) {
                    this.indicators[i].setBackgroundResource(R.drawable.ic_xml_circle_indicator_off);
                }
            }

            // On the last page (index 5) the skip button reads close_board instead of skip_board.
            if (position == (this.indicators.length - 1)) {
                skipView.setText(R.string.close_board);
            } else {
                skipView.setText(R.string.skip_board);
            }

            this.currentPage = position;
        }catch (Throwable ignored){}
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.skip) {
            finish();
            return;
        }

        // Tapping dot i scrolls smoothly to page i, and that selection then updates the dots
        // through onPageSelected.
        for(int i = 0; i < indicators.length; i++) {
            if(id == indicatorIds[i]){
                this.viewPager.setCurrentItem(i, true);
                break;
            }
        }
    }

    /**
     * Static nested fragment, as the framework requires to recreate a fragment without an outer
     * activity instance; its page index comes only from its arguments.
     */
    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                View root = inflater.inflate(R.layout.on_boarding_item, container, false);

                if (isRtl) {
                    root.setRotationY(180);
                }

                // PAGE_NUMBER is set by OnBoardingPagerAdapter.getItem and indexes the three
                // parallel arrays.
                int pageNum = this.getArguments().getInt("PAGE_NUMBER");
                ((TextView) root.findViewById(R.id.txt_board_title)).setText(titles[pageNum]);
                ((TextView) root.findViewById(R.id.txt_board_description)).setText(descriptions[pageNum]);

                ((ImageView) root.findViewById(R.id.img_board_head)).setImageResource(icons[pageNum]);
                return root;
            }catch(Exception ignored){
                // If any step fails, an empty View keeps the pager working instead of crashing it.
                return new View(getContext());
            }
        }
    }

    public class OnBoardingPagerAdapter extends FragmentStatePagerAdapter {

        public OnBoardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is built for each request, carrying the page index in its arguments
            // so that a recreated fragment still knows its page.
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("PAGE_NUMBER", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Inner class so it can resolve the title string through the enclosing activity.
            return OnBoarding.this.getString(titles[position]);
        }
    }

}
