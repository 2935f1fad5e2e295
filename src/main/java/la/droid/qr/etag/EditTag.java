/*
 * Holds the tag list and shows it as chips inside a FlowLayout, with an AutoCompleteTextView below
 * for new entries. Typed text reaches addTag only through finishEditing, which runs on any editor
 * action of the field and whenever its text contains a comma. addTag trims the tag, skips blanks
 * and duplicates, and adds a chip whose click removes that tag from both the list and the layout.
 * The list is the source of truth: setTagList clears list and chips together before adding again,
 * and getTagList hands out a copy.
 */
package la.droid.qr.etag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.R;
import la.droid.qr.tags.TagDatabase;

/**
 * Edits the tags of a code: the tags are shown as chips (a tap removes one), and a field below
 * takes a new tag, suggesting the tags already in use. A comma, Enter or finishEditing adds what
 * was typed.
 */
public class EditTag extends LinearLayout {

	/**
	 * Tags in the order added, trimmed and without duplicates; each has exactly one chip in chips,
	 * whose view tag holds the same string.
	 */
	private final List<String> tags = new ArrayList<String>();
	private final FlowLayout chips;
	private final AutoCompleteTextView input;

	public EditTag(Context context) {
		this(context, null);
	}

	public EditTag(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		chips = new FlowLayout(context);
		addView(chips, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		input = new AutoCompleteTextView(context);
		input.setSingleLine(true);
		// One typed character is enough to open the suggestion list.
		input.setThreshold(1);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setHint(R.string.tag_hint);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action adds the typed text, not only Done; returning true marks the
				// action handled.
				finishEditing(true);
				return true;
			}
		});
		input.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(android.text.Editable s) {
				// A typed or pasted comma flushes the text, so "work,home" adds both tags.
				// finishEditing then sets the text to "", which runs this watcher again but finds
				// no comma.
				if (s.toString().contains(",")) {
					finishEditing(true);
				}
			}
		});
		addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The tags offered while typing. */
	public void setAllTags(String[] allTags) {
		input.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, allTags));
	}

	/**
	 * Adds a tag unless it is already there.
	 *
	 * @param show whether its chip is shown at once
	 */
	public void addTag(String tag, boolean show) {
		if (tag == null) {
			return;
		}
		tag = tag.trim();
		if (tag.length() == 0 || tags.contains(tag)) {
			return;
		}
		tags.add(tag);
		final TextView chip = new TextView(getContext());
		// The chip shows the localized name, while the list and the view tag keep the raw trimmed
		// tag.
		chip.setText(TagDatabase.getLocalizedTagName(getContext(), tag));
		chip.setBackgroundResource(R.drawable.tag_background);
		chip.setTextColor(getResources().getColor(R.color.tag_text));
		// 6 dp of horizontal padding and half that vertically: at density 2.0 that is 12 px and 6
		// px.
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		chip.setPadding(pad, pad / 2, pad, pad / 2);
		chip.setTag(tag);
		// A hidden chip still counts in tags, but FlowLayout skips it when measuring and placing.
		chip.setVisibility(show ? VISIBLE : GONE);
		chip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes by the stored raw string, so it works even when the shown label differs
				// from the tag.
				tags.remove((String) v.getTag());
				chips.removeView(v);
			}
		});
		chips.addView(chip);
	}

	public void setTagList(List<String> list) {
		// Clearing both first keeps tags and chips in step; a null list throws at the loop.
		tags.clear();
		chips.removeAllViews();
		for (String tag : list) {
			addTag(tag, true);
		}
	}

	public List<String> getTagList() {
		// A copy, so changes by the caller do not reach the editor or its chips.
		return new ArrayList<String>(tags);
	}

	/**
	 * Adds what was typed as tags (comma separated).
	 *
	 * @param keepEditing whether the field keeps the focus
	 */
	public void finishEditing(boolean keepEditing) {
		String typed = input.getText().toString();
		// Each piece goes through addTag, which drops blank pieces: " a , ,b" splits into " a ", "
		// " and "b" and adds "a" and "b".
		for (String tag : typed.split(",")) {
			addTag(tag, true);
		}
		input.setText("");
		if (!keepEditing) {
			// With keepEditing false only the focus changes; the text has already been added and
			// cleared.
			input.clearFocus();
		}
	}
}
