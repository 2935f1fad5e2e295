/*
 * Shows the user's stored cards as QR codes in a swipeable pager, one page per card, with numbered
 * page indicators and share, add, edit and clear actions. In ICE mode it shows a single card
 * without indicators, add or export buttons. onCreate counts the filled card slots in preferences;
 * when there are none, it hands over to the card editor and finishes. Otherwise it builds the
 * fields array shared by the pager adapter and listeners, opens the requested or last viewed page,
 * and passes that card to the WearHelper task. The static nested listeners hold the activity and
 * read its pager, prefs and iceMode.
 */
package la.droid.qr;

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

import android.support.v4.view.PagerAdapter;
import android.widget.ImageView;

import la.droid.qr.comun.Util;
import la.droid.qr.comun.WearHelper;
import la.droid.qr.wid.BizCardWidgetUpdater;

public class ShowQrBizCard extends QrdLib {
	
	/**
	 * Last page viewed. It is written on each page change, reset to 0 after a clear, and used in
	 * onCreate only when it is below the card count.
	 */
	static final String lastPageKey = (new StringBuilder(String.valueOf(QrdLib.getPackagePrefix()))).append(".last_page_bizc").toString();

	/**
	 * Intent extra picking the opening page; when absent or -1, lastPageKey is used instead. It is
	 * removed before the screen recreates after a clear.
	 */
	public static final String pageExtraKey = (new StringBuilder(String.valueOf(QrdLib.getPackagePrefix()))).append(".page").toString();
	/**
	 * Boolean intent extra for ICE mode, passed on unchanged in every editor intent.
	 */
	public static final String iceExtraKey = (new StringBuilder(String.valueOf(QrdLib.getPackagePrefix()))).append(".ICE").toString();

	boolean iceMode = false;
	/**
	 * Foreground color for every QR code drawn here and sent to the wear helper; onCreate sets it
	 * only when the intent carries extras.
	 */
	int highlightColor = Color.BLACK;

	private TextView addFieldButton;
	int pageIndex = 0;
	TextView shareView;
	TextView exportButton;
	private TextView editButton;

	ViewPager pager;

	String[] cardLabels;
	String[] cardValues;

	/**
	 * Static, so shared by every instance: getIndicatorParams creates the indicator params once
	 * and reuses them, while iconParams is rebuilt in each onCreate.
	 */
	public static LinearLayout.LayoutParams normalParams;
    public static LinearLayout.LayoutParams selectedParams;
    public static LinearLayout.LayoutParams iconParams;

    LinearLayout contactLayout;
    /**
     * One listener serves all indicators; each indicator's page comes from the PageItemHolder in
     * its tag.
     */
    View.OnClickListener slotClickListener = new SlotClickListener(this);
    
	protected LayoutInflater inflater;
    WearHelper wearHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_qr_bizcard);
        wearHelper = new WearHelper(this, WearHelper.ACTION.BUSINESS);
        QrdLib.onActivityReady(this);
        Util.trackScreen("ShowQrBusinessCard");
        if (getIntent() != null && getIntent().getExtras() != null) {
        	Bundle arguments = getIntent().getExtras();
        	iceMode = arguments.getBoolean(iceExtraKey, false);
        	// ICE mode draws its code in a fixed color value instead of black.
        	highlightColor = iceMode ? -7274227 : Color.BLACK;
        }
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(iceMode ? R.string.ice_card : R.string.business_card);
        setTitle(iceMode ? R.string.ice_card : R.string.business_card);

		// ICE mode has a single card, otherwise up to five business cards are stored
		int set = 0;
		if (iceMode) {
			if (prefs.getString(DeContacto.iceExtraKey, "").length() > 0) {
				set = 1;
			}
		} else {
			// Counts non-empty slots among the five; slot 0 uses the bare prefix as key, slot 3
			// the prefix followed by 3.
			for (int i=0; i < 5; i++) {
				String key = i == 0 ? DeContacto.ownProfileExtraPrefix : DeContacto.ownProfileExtraPrefix + i;
				String value = prefs.getString(key, "");
				if (value.length() > 0)
					set++;
			}
		}
		// No card is stored, so the editor opens on slot 0 and this screen finishes, keeping Back
		// from returning to an empty viewer.
		if (set == 0) {
			Util.log("ShowQrBizCard", "Create new contact");
			Intent intent = Util.isPrivateVariant() ? QrdLib.createIntentForClass(ShowQrBizCard.this, DeContacto.class) : QrdLib.createIntentForClass(ShowQrBizCard.this, Contactos.class);
			intent.putExtra(DeContacto.ownProfileNumberExtra, 0);
			intent.putExtra(DeContacto.ownProfileEditExtra, true);
			intent.putExtra(DeContacto.ownProfileModeExtra, true);
			intent.putExtra(iceExtraKey, iceMode);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		String[] fields = new String[set];
		cardLabels = new String[set];
		cardValues = new String[set];
		// Reads slots 0 to set-1, so the count stands for the leading slots. The clear step keeps
		// cards packed from slot 0, e.g. cards in slots 0 and 1 give set 2.
		for (int i=0; i < set; i++) {
			fields[i] = prefs.getString(DeContacto.profileKey(iceMode, i), "");
		}
        shareView = (TextView) findViewById(R.id.share);
        shareView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_share), null, null);
        shareView.setOnClickListener(new ShareClickListener(this, fields));

        addFieldButton = (TextView) findViewById(R.id.add_card);
        // Hidden in ICE mode or when all five slots are used; otherwise the listener targets slot
        // fields.length, the first one after the packed cards.
        if (iceMode || fields.length >= 5) {
        	addFieldButton.setVisibility(View.GONE);
        } else {
        	addFieldButton.setVisibility(View.VISIBLE);
            addFieldButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_add), null, null);
            addFieldButton.setOnClickListener(new AddFieldClickListener(this, fields));
        }
        editButton = (TextView) findViewById(R.id.edit);
        editButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_edit), null, null);
        editButton.setOnClickListener(new EditClickListener(this));
        exportButton = (TextView) findViewById(R.id.export);
        // In ICE mode the single card cannot be cleared from here; otherwise this button opens the
        // clear confirmation.
        if (iceMode) {
        	exportButton.setVisibility(View.GONE);
        } else {
            exportButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_export), null, null);
            exportButton.setOnClickListener(new ClearClickListener(this, fields));
		}

        // Each page indicator sits in a 40 dp square; getIndicatorParams sizes its number view to
        // fill it.
        int pxDimension = Util.dpToPx(40, this);
		inflater = LayoutInflater.from(this);
		iconParams = new LinearLayout.LayoutParams(pxDimension, pxDimension);
    	iconParams.gravity = Gravity.CENTER;
    	iconParams.setMargins(0, 0, 0, 0);

    	contactLayout = (LinearLayout) findViewById(R.id.page_indicators);
    	if (iceMode) {
        	contactLayout.setVisibility(View.GONE);
    	} else {
	        for (int index = 0; index < fields.length; index++) {
	        	// Indicators are numbered from 1 with the first one selected; onPageSelected later
	        	// redraws them in place.
	        	LinearLayout item = buildPageIndicator(index+1, index == 0, null, inflater, iconParams, slotClickListener, contactLayout, null);
	        	contactLayout.addView(item);
	        }
    	}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setPageMargin(Util.dpToPx(12, this));
		CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(this, fields);
		pager.setAdapter(cardPagerAdapter);
		pager.setOnPageChangeListener(new PageChangeListener(this, fields));

		// An intent page other than -1 wins; otherwise the saved page is used if it is below the
		// card count, e.g. saved page 3 with two cards opens page 0.
		int page = 0;
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getInt(pageExtraKey, -1) != -1) {
			Bundle extras = getIntent().getExtras();
			page = extras.getInt(pageExtraKey, 0);
		} else 	if (prefs.getInt(lastPageKey, 0) < fields.length) {
			page = prefs.getInt(lastPageKey, 0);
		}
		pager.setCurrentItem(page, true);
		// Sends the opening card to the wear helper; PageChangeListener sends the cards of later
		// page changes.
		Util.executeTask(wearHelper.new SendQrImageTask(fields[page], highlightColor), new Void[0]);
    }

	/**
	 * Redraws the business-card widgets on their first card.
	 */
	public static void updateBizCardWidgets(Context context) {
		Util.log("ShowQrBizCard", "updateBizCardsWidget");
		Intent update = new Intent();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[0]);
		update.putExtra(BizCardWidgetUpdater.pageExtra, 0);
		BizCardWidgetUpdater.updateWidgets(context, update);
	}
	
    /**
     * A blank localized confirm text is replaced by the generic confirm string plus "?". Any
     * exception while building or showing the dialog is dropped, so the screen carries on without
     * it.
     */
    final void showConfirmDialog() {
    	try {
	        AlertDialog.Builder alertBuilder = Util.createAlertBuilder(ShowQrBizCard.this);
	        alertBuilder.setTitle(iceMode ? R.string.ice_card : R.string.business_card);
	        String text = getString(iceMode ? R.string.ice_confirm : R.string.bizcard_confirm);
			if (text.trim().length() == 0)
				text = new StringBuilder(String.valueOf(getString(R.string.confirm))).append("?").toString();
	        alertBuilder.setMessage(text);
	        alertBuilder.setPositiveButton(R.string.ok, new ConfirmDialogListener(this));
	        alertBuilder.setNegativeButton(getString(R.string.cancel), new CancelDialogListener(this));
	        alertBuilder.show();
    	} catch (Exception e) {}
    }

	public static LinearLayout buildPageIndicator(final int itemNo, final boolean selected, LinearLayout view, LayoutInflater inflater,
			LinearLayout.LayoutParams iconParams, View.OnClickListener clickListener, ViewGroup container, Context context) {
    	// When a view is given, its holder comes from the tag and only its number and size change.
    	// Otherwise a new indicator is inflated unattached, so the caller must add it, and it gets
    	// iconParams and the click listener. The number shows only on the selected indicator.
    	PageItemHolder holder;
    	if (view != null) {
    		holder = (PageItemHolder) view.getTag();
    	} else {
    		view = (LinearLayout) inflater.inflate(R.layout.page_indicator, container, false);
    		view.setLayoutParams(iconParams);
    		view.setOnClickListener(clickListener);
    		holder = new PageItemHolder((TextView) view.findViewById(R.id.page_number));
    		view.setTag(holder);
    	}
    	holder.position = itemNo;
		holder.numberView.setText(selected ? String.valueOf(itemNo) : "");
		holder.numberView.setLayoutParams(getIndicatorParams(selected, context));
		return view;
	}

	public static LinearLayout.LayoutParams getIndicatorParams(final boolean selected, Context context) {
		LinearLayout.LayoutParams params;
		// The first call for each state builds and caches its params; only then is the context
		// read.
		if (selected && selectedParams != null) {
			params = selectedParams;
		} else if (!selected && normalParams != null) {
			params = normalParams;
		} else {
			// Both states fill the 40 dp box. Selected gives a 22 dp view with 9 dp margins (22 +
			// 2x9 = 40), unselected a 12 dp view with 14 dp margins (12 + 2x14 = 40).
			int elPx = 40;
			int insetDp = selected ? 9 : 14;
			elPx -= insetDp * 2;
			int pixels = Util.dpToPx(elPx, context);
    		params = new LinearLayout.LayoutParams(pixels, pixels);
    		params.gravity = Gravity.CENTER;
    		insetDp = Util.dpToPx(selected ? 9 : 14, context);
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
		Util.notifyContext(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	    Util.notifyContext(this);
	    wearHelper.disconnect();
	}

	@Override
	public void onBackPressed() {
		// When opened from the camera scan, Back goes to QrDroidActivity with PARAM_RETURN set and
		// no transition animation, instead of only finishing.
		if (getIntent().getBooleanExtra(ZXingScan.EXTRA_FROM_CAMERA, false)) {
			Intent intent = QrdLib.createIntentForClass(this, QrDroidActivity.class);
			intent.putExtra(ZXingScan.PARAM_RETURN, true);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else
			finish();
	}

	/** The number shown in a page indicator, and which page (from 1) it stands for. */
	static class PageItemHolder {
		final TextView numberView;
		/**
		 * 1-based, so SlotClickListener subtracts 1 to get the pager index.
		 */
		int position;

		PageItemHolder(TextView numberView) {
			this.numberView = numberView;
		}
	}

	/** A page indicator goes to its page. */
	static class SlotClickListener implements View.OnClickListener {
		private final ShowQrBizCard activity;

		SlotClickListener(ShowQrBizCard activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			activity.pager.setCurrentItem(((PageItemHolder) view.getTag()).position - 1, true);
		}
	}

	/** Shares the card on screen as text. */
	static class ShareClickListener implements View.OnClickListener {
		private final ShowQrBizCard activity;
		private final String[] fields;

		ShareClickListener(ShowQrBizCard activity, String[] fields) {
			this.activity = activity;
			this.fields = fields;
		}

		@Override
		public void onClick(View view) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, fields[activity.pager.getCurrentItem()]);
			activity.startActivity(Intent.createChooser(share, activity.getString(R.string.leer_compartir)));
		}
	}

	/** Opens the card editor on the next free slot. */
	static class AddFieldClickListener implements View.OnClickListener {
		private final ShowQrBizCard activity;
		private final String[] fields;

		AddFieldClickListener(ShowQrBizCard activity, String[] fields) {
			this.activity = activity;
			this.fields = fields;
		}

		@Override
		public void onClick(View view) {
			// fields.length is the next free slot, e.g. with two cards the new one goes to slot 2.
			activity.openEditor(fields.length, true);
		}
	}

	/** Opens the card editor on the card on screen. */
	static class EditClickListener implements View.OnClickListener {
		private final ShowQrBizCard activity;

		EditClickListener(ShowQrBizCard activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			activity.openEditor(activity.pager.getCurrentItem(), false);
		}
	}

	/** Asks before clearing the card on screen. */
	static class ClearClickListener implements View.OnClickListener {
		private final ShowQrBizCard activity;

		ClearClickListener(ShowQrBizCard activity, String[] fields) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			activity.showConfirmDialog();
		}
	}

	/** Clears the card on screen; the later cards move down one slot. */
	static class ConfirmDialogListener implements android.content.DialogInterface.OnClickListener {
		private final ShowQrBizCard activity;

		ConfirmDialogListener(ShowQrBizCard activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			android.content.SharedPreferences.Editor edit = activity.prefs.edit();
			int page = activity.pager.getCurrentItem();
			// Each slot from the current page on takes the next slot's value, and slot 4 becomes
			// empty. For example, clearing page 1 of three moves slot 2 into 1 and leaves slots 2
			// to 4 empty.
			for (int i = page; i < 5; i++) {
				String next = i < 4 ? activity.prefs.getString(DeContacto.profileKey(activity.iceMode, i + 1), "") : "";
				edit.putString(DeContacto.profileKey(activity.iceMode, i), next);
			}
			// A single commit writes the shifted slots together with the reset last page.
			edit.putInt(lastPageKey, 0).commit();
			updateBizCardWidgets(activity);
			// The page asked for may be gone; the screen opens again on the first card
			activity.getIntent().removeExtra(pageExtraKey);
			// recreate reruns onCreate, which recounts the cards and opens the editor if none are
			// left.
			activity.recreate();
		}
	}

	/**
	 * Cancel only dismisses the dialog; nothing is changed.
	 */
	static class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
		CancelDialogListener(ShowQrBizCard activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** One page a card: its code and its text. */
	static class CardPagerAdapter extends PagerAdapter {
		private final ShowQrBizCard activity;
		private final String[] fields;

		CardPagerAdapter(ShowQrBizCard activity, String[] fields) {
			this.activity = activity;
			this.fields = fields;
		}

		@Override
		public int getCount() {
			return fields.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LinearLayout page = new LinearLayout(activity);
			page.setOrientation(LinearLayout.VERTICAL);
			page.setGravity(Gravity.CENTER);
			ImageView code = new ImageView(activity);
			// Each page shows a 220 dp code of the card text in highlightColor on white, with the
			// text below it.
			int size = Util.dpToPx(220, activity);
			code.setImageBitmap(Util.getQrImage(fields[position], null, size, activity.highlightColor, Color.WHITE, 2, 1));
			page.addView(code, new LinearLayout.LayoutParams(size, size));
			TextView text = new TextView(activity);
			text.setText(fields[position]);
			text.setGravity(Gravity.CENTER);
			page.addView(text);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Marks the page's indicator, remembers the page and sends its card to the watch. */
	static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final ShowQrBizCard activity;
		private final String[] fields;

		PageChangeListener(ShowQrBizCard activity, String[] fields) {
			this.activity = activity;
			this.fields = fields;
		}

		@Override
		public void onPageSelected(int position) {
			activity.pageIndex = position;
			// Redraws each existing indicator in place so only the selected one shows its number;
			// the page is then saved for the next launch.
			for (int i = 0; i < activity.contactLayout.getChildCount(); i++) {
				buildPageIndicator(i + 1, i == position, (LinearLayout) activity.contactLayout.getChildAt(i),
						activity.inflater, iconParams, activity.slotClickListener, activity.contactLayout, activity);
			}
			activity.prefs.edit().putInt(lastPageKey, position).commit();
			Util.executeTask(activity.wearHelper.new SendQrImageTask(fields[position], activity.highlightColor), new Void[0]);
		}
	}

	/**
	 * Picks DeContacto or Contactos by variant, and the edit extra is the inverse of newCard. The
	 * intent has no CLEAR_TOP flag and this screen does not finish, so it stays below the editor.
	 */
	void openEditor(int index, boolean newCard) {
		Intent intent = Util.isPrivateVariant() ? QrdLib.createIntentForClass(this, DeContacto.class)
				: QrdLib.createIntentForClass(this, Contactos.class);
		intent.putExtra(DeContacto.ownProfileNumberExtra, index);
		intent.putExtra(DeContacto.ownProfileEditExtra, !newCard);
		intent.putExtra(DeContacto.ownProfileModeExtra, true);
		intent.putExtra(iceExtraKey, iceMode);
		startActivity(intent);
	}
}
