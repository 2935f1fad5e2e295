/*
 * Runs the configuration screen shown when a clock widget is placed, and picks which widget family
 * it serves through getWidgetClass, which subclasses override. onCreate marks the result as
 * canceled, reads the widget id from the launching intent and shows the text-color spinner only
 * for the ClockUpdater family. Pressing OK saves the chosen color under PREF_COLOR plus the widget
 * id, commits it, refreshes every widget of the chosen family, and returns RESULT_OK with the id.
 * The saved color is read back by ClockUpdater, and the widget providers remove the keys when
 * widgets are deleted.
 */
package la.droid.qr.wid.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import la.droid.qr.MostrarQr;
import la.droid.qr.R;

public class ClockSetup extends Activity implements View.OnClickListener {

	/**
	 * Each preference key is built by appending a widget id to a prefix, e.g. PREF_COLOR + 42, so
	 * settings are kept per widget instance.
	 */
	public static final String PREF_T4 = MostrarQr.PREFS_NAME + ".wid.clock.t4_";	
	public static final String PREF_AM = MostrarQr.PREFS_NAME + ".wid.clock.am_";
	public static final String PREF_COLOR = MostrarQr.PREFS_NAME + ".wid.clock.color_";
	public static final String PREF_DATE = MostrarQr.PREFS_NAME + ".wid.clock.date_";
	
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Indexed by spinner position, so this order must match the spinner labels white, black,
	 * green; position 2 maps to R.color.colorPrimary.
	 */
	private int[] colorIds = new int[] {
		android.R.color.white,
		android.R.color.black,
		R.color.colorPrimary };
	private int[] dateFormatIds = new int[] {
			R.string.date_format_1,
			R.string.date_format_2,
			R.string.date_format_3,
			R.string.date_format_4,
			R.string.date_format_5,
			R.string.date_format_6,
			R.string.date_format_7,
			R.string.date_format_8};
	
	private Spinner colorSpinner;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so that leaving the screen without pressing OK reports a
		// canceled result to the widget host.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.clock_config);

		// If the extra is absent, appWidgetId stays INVALID_APPWIDGET_ID.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		findViewById(R.id.btn_ok).setOnClickListener(this);

		colorSpinner = (Spinner) findViewById(R.id.spin_color);
		// Only the classic clock offers a text color; the glow variants hide both the spinner and
		// its label.
		if(ClockUpdater.class.equals(getWidgetClass())) {
            // Label order must stay aligned with colorIds, because onClick uses the selected
            // position as an index into that array.
            ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, new String[]{
                    getString(R.string.white), getString(R.string.black),
                    getString(R.string.green)});
            dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            colorSpinner.setAdapter(dataAdapter3);
        } else {
		    colorSpinner.setVisibility(View.GONE);
		    findViewById(R.id.lbl_color).setVisibility(View.GONE);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.btn_ok) {
			Context context = ClockSetup.this;
						
			SharedPreferences prefs = getSharedPreferences(MostrarQr.PREFS_NAME, MODE_PRIVATE);				
			SharedPreferences.Editor edt = prefs.edit();

            if(ClockUpdater.class.equals(getWidgetClass())) {
            	// Stores the resolved ARGB color rather than the resource id, so ClockUpdater can
            	// pass the stored value straight to setTextColor.
            	edt.putInt(PREF_COLOR + appWidgetId, getResources().getColor(colorIds[colorSpinner.getSelectedItemPosition()]));
            }			
            
            // commit writes synchronously, so the color is saved before the updater below reads it
            // back.
            edt.commit();

			// Null ids or a null intent makes each updater refresh all instances of its widget
			// family, including the one just configured.
			if(ClockUpdater.class.equals(getWidgetClass())) {
                ClockUpdater.updateClockWidgets(context, null, null);
            } else if(GlowClockUpdater.class.equals(getWidgetClass())) {
			    GlowClockUpdater.updateGlowClockWidgets(context, null);
            } else if(GlowClock2Updater.class.equals(getWidgetClass())) {
                GlowClock2Updater.updateGlowClock2Widgets(context, null);
            }
			
			// The host needs RESULT_OK together with the same widget id to keep the newly placed
			// widget.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

	/**
	 * Subclasses return their updater class; it controls both the color UI and which updater is
	 * called on OK.
	 */
	protected Class getWidgetClass() {
		return ClockUpdater.class;
	}
}
