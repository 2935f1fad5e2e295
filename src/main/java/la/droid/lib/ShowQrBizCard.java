package la.droid.lib;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.BizCardLoadTask;
import la.droid.lib.comun.WearHelper;
import la.droid.lib.wid.UpdateBizCardWidgetService;

/**
 * Shows the stored business cards in a pager, or the single ICE card when opened with the ICE
 * extra.
 */
public class ShowQrBizCard extends QrdLib {
	
	/**
	 * Remembers the last viewed page so the next visit opens on it.
	 */
	static final String lastPageKey = (new StringBuilder(String.valueOf(QrdLib.getPrefix()))).append(".last_page_bizc").toString();

	public static final String pageExtraKey = (new StringBuilder(String.valueOf(QrdLib.getPrefix()))).append(".page").toString();
	public static final String iceExtraKey = (new StringBuilder(String.valueOf(QrdLib.getPrefix()))).append(".ICE").toString();

	boolean iceMode = false;
	int highlightColor = Color.BLACK;

	private TextView addFieldButton;
	int pageIndex = 0;
	TextView shareView;
	TextView exportButton;
	private TextView editButton;

	ViewPager pager;

	String[] cardLabels;
	String[] cardValues;

	public static LinearLayout.LayoutParams normalParams;
    public static LinearLayout.LayoutParams selectedParams;
    public static LinearLayout.LayoutParams iconParams;

    LinearLayout contactLayout;
    private View.OnClickListener slotClickListener = new SlotClickListener(this);
    
	protected LayoutInflater inflater;
    WearHelper wearHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.show_qr_bizcard);
        wearHelper = new WearHelper(this, WearHelper.ACTION.BUSINESS);
        QrdLib.setupActionBar(this);
        AppUtil.trackScreen("ShowQrBusinessCard");
        if (getIntent() != null && getIntent().getExtras() != null) {
        	Bundle arguments = getIntent().getExtras();
        	iceMode = arguments.getBoolean(iceExtraKey, false);
        	// ICE mode draws the card in a fixed highlight colour instead of black.
        	highlightColor = iceMode ? -7274227 : Color.BLACK;
        }
		TextView titleTextView = (TextView) findViewById(ViewIds.title);
		titleTextView.setText(iceMode ? StringIds.ice_card : StringIds.business_card);
        setTitle(iceMode ? StringIds.ice_card : StringIds.business_card);

		// ICE mode has a single card, otherwise up to five business cards are stored
		int set = 0;
		if (iceMode) {
			if (prefs.getString(DeContacto.iceCardKey, "").length() > 0) {
				set = 1;
			}
		} else {
			// Card slots use bizCardKey for index 0 and bizCardKey plus the index for 1 to 4.
			for (int i=0; i < 5; i++) {
				String key = i == 0 ? DeContacto.bizCardKey : DeContacto.bizCardKey + i;
				String value = prefs.getString(key, "");
				if (value.length() > 0)
					set++;
			}
		}
		// With no stored card the screen cannot show anything, so it opens the editor for a new
		// first card and closes itself.
		if (set == 0) {
			AppUtil.log("ShowQrBizCard", "Create new contact");
			Intent intent = QrdLibApplication.getAppPackage().contains("priva") ? QrdLib.createIntent(ShowQrBizCard.this, DeContacto.class) : QrdLib.createIntent(ShowQrBizCard.this, Contactos.class);
			intent.putExtra(DeContacto.editIndexExtraKey, 0);
			intent.putExtra(DeContacto.newCardExtraKey, true);
			intent.putExtra(DeContacto.fromBizCardExtraKey, true);
			intent.putExtra(iceExtraKey, iceMode);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		String[] fields = new String[set];
		cardLabels = new String[set];
		cardValues = new String[set];
		// Only the first set slots are read, so an empty slot before a filled one shifts which
		// cards appear.
		for (int i=0; i < set; i++) {
			fields[i] = prefs.getString(DeContacto.getCardKey(iceMode, i), "");
		}
        shareView = (TextView) findViewById(ViewIds.share);
        shareView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(DrawableIds.ic_share), null, null);
        shareView.setOnClickListener(new ShareClickListener(this, fields));

        addFieldButton = (TextView) findViewById(ViewIds.add_card);
        // The add button is hidden once all five slots are counted and always in ICE mode.
        if (iceMode || fields.length >= 5) {
        	addFieldButton.setVisibility(View.GONE);
        } else {
        	addFieldButton.setVisibility(View.VISIBLE);
            addFieldButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(DrawableIds.ic_add), null, null);
            addFieldButton.setOnClickListener(new AddFieldClickListener(this, fields));
        }
        editButton = (TextView) findViewById(ViewIds.edit);
        editButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(DrawableIds.ic_edit), null, null);
        editButton.setOnClickListener(new EditClickListener(this));
        exportButton = (TextView) findViewById(ViewIds.export);
        if (iceMode) {
        	exportButton.setVisibility(View.GONE);
        } else {
            exportButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(DrawableIds.ic_export), null, null);
            exportButton.setOnClickListener(new ClearClickListener(this, fields));
		}

        // Indicator slots are 40 dp square; getIndicatorParams insets the number inside that size.
        int pxDimension = AppUtil.dpToPx(40, this);
		inflater = LayoutInflater.from(this);
		iconParams = new LinearLayout.LayoutParams(pxDimension, pxDimension);
    	iconParams.gravity = Gravity.CENTER;
    	iconParams.setMargins(0, 0, 0, 0);

    	contactLayout = (LinearLayout) findViewById(ViewIds.page_indicators);
    	if (iceMode) {
        	contactLayout.setVisibility(View.GONE);
    	} else {
	        for (int index = 0; index < fields.length; index++) {
	        	LinearLayout item = buildPageIndicator(index+1, index == 0, null, inflater, iconParams, slotClickListener, contactLayout, null);
	        	contactLayout.addView(item);
	        }
    	}

		pager = (ViewPager) findViewById(ViewIds.pager);
		pager.setPageMargin(AppUtil.dpToPx(12, this));
		CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(this, fields);
		pager.setAdapter(cardPagerAdapter);
		pager.setOnPageChangeListener(new PageChangeListener(this, fields));

		int page = 0;
		// A page extra of -1 or none means no request; the saved page is used only when it is
		// below the card count, otherwise page 0.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getInt(pageExtraKey, -1) != -1) {
			Bundle extras = getIntent().getExtras();
			page = extras.getInt(pageExtraKey, 0);
		} else 	if (prefs.getInt(lastPageKey, 0) < fields.length) {
			page = prefs.getInt(lastPageKey, 0);
		}
		pager.setCurrentItem(page, true);
		// Sends the current card to the wearable helper in the background.
		BizCardLoadTask bizCardTask = new BizCardLoadTask(wearHelper, fields[page], highlightColor);
		AppUtil.executeTask(bizCardTask, new Void[0]);
    }

	/**
	 * Asks the widget service to refresh, first through the module intent and then through the
	 * plain action; a failure in either is ignored so the other still runs.
	 */
	public static void updateBizCardWidgets(Context context) {
		AppUtil.log("ShowQrBizCard", "updateBizCardsWidget");
		Bundle customExtras = new Bundle();
		customExtras.putInt(UpdateBizCardWidgetService.pageExtraKey, 0);

		try {
			Intent serviceIntent = QrdLib.createModuleIntent(context, UpdateBizCardWidgetService.class, "wid");
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[0]);
			serviceIntent.putExtra("customExtras", customExtras);
	        context.startService(serviceIntent);
		} catch (Exception e) {
		}
        
		try {
	        Intent serviceIntent = new Intent();
	        serviceIntent.setAction("la.droid.qr.widgets.bizupdate");
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[0]);
			serviceIntent.putExtra("customExtras", customExtras);
	        context.startService(serviceIntent);
		} catch (Exception e) {
		}
	}
	
    final void showConfirmDialog() {
    	try {
	        AlertDialog.Builder alertBuilder = AppUtil.createDialogBuilder(ShowQrBizCard.this);
	        alertBuilder.setTitle(iceMode ? StringIds.ice_card : StringIds.business_card);
	        String text = getString(iceMode ? StringIds.ice_confirm : StringIds.bizcard_confirm);
			// A blank translated message falls back to the generic confirm text with a question
			// mark.
			if (text.trim().length() == 0)
				text = new StringBuilder(String.valueOf(getString(StringIds.confirm))).append("?").toString();
	        alertBuilder.setMessage(text);
	        alertBuilder.setPositiveButton(StringIds.ok, new ConfirmDialogListener(this));
	        alertBuilder.setNegativeButton(getString(StringIds.cancel), new CancelDialogListener(this));
	        alertBuilder.show();
    	} catch (Exception e) {}
    }

	/**
	 * Reuses view and its tag holder when given; otherwise inflates a new indicator. Only the
	 * selected indicator shows its number.
	 */
	public static LinearLayout buildPageIndicator(final int itemNo, final boolean selected, LinearLayout view, LayoutInflater inflater,
			LinearLayout.LayoutParams iconParams, View.OnClickListener clickListener, ViewGroup container, Context context) {
    	PageItemHolder holder;
    	if (view != null) {
    		holder = (PageItemHolder) view.getTag();
    	} else {
    		view = (LinearLayout) inflater.inflate(LayoutIds.page_indicator, container, false);
    		view.setLayoutParams(iconParams);
    		view.setOnClickListener(clickListener);
    		holder = new PageItemHolder((TextView) view.findViewById(ViewIds.page_number));
    		view.setTag(holder);
    	}
    	holder.position = itemNo;
		holder.numberView.setText(selected ? String.valueOf(itemNo) : "");
		holder.numberView.setLayoutParams(getIndicatorParams(selected, context));
		return view;
	}

	/**
	 * Params are built once per state and cached in static fields shared by every instance. For
	 * example, selected: 40 - 2*9 = 22 dp box with 9 dp margins; normal: 40 - 2*14 = 12 dp box
	 * with 14 dp margins.
	 */
	public static LinearLayout.LayoutParams getIndicatorParams(final boolean selected, Context context) {
		LinearLayout.LayoutParams params;
		if (selected && selectedParams != null) {
			params = selectedParams;
		} else if (!selected && normalParams != null) {
			params = normalParams;
		} else {
			int elPx = 40;
			int insetDp = selected ? 9 : 14;
			elPx -= insetDp * 2;
			int pixels = AppUtil.dpToPx(elPx, context);
    		params = new LinearLayout.LayoutParams(pixels, pixels);
    		params.gravity = Gravity.CENTER;
    		insetDp = AppUtil.dpToPx(selected ? 9 : 14, context);
    		params.setMargins(insetDp, insetDp, insetDp, insetDp);
    		if (selected) {
    			selectedParams = params;
    		} else {
    			normalParams = params;
    		}
		}
		return params;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.onActivityStart((Context) this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	    AppUtil.onActivityStop((Context) this);
	    // The wearable connection is dropped on every stop.
	    wearHelper.disconnect();
	}

	@Override
	public void onBackPressed() {
		// When started from the scanner, back returns to the scanner without animation instead of
		// just closing.
		if (startMode == 1) {
			Intent intent = QrdLib.getScanIntent(this);
			intent.putExtra(ZXingScan.returnExtraKey, true);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else
			finish();
	}
}
