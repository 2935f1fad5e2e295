/*
 * Shows a four-tab bar whose selected tab comes from the view's tag, highlights that tab, and
 * turns taps on the tabs into activity switches. The constructor runs init, which parses the tag,
 * picks one of three layouts, looks up the four tab views and wires their click listeners. init
 * then colours the selected tab and calls setDrawable once per tab; setDrawable sizes every icon
 * to one square side cached in a static field shared by all instances. onClick records the chosen
 * tab in the static LAST_MAIN, starts the matching activity with CLEAR_TOP and an extra flag, then
 * finishes the hosting activity without a transition.
 */
package la.droid.qr.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import la.droid.qr.DeCamara;
import la.droid.qr.Historial;
import la.droid.qr.MenuCreate;
import la.droid.qr.MenuMore;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

/**
 * <b>MainTabs</b> es un selector del Activity principal
 * <p/>
 * Contiene {@link LinearLayout}
 */
public class MainTabs extends LinearLayout implements View.OnClickListener {

    /**
     * Tab ids; the view's tag must hold one of these numbers, or its negation to turn on external
     * mode.
     */
    public static final int SELECTED_SCAN = 1;
    public static final int SELECTED_HISTORY = 2;
    public static final int SELECTED_SHARE = 3;
    public static final int SELECTED_MORE = 4;

    /**
     * Positive tab id once init has parsed the tag; stays 0 when the tag is missing or not a
     * number.
     */
    private int selected;
    private boolean isExternal = false;

    /**
     * Static and shared by every instance in the process; onClick writes the same numbers as the
     * SELECTED_* constants.
     */
    public static int LAST_MAIN = SELECTED_SCAN;
    private Context context;

    public TextView tabScan, tabHistory, tabShare, tabMore;

    /**
     * Icon side in pixels; 0 means not yet computed, and the first setDrawable call fixes it for
     * all later tab bars.
     */
    private static int width = 0;

    public MainTabs(Context context, AttributeSet as) {
        super(context, as);
        this.context = context;
        init(context);
    }

    public void init(Context context) {

        // A null tag throws NullPointerException and a non-numeric tag throws
        // NumberFormatException; both end init before anything is inflated, leaving no children
        // and the tab fields null.
        try {
            selected = Integer.valueOf(getTag().toString());
        } catch (Exception e) {
            return;
        }
        // A negative tag such as "-2" selects tab 2 (history) in external mode, where all four
        // tabs stay clickable.
        if (selected < 0) {
            isExternal = true;
            selected = Math.abs(selected);
        }

        // Light style is off unless the "pref_scan_light" preference is set.
        boolean isLightStyle = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("pref_scan_light", false);

        int layout;
        // The translucent layouts are used only for the internal scan tab; every other case gets
        // the plain layout.
        if (selected == SELECTED_SCAN && !isExternal) {
            if (isLightStyle) {
                layout = R.layout.main_tabs_trans_light;
            } else {
                layout = R.layout.main_tabs_trans;
            }
        } else {
            layout = R.layout.main_tabs;
        }
        LayoutInflater.from(context).inflate(layout, this);

        tabScan = (TextView) findViewById(R.id.tab_scan);
        tabHistory = (TextView) findViewById(R.id.tab_history);
        tabShare = (TextView) findViewById(R.id.tab_share);
        tabMore = (TextView) findViewById(R.id.tab_more);

        // The tab already shown gets no listener, so tapping it does nothing; in external mode
        // every tab gets one, so tapping relaunches the selected tab's activity too.
        if (isExternal || selected != SELECTED_SCAN) {
            tabScan.setOnClickListener(this);
        }
        if (isExternal || selected != SELECTED_HISTORY) {
            tabHistory.setOnClickListener(this);
        }
        if (isExternal || selected != SELECTED_SHARE) {
            tabShare.setOnClickListener(this);
        }
        if (isExternal || selected != SELECTED_MORE) {
            tabMore.setOnClickListener(this);
        }


        // selectedTV gets the highlight text colour; selectedTVInd is the indicator view for that
        // tab, whose margins are zeroed below.
        TextView selectedTV = null, selectedTVInd = null;
        switch (selected) {
            case SELECTED_SCAN:
                // For scan, the light internal style gets neither colour nor indicator, the dark
                // internal style gets only the colour, and external mode gets both.
                if (!isLightStyle || isExternal) {
                    selectedTV = tabScan;
                }
                if (isExternal) {
                    selectedTVInd = (TextView) findViewById(R.id.tab_scan_ind);
                }
                break;
            case SELECTED_HISTORY:
                selectedTV = tabHistory;
                selectedTVInd = (TextView) findViewById(R.id.tab_history_ind);
                break;
            case SELECTED_SHARE:
                selectedTV = tabShare;
                selectedTVInd = (TextView) findViewById(R.id.tab_share_ind);
                break;
            case SELECTED_MORE:
                selectedTV = tabMore;
                selectedTVInd = (TextView) findViewById(R.id.tab_more_ind);
                break;
        }
        if (selectedTV != null) {
            selectedTV.setTextColor(Color.parseColor("#18EB16"));
        }
        // The indicator's layout params are cast to LinearLayout.LayoutParams before their margins
        // are cleared.
        if (selectedTVInd != null) {
            ((LinearLayout.LayoutParams) selectedTVInd.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        // Scan shows its green icon only when selected and light style is off; the other tabs pick
        // green or white from the selection alone.
        if (!isLightStyle && SELECTED_SCAN == selected) {
            setDrawable(tabScan, R.drawable.ic_tab2_scan_g);
        } else {
            setDrawable(tabScan, R.drawable.ic_tab2_scan_w);
        }

        if (SELECTED_HISTORY == selected) {
            setDrawable(tabHistory, R.drawable.ic_tab2_history_g);
        } else {
            setDrawable(tabHistory, R.drawable.ic_tab2_history_w);
        }

        if (SELECTED_SHARE == selected) {
            setDrawable(tabShare, R.drawable.ic_tab2_share_g);
        } else {
            setDrawable(tabShare, R.drawable.ic_tab2_share_w);
        }

        if (SELECTED_MORE == selected) {
            setDrawable(tabMore, R.drawable.ic_tab2_more_g);
        } else {
            setDrawable(tabMore, R.drawable.ic_tab2_more_w);
        }

    }

    /**
     * Sets the resource as the tab's top icon, scaled into a width-by-width square.
     */
    private void setDrawable(TextView tab, int resource) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), resource);
        if (width == 0) {
            try {
                // Width is two thirds of the bitmap width; for example a 144 px bitmap gives 96. A
                // null bitmap makes getWidth throw, falling back to a quarter of the shorter
                // screen side, for example 1080x1920 gives 270. If the context is not an Activity,
                // the cast fails and the fallback is 96 dp.
                width = (int) (b.getWidth() / 1.5f);
            } catch (Exception e) {
                try {
                    Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                    width = Math.min(display.getHeight(), display.getWidth()) / 4;
                } catch (Exception e2) {
                    width = Util.dps2pixels(96, context);
                }
            }
        }
        BitmapDrawable bmpd = new BitmapDrawable(getResources(), b);
        // setCompoundDrawables uses the drawable's bounds, so they must be set first or the icon
        // would not show at this size.
        bmpd.setBounds(0, 0, width, width);
        tab.setCompoundDrawables(null, bmpd, null, null);
    }



    @Override
    public void onClick(View v) {
        Class<? extends Activity> clazz;
        // Each known tab id maps to an activity and to its LAST_MAIN number; any other view id
        // returns without doing anything.
        switch (v.getId()) {
            case R.id.tab_scan:
                LAST_MAIN = 1;
                clazz = DeCamara.class;
                break;
            case R.id.tab_history:
                LAST_MAIN = 2;
                clazz = Historial.class;
                break;
            case R.id.tab_share:
                LAST_MAIN = 3;
                clazz = MenuCreate.class;
                break;
            case R.id.tab_more:
                LAST_MAIN = 4;
                clazz = MenuMore.class;
                break;
            default:
                return;
        }



        Intent selected = new Intent(getContext(), clazz);
        Bundle b = new Bundle();
        // Marks the launch as coming from inside the app with the boolean extra
        // "la.droid.qr.uso_interno".
        b.putBoolean("la.droid.qr.uso_interno", true);
        selected.putExtras(b);
        // CLEAR_TOP brings back an existing instance of the target activity in the task, removing
        // the activities above it instead of stacking a new copy.
        selected.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(selected);
        // Finishing the current screen with a zero transition makes the tab switch look instant;
        // if the context is not an Activity, the cast fails silently and the current screen stays
        // open.
        try {
            Activity a = (Activity) getContext();
            a.finish();
            a.overridePendingTransition(0, 0);
        } catch (Exception e) {}
    }

}
