/*
 * Builds a calendar event as VEVENT text from a form and hands it to MostrarQr to be shown as a QR
 * code. Start and end live in two Calendar fields. The date and time picker listeners edit those
 * fields, refresh their labels and call syncDates, which keeps start before end, or on the same or
 * an earlier day for all-day events. When the screen is opened with EXTRA_CALENDAR_EVENT, that
 * event text is parsed and copied into the form. On generate, the spinner's offset and the
 * daylight flag turn the local times into UTC in buildEventIcs, and the entered tags are saved
 * under this screen's session id before the display screen starts.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.CalendarParsedResult;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import la.droid.qr.comun.Util;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.tags.TagDatabase.Tag;
import la.droid.qr.zxing.EscapeUtil;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

public class CalendarActivity extends QrdLib implements View.OnClickListener, CompoundButton.OnCheckedChangeListener 
{
	/**
	 * Intent extra holding existing event text; when present, onCreate fills the form from it
	 * instead of leaving the defaults.
	 */
	public static final String EXTRA_CALENDAR_EVENT = QrdLib.getPackagePrefix() + ".calendario_editar";

	private final static String PREF_TIMEZONE = QrdLib.getPackagePrefix() + ".pref_huso";
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy - MM - dd");
	private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH : mm");

	/**
	 * Random per activity instance; the same id is passed to TagDatabase.assignTags and to
	 * MostrarQr, so the saved tags and the shown code share one key.
	 */
	private String sessionId = UUID.randomUUID().toString();

	private View generateButton;
	private CheckBox allDayCheckBox;
	
	private EditText titleEdit;
	private TextView startDateView;
	private TextView startTimeView;
	private TextView endDateView;
	private TextView endTimeView;
	
	private TextView timezoneLabel;
	private Spinner timezoneSpinner;
	private CheckBox daylightCheckBox;
	
	private EditText locationEdit;
	private EditText descriptionEdit;
	
	private EditTagCreate tagView;
	
	private boolean daylightSaving = false;
	private boolean allDay = false;

	private Calendar startCalendar;
	private Calendar endCalendar;

	private double utcOffset = 0;
	/**
	 * UTC offsets in hours, indexed by spinner position: onClick reads the entry at the selected
	 * position and initDefaults selects the first entry near the device offset. Several values
	 * repeat, so the first match wins the search.
	 */
	private double[] utcOffsetOptions = new double[]{0, -1, -3, -3, -3.5, -4, -4.5, -5, -5, -6, -7, -7, -8, -9, -10, -11, +12, +11, +10, +9.5, +9, +9, +8, +7, +6, +5.5, +5, +4, +3.5, +3, +2, +2, +1};
	
	private DatePickerDialog startDatePicker;
	private DatePickerDialog endDatePicker;
	private TimePickerDialog startTimePicker;
	private TimePickerDialog endTimePicker;
	
	private DatePickerDialog.OnDateSetListener startDateListener= new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			startCalendar.set(Calendar.YEAR, year);
			startCalendar.set(Calendar.MONTH, monthOfYear);
			startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			startDateView.setText(formatCalendar(startCalendar, false));
			
			// true marks start as the side the user changed, so syncDates moves the end if the two
			// are out of order.
			syncDates(true);
		}
	};  
	
	private DatePickerDialog.OnDateSetListener endDateListener= new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			endCalendar.set(Calendar.YEAR, year);
			endCalendar.set(Calendar.MONTH, monthOfYear);
			endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			endDateView.setText(formatCalendar(endCalendar, false));
			
			// false marks end as the edited side, so syncDates moves the start instead.
			syncDates(false);
		}
	};

	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			startCalendar.set(Calendar.MINUTE, minute);
			
			startTimeView.setText(formatCalendar(startCalendar, true));
			
			syncDates(true);
		}
	};
	
	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
		
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			endCalendar.set(Calendar.MINUTE, minute);
			
			endTimeView.setText(formatCalendar(endCalendar, true));
			
			syncDates(false);
		}
	};
	
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		analytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.calendario);
		Util.trackScreen("Calendar");
		onActivityReady(this);
		setTitle(R.string.menu_calendario);
		
		findViews();
		initDefaults();
		
		generateButton.setOnClickListener(this);
		generateButton.setFocusable(true);
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		allDayCheckBox.setOnCheckedChangeListener(this);
		daylightCheckBox.setOnCheckedChangeListener(this);

		if (getIntent().getExtras() != null && getIntent().getExtras().getString(EXTRA_CALENDAR_EVENT) != null)
		{
			//editar
			Result texto = new Result(getIntent().getExtras().getString(EXTRA_CALENDAR_EVENT),
							 null, null, BarcodeFormat.QR_CODE);

			ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
					this, texto);
			CalendarParsedResult calendario = (CalendarParsedResult) resultHandler.getResult();

			titleEdit.setText(calendario.getSummary());
			descriptionEdit.setText(calendario.getDescription());
			locationEdit.setText(calendario.getLocation());

			try
			{
				// icalTime writes timed values as UTC text; removing T and Z leaves a 14-digit
				// yyyyMMddHHmmss string, while all-day values stay 8 digits, which is what the
				// length test below relies on.
				String ifechacal = icalTime(calendario.getStartTimestamp(), calendario.isStartAllDay()).replace("T", "").replace("Z", "");
				String ffechacal = icalTime(calendario.getEndTimestamp(), calendario.isEndAllDay()).replace("T", "").replace("Z", "");

				Calendar icaltmp = Calendar.getInstance();
				Calendar fcaltmp = Calendar.getInstance();

				// A length over 10 can only be the 14-digit timed form. setChecked fires
				// onCheckedChanged only when the state actually changes, and that is what keeps
				// allDay and the time controls in step.
				if (ffechacal.length() > 10)
				{
					allDayCheckBox.setChecked(false);

					SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMddHHmmss");
					// The parse uses the device zone, so the calendar's clock reading equals the
					// UTC clock reading until the offset is added on the next line.
					icaltmp.setTime(sdfm.parse(ifechacal));
					// utcOffset is added in minutes, and utcOffset is still 0 or
					// the value set by initDefaults, not the spinner choice. A parse failure is
					// swallowed, so the defaults from initDefaults stay in place.
					icaltmp.add(Calendar.MINUTE, (int) (utcOffset*60));

					fcaltmp.setTime(sdfm.parse(ffechacal));
					fcaltmp.add(Calendar.MINUTE, (int) (utcOffset*60));
				}
				else
				{
					allDayCheckBox.setChecked(true);

					SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd");
					icaltmp.setTime(sdfm.parse(ifechacal));
					fcaltmp.setTime(sdfm.parse(ffechacal));
				}

				// Replaces the calendars that initDefaults built and refreshes all four labels.
				// syncDates is not run, so the parsed order is kept as it is.
				applyStart(icaltmp);
				applyEnd(fcaltmp);
			}
			catch (Exception e)
			{

			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl))?R.drawable.ic_arrow_white_right:R.drawable.ic_arrow_white_left);

		tagView = (EditTagCreate) findViewById(R.id.edit_tag_view);

		// Copies every stored tag name into an array so the tag view can offer them; with no
		// stored tags it is left without that list.
		List<Tag> tagList = TagDatabase.getAllTags(this);
		if (tagList != null && tagList.size() > 0)
		{
			String[] tagSet = new String[tagList.size()];
			Iterator<Tag> tags = tagList.iterator();
			int i = 0;
			while (tags.hasNext())
			{
				Tag curr = tags.next();
				tagSet[i++] = curr.name;
			}

			tagView.setAllTags(tagSet);
		}

		// The calendar tag is always added, so each generated event carries it even if the user
		// enters no tags.
		tagView.addTag(TagDatabase.getTagKey(this, R.string.menu_calendario), true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "Create~Calendar", null);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	private void findViews()
	{
		generateButton = findViewById(R.id.btn_generar);
		allDayCheckBox = (CheckBox)findViewById(R.id.chk_todo_dia);
		
		titleEdit = (EditText) findViewById(R.id.txt_titulo_evento);
		// quitar el dos putno y espacio adelante y detras del texto
		titleEdit.setHint(getString(R.string.cal_titulo).replace(":", "").trim());
		startDateView = (TextView)findViewById(R.id.txt_fecha_inicio);

		VectorDrawableCompat df = VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_cal_date, getTheme());
		VectorDrawableCompat tf = VectorDrawableCompat.create(getResources(), R.drawable.ic_vector_cal_time, getTheme());

		startDateView.setCompoundDrawablesWithIntrinsicBounds(df, null, null, null);
		startTimeView = (TextView)findViewById(R.id.txt_hora_inicio);
		startTimeView.setCompoundDrawablesWithIntrinsicBounds(tf, null, null, null);
		endDateView = (TextView)findViewById(R.id.txt_fecha_fin);
		endDateView.setCompoundDrawablesWithIntrinsicBounds(df, null, null, null);
		endTimeView = (TextView)findViewById(R.id.txt_hora_fin);
		endTimeView.setCompoundDrawablesWithIntrinsicBounds(tf, null, null, null);
		timezoneLabel = (TextView)findViewById(R.id.txt_huso);
		timezoneSpinner = (Spinner)findViewById(R.id.spi_huso);
		daylightCheckBox = (CheckBox)findViewById(R.id.chk_verano);
		locationEdit = (EditText) findViewById(R.id.txt_ubicacion_evento);
		// quitar el dos putno y espacio adelante y detras del texto
		locationEdit.setHint(getString(R.string.cal_ubicacion).replace(":", "").trim());
		descriptionEdit = (EditText) findViewById(R.id.txt_descripcion_evento);
		// quitar el dos putno y espacio adelante y detras del texto
		descriptionEdit.setHint(getString(R.string.cal_descripcion).replace(":", "").trim());
		
		timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onNothingSelected(AdapterView<?> arg0) 
			{				
			}
			
			// Saves the chosen spinner position under PREF_TIMEZONE with a synchronous commit.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PREF_TIMEZONE,arg2);
				editor.commit();
			}
		});
	}

	/**
	 * An event time written as in the event text: yyyyMMdd for an all-day date, else a UTC
	 * yyyyMMddTHHmmssZ.
	 */
	private static String icalTime(long timestamp, boolean allDay)
	{
		// The all-day form has no zone, so it is written in the device zone; only the timed form
		// is forced to UTC to match its Z suffix.
		SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
		if (!allDay)
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date(timestamp));
	}

	private void initDefaults()
	{
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();

		// +1 hora
		start.add(Calendar.HOUR, +1);
		start.set(Calendar.SECOND, 30);
		start.set(Calendar.MINUTE, 0);
		
		applyStart(start);

		// +2 horas
		end.add(Calendar.HOUR, +2);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MINUTE, 0);
		
		applyEnd(end);
		
		int previousSelectedOption = prefs.getInt(PREF_TIMEZONE, -1);

        utcOffset = Util.getTimeZoneOffset();

		boolean found = false;		
		// Picks the first option within half an hour of the device offset. A device offset of -3
		// matches the -3 entry at position 2; the -3.5 entry differs by exactly 0.5 and so does
		// not match.
		for (int i = 0 ; i < utcOffsetOptions.length; i++)
		{
			if (Math.abs(utcOffsetOptions[i]-utcOffset)<0.5)
			{
				timezoneSpinner.setSelection(i);
				found = true;
				
				break;
			}
		}
		
		// No close option means the spinner keeps its default position, and the offset used while
		// loading an event falls back to 0.
		if (!found)
			utcOffset = 0;
	}
	
	private void applyStart(Calendar c)
	{
		// Takes the passed Calendar itself as the new start, so later set calls on startCalendar
		// change that object.
		startCalendar = c;
		
		startDateView.setText(formatCalendar(startCalendar,false));
		startTimeView.setText(formatCalendar(startCalendar,true));
	}
	
	private void applyEnd(Calendar c)
	{
		endCalendar = c;
		
		endDateView.setText(formatCalendar(endCalendar,false));
		endTimeView.setText(formatCalendar(endCalendar,true));
	}
	
	private void syncDates(boolean sStart)
	{
		// Returns early when the range is already in order. Timed events need start strictly
		// before end; all-day events only compare days, so a same-day range is kept.
		if (allDay)
		{
			if (startDayNotAfterEnd())
				return;
		}
		else if (startCalendar.before(endCalendar))
			return;
		
		if (sStart)
		{
			if (allDay)
			{
				endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
				endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
				endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
			}
			else
			{
				// A timed end that is not after the start becomes start plus one hour: picking
				// 11:00 as start with end 10:00 gives end 12:00.
				endCalendar = (Calendar) startCalendar.clone();
				endCalendar.add(Calendar.HOUR, +1);
			}
		}
		else
		{
			if (allDay)
			{
				// All-day correction copies only year, month and day, so the hidden time of day on
				// the moved calendar is kept.
				startCalendar.set(Calendar.YEAR, endCalendar.get(Calendar.YEAR));
				startCalendar.set(Calendar.MONTH, endCalendar.get(Calendar.MONTH));
				startCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH));
			}
			else
			{
				// Mirror of the start case: a timed start is pulled to one hour before the new
				// end.
				startCalendar = (Calendar) endCalendar.clone();
				startCalendar.add(Calendar.HOUR, -1);
			}
		}
		
		applyStart(startCalendar);
		applyEnd(endCalendar);
	}
	
	private boolean startDayNotAfterEnd()
	{
		// DATE_FORMAT pads month and day to two digits, so comparing the strings alphabetically
		// orders them like the days they represent, with any time of day ignored.
		String s1 = DATE_FORMAT.format(startCalendar.getTime());
		String s2 = DATE_FORMAT.format(endCalendar.getTime());
		
		return s1.compareTo(s2)<=0;
	}

	private boolean isRangeValid()
	{
		if (allDay)
			return startDayNotAfterEnd();
		
		// before is strict, so a timed event whose start equals its end is rejected.
		return startCalendar.before(endCalendar);
	}

	public void onClick(View v) 
	{
		if (generateButton.equals(v))
		{
			if (titleEdit.getText().toString().trim().length() == 0)
			{
				Util.showToast(this, R.string.cal_msj_titulo_obligatorio, Toast.LENGTH_LONG);
			}
			else if (!isRangeValid())
			{
				Util.showToast(this, R.string.cal_msj_fechas_invalidas, Toast.LENGTH_LONG);
			}
			else
			{
				// The offset is read from the spinner only here, at generate time, so changing the
				// spinner has no effect on the stored times until then.
				utcOffset = utcOffsetOptions[timezoneSpinner.getSelectedItemPosition()];
				
				final String icaldata = buildEventIcs(titleEdit.getText().toString().trim(),
						allDay,startCalendar,endCalendar,utcOffset,daylightSaving,
						locationEdit.getText().toString(),descriptionEdit.getText().toString());

				// The form-encoded length of the event text is checked against 395; over that, the
				// user is told how far over it is and may go on anyway. For example, an encoded
				// length of 420 puts 25 into the message.
				if (URLEncoder.encode(icaldata).length() > 395)
				{
					AlertDialog.Builder builder = Util.createAlertBuilder(CalendarActivity.this);
					builder.setMessage(getString(R.string.mensaje_datos_muy_grandes).replace("%1", String.valueOf(URLEncoder.encode(icaldata).length() - 395))).setCancelable(false).setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							launchQr(icaldata);
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog ad = builder.create();
					ad.show();
				}
				else
				{
					launchQr(icaldata);
				}
			}
		}
		else if (startDateView.equals(v))
		{
			startDatePicker = new DatePickerDialog(CalendarActivity.this,startDateListener,startCalendar.get(Calendar.YEAR), 
					startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			// The current field values are passed both to the constructor and again through
			// updateDate before the dialog is shown.
			startDatePicker.updateDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			startDatePicker.show();
			// Styling comes after show() because an AlertDialog creates its buttons when shown,
			// and getButton returns null before that.
			styleDialogButtons(startDatePicker);
		}
		else if (endDateView.equals(v))
		{
			endDatePicker = new DatePickerDialog(CalendarActivity.this,endDateListener,endCalendar.get(Calendar.YEAR), 
					endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
			endDatePicker.updateDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
			endDatePicker.show();
			styleDialogButtons(endDatePicker);
		}
		else if (startTimeView.equals(v))
		{
			startTimePicker = new TimePickerDialog(CalendarActivity.this,startTimeListener,startCalendar.get(Calendar.HOUR_OF_DAY), 
					startCalendar.get(Calendar.MINUTE), false);
			startTimePicker.updateTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE));	
			startTimePicker.show();
			styleDialogButtons(startTimePicker);
		}
		else if (endTimeView.equals(v))
		{
			endTimePicker = new TimePickerDialog(CalendarActivity.this,endTimeListener,endCalendar.get(Calendar.HOUR), 
					endCalendar.get(Calendar.MINUTE), false);
			endTimePicker.updateTime(endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE));	
			endTimePicker.show();
			styleDialogButtons(endTimePicker);
		}
	}

	private void styleDialogButtons(AlertDialog d) {
		int color = getResources().getColor(R.color.colorAccent);
		d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
		d.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
	}

	private void launchQr(final String icaldata) {

		final String title = titleEdit.getText().toString().trim();

		// Tags are saved before the display screen starts, under the same session id that is
		// passed along with the content.
		storeTags();

		final Intent mostrarQr = QrdLib.createIntentForClass(CalendarActivity.this, MostrarQr.class);

		//agregar titulo
		String legible = Util.sanitizeFileName(title);

		mostrarQr.putExtra(MostrarQr.EXTRA_TITLE, legible);
		mostrarQr.putExtra(MostrarQr.EXTRA_CONTENT, icaldata);
		mostrarQr.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
		mostrarQr.putExtra(MostrarQr.EXTRA_SESSION_ID, sessionId);

		startActivity(mostrarQr);

	}

    private void storeTags() {
        if (tagView != null) {
            tagView.finishEditing(false);
            TagDatabase.assignTags(this, tagView.getTagList(), sessionId);
        }
    }

	/**
	 * Returns one VEVENT block with fields separated by newlines; it works on clones, so the
	 * caller's calendars are not changed. Location and description appear only when non-blank
	 * after trimming.
	 */
	public static String buildEventIcs(String title, boolean allDay, Calendar startC, Calendar endC, double utcOffset, boolean daylightSaving, String location, String description)
	{
		String icaldata = "BEGIN:VEVENT";
		icaldata += "\nSUMMARY:"+EscapeUtil.escape(title);
		
		if (allDay)
		{
			// All-day events are written as plain dates, so the offset and daylight flag have no
			// effect on them.
			int year = startC.get(Calendar.YEAR);
			int month = startC.get(Calendar.MONTH);
			int day = startC.get(Calendar.DAY_OF_MONTH);
			
		    icaldata += "\nDTSTART:" + formatDate(year,month,day);
		    
		    year = endC.get(Calendar.YEAR);
			month = endC.get(Calendar.MONTH);
			day = endC.get(Calendar.DAY_OF_MONTH);

		    icaldata += "\nDTEND:" + formatDate(year,month,day);
		}
		else
		{
			Calendar start = (Calendar) startC.clone();
			Calendar end = (Calendar) endC.clone();
			
			// Moves local clock time to UTC by subtracting the offset: with an offset of -5, 300
			// minutes are added and 10:00 becomes 15:00; with 5.5, 330 minutes are subtracted.
			start.add(Calendar.MINUTE, (int) (utcOffset*-60));
			end.add(Calendar.MINUTE, (int) (utcOffset*-60));
			
			if (daylightSaving)
			{
				// With daylight saving checked, the local clock is one hour ahead of standard
				// time, so one more hour is removed.
				start.add(Calendar.HOUR, -1);
				end.add(Calendar.HOUR, -1);
			}
						
			int year = start.get(Calendar.YEAR);
			int month = start.get(Calendar.MONTH);
			int day = start.get(Calendar.DAY_OF_MONTH);
			int hourOfDay = start.get(Calendar.HOUR_OF_DAY);
			int minute = start.get(Calendar.MINUTE);
			
			icaldata += "\nDTSTART:" + formatDateTime(year,month,day,hourOfDay,minute);
			
			year = end.get(Calendar.YEAR);
			month = end.get(Calendar.MONTH);
			day = end.get(Calendar.DAY_OF_MONTH);
			hourOfDay = end.get(Calendar.HOUR_OF_DAY);
			minute = end.get(Calendar.MINUTE);
			
			icaldata += "\nDTEND:" + formatDateTime(year,month,day,hourOfDay,minute);
		}

		// ubicacion
		if (location != null && location.trim().length() > 0)
			icaldata += "\nLOCATION:" + EscapeUtil.escape(location.toString().trim());

		// descripcion
		if (description != null && description.trim().length() > 0)
			icaldata += "\nDESCRIPTION:" + EscapeUtil.escape(description.trim());
			
        icaldata += "\nEND:VEVENT";
        
        return icaldata;
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if (allDayCheckBox.equals(buttonView))
		{
			// Switching to all-day hides the time, zone and daylight controls, since buildEventIcs
			// ignores them in that case.
			allDay = isChecked;
			
			if (allDay)
			{
				startTimeView.setVisibility(View.GONE);
				endTimeView.setVisibility(View.GONE);				
				
				timezoneSpinner.setVisibility(View.GONE);
				timezoneLabel.setVisibility(View.GONE);
				daylightCheckBox.setVisibility(View.GONE);
			}
			else
			{
				startTimeView.setVisibility(View.VISIBLE);
				endTimeView.setVisibility(View.VISIBLE);				
				
				timezoneSpinner.setVisibility(View.VISIBLE);
				timezoneLabel.setVisibility(View.VISIBLE);
				daylightCheckBox.setVisibility(View.VISIBLE);
				
				// Back in timed mode the stricter start-before-end rule applies, so a same-day
				// range whose times are out of order gets its end pushed to one hour after the
				// start.
				syncDates(true);
			}
		}
		else if (daylightCheckBox.equals(buttonView))
		{
			daylightSaving = isChecked;
		}
	}

	private String formatCalendar(Calendar c, boolean time)
	{
		if (time)
			return TIME_FORMAT.format(c.getTime());
		
		return DATE_FORMAT.format(c.getTime());
	}
	
	private static String formatDate(int year, int month, int day)
	{
		String date = String.valueOf(year);
		// Calendar months start at 0, so an index below 9 means a written month below 10 that
		// needs a zero: index 8 becomes 09, index 9 becomes 10.
		if (month < 9)
			date += "0";
		date += month+1;

		// Days are 1-based, so only the raw value is checked: 5 becomes 05.
		if (day < 10)
			date += "0";
		date += day;
		
		return date;
	}
	
	private static String formatDateTime(int year, int month, int day, int hourOfDay, int minute)
	{
		String datetime = formatDate(year,month,day);
		
    	datetime += "T";
        if (hourOfDay < 10)
        	datetime += "0";
        datetime += hourOfDay;
        
        if (minute < 10)
        	datetime += "0";
        datetime += minute;
        
        // Seconds are always written as 00, and Z marks the value as UTC, matching the conversion
        // done in buildEventIcs.
        datetime += "00Z";
        
        return datetime;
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
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Ends any tag edit still in progress in the tag view when the screen leaves the
		// foreground.
		tagView.finishEditing(false);
	}
}
