/*
 * Either rates the app with one to five stars and a message, or, when a destination author id is
 * passed, sends a message to that author with the stars hidden. Star taps go through onClick to
 * setRating, which lights the stars and sets the subtitle. The send button calls submit, which
 * Base64-encodes the text and saves it with the rating and destination through EntryStore. A
 * five-star rating triggers a one-time Play rating prompt.
 */
package la.droid.lib;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.Base64Codec;
import la.droid.lib.comun.ResourceUtil;

public class InboxRate extends QrdLib implements View.OnClickListener {

	private EditText messageEdit;
	private final ImageView[] stars = new ImageView[5];
	private final int[] starTitles = new int[]{StringIds.rating_1, StringIds.rating_2, StringIds.rating_3, StringIds.rating_4, StringIds.rating_5};
	/**
	 * -1 means no star chosen yet; that value is saved as-is if the user sends without picking a
	 * star.
	 */
	private int rating = -1;
	private TextView titleView;
	/**
	 * -2 is rating mode; any other value is an author id and turns the screen into a message to
	 * that author.
	 */
	private int destination = -2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.trackScreen("InboxRate");
		setContentView(LayoutIds.inbox_rate);
		QrdLib.initApp(this);
		titleView = ((TextView) findViewById(ViewIds.subtitle_text));
		messageEdit = (EditText) findViewById(ViewIds.message_edit);

		if (getIntent() != null && getIntent().getExtras() != null) {
			// Bundle.getInt returns 0 when the key is missing, so extras without this key select
			// author 0 rather than rating mode.
			destination = getIntent().getExtras().getInt("la.droid.qr.InboxRate.destination");
		}

		int title = 0;

		if (destination == -2) {
			stars[0] = (ImageView) findViewById(ViewIds.star_1);
			stars[1] = (ImageView) findViewById(ViewIds.star_2);
			stars[2] = (ImageView) findViewById(ViewIds.star_3);
			stars[3] = (ImageView) findViewById(ViewIds.star_4);
			stars[4] = (ImageView) findViewById(ViewIds.star_5);
			for (ImageView star : stars) {
				star.setOnClickListener(this);
			}
			title = StringIds.rate_title;
		} else {
			findViewById(ViewIds.stars_layout).setVisibility(View.GONE);
			((TextView)findViewById(ViewIds.subtitle_text)).setVisibility(View.GONE);
			TextView textView = ((TextView)findViewById(ViewIds.destination_text));
			textView.setVisibility(View.VISIBLE);
			String author = getString(StringIds.author_title, ResourceUtil.authorName(destination));
			textView.setText(Html.fromHtml(getString(StringIds.message_to_author, author)));
			
			title = StringIds.message_author_title;
		}

		((TextView) findViewById(ViewIds.title_text)).setText(title);
		setTitle(title);
		findViewById(ViewIds.send_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (ViewIds.send_button == id) {
			submit();
			return;
		}

		// The clicked view's position in stars becomes the rating index, 0 for the first star
		// through 4 for the fifth.
		int i = 0;
		for (ImageView star : stars) {
			if (star.getId() == id) {
				setRating(i);
				return;
			}
			i++;
		}		
	}

	private void submit() {
		String content = messageEdit.getText().toString().trim();

		// Whitespace-only text is empty after trim and is rejected with a toast.
		if (content.length() == 0) {
			AppUtil.showToast(this, StringIds.empty_message, Toast.LENGTH_LONG);
			return;
		}
		
		try {
			// Encodes the UTF-8 bytes, falling back to the platform default charset;
			// Inbox.showEntryDialog decodes in the same order.
			content = Base64Codec.encode(content.getBytes("UTF-8"));
		} catch (Exception e) {
			content = Base64Codec.encode(content.getBytes());
		}

		EntryStore.saveRating(this, content, rating, destination);
		
		// The screen closes right away unless this is a rating, the rating is index 4 (five stars)
		// and the Play prompt has not been shown yet.
		if (destination != -2 || rating != 4 || settings.getBoolean("inbox_rate.google_play", false)) {
			AppUtil.showToast(this, StringIds.message_sent, Toast.LENGTH_LONG);
			finish();
			return;
		}

		// The flag is saved before the dialog appears, so the prompt is offered at most once
		// whatever the user answers.
		settings.edit().putBoolean("inbox_rate.google_play", true).commit();

		AlertDialog.Builder builder = AppUtil.dialogBuilder(this);
		builder.setTitle(StringIds.rate_play_title);
		builder.setMessage(StringIds.rate_play_message);
		builder.setNegativeButton(StringIds.no, new RateNegativeClickListener(this));
		builder.setPositiveButton(StringIds.yes, new RatePositiveClickListener(this));
		builder.show();
	}

	private void setRating(int i) {
		if (rating != i) {
			rating = i;
			titleView.setText(starTitles[i]);
			int j = 0;
			for (ImageView s : stars) {
				// Stars up to and including the chosen index are lit; for i = 2 the first three
				// show star_on and the last two star_off.
				s.setImageResource(i >= j++? DrawableIds.star_on : DrawableIds.star_off);
			}
		}
	}
}
