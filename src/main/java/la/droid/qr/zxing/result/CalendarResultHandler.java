/*
 * Offers one action for a parsed calendar event: the system's insert-event screen, pre-filled with
 * the event's title, times, all-day flag, place and description. Only index 0 does anything. The
 * intent goes through startIntent, so a missing calendar app shows a message instead of failing.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;

import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;

/**
 * An event. Action: add it to the calendar.
 */
public class CalendarResultHandler extends ResultHandler {

    public CalendarResultHandler(Context context, ParsedResult result) {
        super(context, result);
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonText(int index) {
        return R.string.button_add_calendar;
    }

    @Override
    public void handleButtonPress(int index, View view) {
        if (index != 0) {
            return;
        }
        CalendarParsedResult event = (CalendarParsedResult) getResult();
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, event.getSummary());
        // Times not above zero are left out rather than sent, so the calendar app uses its own
        // default start and end.
        if (event.getStartTimestamp() > 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTimestamp());
        }
        if (event.getEndTimestamp() > 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTimestamp());
        }
        // Only the start's all-day flag is passed, and it is always passed, even when the start
        // time was left out.
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isStartAllDay());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
        startIntent(intent);
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_calendar;
    }
}
