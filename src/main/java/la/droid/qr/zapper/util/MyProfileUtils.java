/*
 * Turns a server's list of questions into question groups, loads and saves their answers through
 * SharedPreferences, and builds and drives the form's views. buildQuestionGroupSparseArrayAndList
 * fills the groups and an index keyed by group and question id, and loadAnswers then fills the
 * answers, with one page model per stored page for groups that have several pages.
 * addQuestionsToUI creates one input per question; each input's listener writes back into its
 * QuestionModel, and saveAnswers later reads those models and the page models. The static pairs
 * list is shared by every form: it keeps growing until initPairsBeforeAddingQuestionsToUi clears
 * it, and every page switch looks up inputs in it.
 */
package la.droid.qr.zapper.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import la.droid.qr.MyProfileBase;
import la.droid.qr.MyProfileWizard;
import la.droid.qr.R;
import la.droid.qr.comun.Crypt;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.MyProfileData;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.QuestionTypeEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.model.GroupPageModel;
import la.droid.qr.zapper.model.QuestionGroupModel;
import la.droid.qr.zapper.model.QuestionModel;
import la.droid.qr.zapper.model.ViewQuestionModel;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.PickerOption;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;

/**
 * Builds the question groups of the profile and merchant forms, keeps their answers in the
 * preferences (plain, or encrypted with a masked copy to show) and builds their views.
 */
public class MyProfileUtils {

	/** Years a year picker offers when the server sends no list for it. */
	private static final int YEARS = 15;

	/** The question views of the form being built: label, input and question. */
	private static final List<ViewQuestionModel> pairs = new ArrayList<ViewQuestionModel>();

	/**
	 * Groups the questions by QuestionGroupEnum. An existing entry in groups with the same id is
	 * reused; otherwise a new group is created with the multipage flag and appended, so groups
	 * follow the order in which their first question appears. sparse maps a group id to a
	 * SparseArray of question id to QuestionModel, and the same QuestionModel object is put in
	 * both containers. Only the id, group, required flag and URL are copied from the server's
	 * question. Both containers are filled in place and may already hold entries.
	 */
	public static void buildQuestionGroupSparseArrayAndList(List<MerchantSiteQuestion> questions,
			SparseArray<SparseArray<QuestionModel>> sparse, List<QuestionGroupModel> groups, boolean multipage) {
		for (MerchantSiteQuestion msq : questions) {
			QuestionGroupEnum groupEnum = QuestionGroupEnum.getQuestionType(msq.getQuestionGroupId());
			QuestionGroupModel group = null;
			// The whole list is scanned, so if two groups share an id the last one wins.
			for (QuestionGroupModel g : groups) {
				if (g.getId() == groupEnum.getId()) {
					group = g;
				}
			}
			if (group == null) {
				group = new QuestionGroupModel(groupEnum, new ArrayList<QuestionModel>());
				group.setMultipageEnabled(multipage);
				groups.add(group);
			}
			SparseArray<QuestionModel> inGroup = sparse.get(groupEnum.getId());
			if (inGroup == null) {
				inGroup = new SparseArray<QuestionModel>();
				sparse.put(groupEnum.getId(), inGroup);
			}
			// A question already indexed is skipped, so duplicate input or a repeat call adds
			// nothing, and the first occurrence keeps its required flag and URL.
			if (inGroup.get(msq.getQuestionId()) == null) {
				QuestionModel question = new QuestionModel();
				question.setId(msq.getQuestionId());
				question.setGroupId(groupEnum.getId());
				question.setRequired(msq.isRequired());
				question.setUrl(msq.getUrl());
				inGroup.put(question.getId(), question);
				group.getQuestions().add(question);
			}
		}
	}

	/** Reads each question's stored answer; a group of several pages gets all its pages. */
	public static void loadAnswers(Context context, List<QuestionGroupModel> groups, SharedPreferences settings) {
		for (QuestionGroupModel group : groups) {
			if (group.isMultiplePage()) {
				// Pages are rebuilt from the preferences, which drops any pages held only in
				// memory.
				group.getPages().clear();
				// The stored page count defaults to 1 and never drops below 1, so a stored 0 or -2
				// still gives one page.
				int pages = Math.max(1, settings.getInt(SettingsKey.getSettingsPagesKey(group.getId()), 1));
				for (int page = 0; page < pages; page++) {
					GroupPageModel pageModel = new GroupPageModel();
					for (QuestionModel question : group.getQuestions()) {
						pageModel.answers.put(question.getId(), storedAnswer(settings, question, page));
						// Each page keeps its ciphertext, if there is one, so that saveAnswers can
						// write it back at the new index when pages shift.
						pageModel.encrypted.put(question.getId(), settings.getString(
								SettingsKey.getEncryptedSettingsKey(question.getId(), question.getGroupId(), page), null));
					}
					group.getPages().add(pageModel);
				}
			}
			// The form always starts on the first page, and the question models hold page 0's
			// answers, which for a single-page group is its only page.
			group.setCurrentPage(0);
			for (QuestionModel question : group.getQuestions()) {
				question.setAnswer(storedAnswer(settings, question, 0));
			}
		}
	}

	/**
	 * Returns the masked copy when one is stored, otherwise the plain answer, otherwise null; the
	 * ciphertext itself is never returned.
	 */
	private static String storedAnswer(SharedPreferences settings, QuestionModel question, int page) {
		// The masked copy of an encrypted answer, whenever there is one: the server's field list
		// may mark the question as stored encrypted only after the answers are loaded
		String answer = settings.getString(SettingsKey.getObfuscatedSettingsKey(question.getId(), question.getGroupId(), page), null);
		if (answer == null) {
			answer = settings.getString(SettingsKey.getSettingsKey(question.getId(), question.getGroupId(), page), null);
		}
		return answer;
	}

	/**
	 * Stores the answers (when store is set) and returns them, those of the page shown or of every
	 * page. An encrypted answer is stored only once it was edited and a crypt is at hand; a typed
	 * answer holds no '*', which only the masked copy of a stored one does.
	 */
	public static List<QuestionAnswer> saveAnswers(MyProfileBase base, List<QuestionGroupModel> groups,
			SharedPreferences settings, Crypt crypt, Set<Integer> modified, boolean store, boolean allPages) {
		List<QuestionAnswer> answers = new ArrayList<QuestionAnswer>();
		SharedPreferences.Editor editor = settings.edit();
		for (QuestionGroupModel group : groups) {
			// The answers on screen are copied into the current page first, so the page loop below
			// sees edits that were not yet kept.
			keepPage(group);
			// A single-page group counts as one page and is read from the question models rather
			// than from page models.
			int pages = group.isMultiplePage() ? group.getNumberOfPages() : 1;
			if (store && group.isMultiplePage()) {
				// The page count is written so that loadAnswers rebuilds the same number of pages;
				// single-page groups store no count.
				editor.putInt(SettingsKey.getSettingsPagesKey(group.getId()), pages);
			}
			for (int page = 0; page < pages; page++) {
				GroupPageModel pageModel = group.isMultiplePage() ? group.getPages().get(page) : null;
				for (QuestionModel question : group.getQuestions()) {
					String answer = null == pageModel ? question.getAnswer() : pageModel.answers.get(question.getId());
					// Answers are collected even when store is false. With allPages false, a
					// multi-page group gives only its shown page, and a single-page group is
					// included because loadAnswers sets its current page to 0.
					if (allPages || page == group.getCurrentPage()) {
						answers.add(new QuestionAnswer(question.getId(), answer));
					}
					// A skipped question has already been added to the returned list above; only
					// storing is skipped.
					if (!store || question.isDoNotStore() || !group.isSaveOnMyProfile()) {
						continue;
					}
					int id = question.getId();
					int groupId = question.getGroupId();
					// There are three cases: plain storage; a freshly typed encrypted answer; or,
					// for a page model, rewriting what the page already holds. An unedited
					// encrypted answer in a single-page group writes nothing, so its stored keys
					// stay as they are.
					if (!question.isStoreEncrypted()) {
						// A null answer removes the key, since SharedPreferences treats putting a
						// null string as a removal.
						editor.putString(SettingsKey.getSettingsKey(id, groupId, page), answer);
					} else if (crypt != null && modified != null && modified.contains(id) && answer != null
							&& !answer.contains("*")) {
						// For example, typing 12345678 stores its ciphertext and the masked copy
						// ****5678 and removes the plain key, so the plain text is not left beside
						// the encrypted one.
						try {
							String encrypted = crypt.encrypt(answer);
							editor.putString(SettingsKey.getEncryptedSettingsKey(id, groupId, page), encrypted)
									.putString(SettingsKey.getObfuscatedSettingsKey(id, groupId, page), obfuscate(answer))
									.remove(SettingsKey.getSettingsKey(id, groupId, page));
							// Single-page groups keep no ciphertext in memory; only page models
							// track it.
							if (null != pageModel) {
								pageModel.encrypted.put(id, encrypted);
							}
						} catch (Exception e) {
							Util.logException(MyProfileUtils.class.getSimpleName(), "Unable to encrypt an answer", e);
						}
					} else if (null != pageModel) {
						// Pages move down when one is removed: their stored encrypted answers move too,
						// with their masked copy (the answer on screen may still be the typed one)
						editor.putString(SettingsKey.getEncryptedSettingsKey(id, groupId, page), pageModel.encrypted.get(id))
								.putString(SettingsKey.getObfuscatedSettingsKey(id, groupId, page),
										pageModel.encrypted.get(id) == null || answer == null ? null : obfuscate(answer));
					}
				}
			}
		}
		// commit writes synchronously, so the keys are in place when this method returns.
		editor.commit();
		// The modified set is cleared only after storing with a crypt at hand, so edits made
		// without a crypt stay marked for a later save.
		if (store && crypt != null && modified != null) {
			modified.clear();
		}
		return answers;
	}

	/**
	 * Keeps the last min(4, length / 2) characters and replaces the rest with stars: 12345678
	 * becomes ****5678, abc becomes **c, a one-character answer becomes a single star, and an
	 * empty string stays empty.
	 */
	private static String obfuscate(String answer) {
		int shown = Math.min(4, answer.length() / 2);
		return getRepeatStar(answer.length() - shown) + answer.substring(answer.length() - shown);
	}

	/**
	 * Returns the given number of stars; a length of zero or less gives an empty string.
	 */
	public static String getRepeatStar(int length) {
		StringBuilder stars = new StringBuilder();
		for (int i = 0; i < length; i++) {
			stars.append('*');
		}
		return stars.toString();
	}

	/** The answer to a question of a group, on screen or stored; null when there is none. */
	public static String getInformation(int questionId, int groupId, SparseArray<SparseArray<QuestionModel>> sparse,
			SharedPreferences settings) {
		String answer = null;
		// sparse may be null, and the group or the question may be missing from it.
		if (sparse != null && sparse.get(groupId) != null && sparse.get(groupId).get(questionId) != null) {
			answer = sparse.get(groupId).get(questionId).getAnswer();
		}
		// A blank answer on screen falls back to the stored plain answer under the key without a
		// page; the masked and encrypted copies are never read here.
		if (answer == null || answer.trim().length() == 0) {
			answer = settings.getString(SettingsKey.getSettingsKey(questionId, groupId), null);
		}
		return answer == null || answer.trim().length() == 0 ? null : answer.trim();
	}

	public static String getPersonalInformation(int questionId, SparseArray<SparseArray<QuestionModel>> sparse,
			SharedPreferences settings) {
		return getInformation(questionId, QuestionGroupEnum.PERSONAL.getId(), sparse, settings);
	}

	/** The user's e-mail: the profile's, or the one given for the PIN (stored under group 0). */
	public static String getEmail(SparseArray<SparseArray<QuestionModel>> sparse, SharedPreferences settings) {
		String email = getPersonalInformation(QuestionEnum.EMAIL.getId(), sparse, settings);
		// Passing a null sparse skips the form and reads only the preferences.
		return null != email ? email : getInformation(QuestionEnum.EMAIL.getId(), 0, null, settings);
	}

	/**
	 * Empties the shared list of question views. Without this, inputs from earlier forms stay in
	 * the list, and page switches can update them too.
	 */
	public static void initPairsBeforeAddingQuestionsToUi() {
		pairs.clear();
	}

	/**
	 * Adds a view per group (tagged with its group id, and listed in extraViews when given) holding
	 * each question's label and input; the terms go to bottomHolder when given. Returns the inputs,
	 * each tagged with its question.
	 */
	public static List<View> addQuestionsToUI(List<QuestionGroupModel> groups, ViewGroup container,
			List<View> extraViews, boolean wizard, LinearLayout bottomHolder) {
		Context context = container.getContext();
		List<View> views = new ArrayList<View>();
		// The container is emptied first, so a second call replaces the form instead of adding to
		// it; pairs is not cleared here.
		container.removeAllViews();
		if (extraViews != null) {
			extraViews.clear();
		}
		for (QuestionGroupModel group : groups) {
			LinearLayout groupView = new LinearLayout(context);
			groupView.setOrientation(LinearLayout.VERTICAL);
			groupView.setTag(Integer.valueOf(group.getId()));
			// Titles appear only outside the wizard, and only for groups whose title is not the
			// blank string resource.
			if (!wizard && group.getGroup().getTitleStringId() != R.string.blank) {
				TextView title = new TextView(context);
				title.setText(group.getGroup().getTitleStringId());
				groupView.addView(title);
			}
			if (group.isMultiplePage()) {
				// The pager row and its + and - buttons are kept on the group, because updatePager
				// and loadPage work on them from there.
				LinearLayout pager = new LinearLayout(context);
				group.setLinearPager(pager);
				group.setBtnAdd(pagerButton(context, "+"));
				group.setBtnDelete(pagerButton(context, "-"));
				groupView.addView(pager);
				updatePager(group);
			}
			for (QuestionModel question : group.getQuestions()) {
				View input = questionView(context, question);
				// A checkbox carries its own text, so it gets no separate label, and its pair
				// holds a null label.
				if (!(input instanceof CheckBox)) {
					TextView label = new TextView(context);
					label.setText(questionText(context, question));
					groupView.addView(label);
					pairs.add(new ViewQuestionModel(label, input, question));
				} else {
					pairs.add(new ViewQuestionModel(null, input, question));
				}
				groupView.addView(input);
				views.add(input);
			}
			// The terms group goes into bottomHolder instead of the container, but it is still
			// listed in extraViews.
			if (bottomHolder != null && group.getId() == QuestionGroupEnum.TERMS.getId()) {
				bottomHolder.addView(groupView);
			} else {
				container.addView(groupView);
			}
			if (extraViews != null) {
				extraViews.add(groupView);
			}
			// A page requested through pageToSet is shown only after the inputs exist, because
			// showPage updates them through pairs; 0 or an out-of-range value leaves the first
			// page showing.
			if (group.isMultiplePage() && group.pageToSet > 0 && group.pageToSet < group.getNumberOfPages()) {
				showPage(group, group.pageToSet);
			}
		}
		return views;
	}

	/**
	 * Uses the server's text, then the title of the matching QuestionEnum, then an empty string,
	 * and appends " *" for a required question, so a required question titled Name shows "Name *".
	 */
	private static String questionText(Context context, QuestionModel question) {
		String text = question.getText();
		if (text == null && QuestionEnum.getQuestion(question.getId()) != null) {
			text = context.getString(QuestionEnum.getQuestion(question.getId()).getTitleStringId());
		}
		return (text == null ? "" : text) + (question.isRequired() ? " *" : "");
	}

	/**
	 * Builds the input for the question's data type, and an unknown type falls back to a text
	 * field. Every input is tagged with its QuestionModel, shows the current answer, and reports
	 * changes to answered.
	 */
	private static View questionView(final Context context, final QuestionModel question) {
		QuestionTypeEnum type = QuestionTypeEnum.getQuestionType(question.getQuestionDataTypeId());
		if (type == null) {
			type = QuestionTypeEnum.TEXT;
		}
		View view;
		switch (type) {
		case PICKER:
		case YEAR_PICKER:
			List<String> values = new ArrayList<String>();
			// Choices come from the list named by the picker list id. A year picker with no list
			// offers this year and the next YEARS - 1 years, so for year Y it shows Y to Y+14; any
			// other picker with no list gets no choices.
			List<PickerOption> options = MyProfileData.PICKER_OPTION_LISTS.get(question.getQuestionPickerListId());
			if (options != null) {
				for (PickerOption option : options) {
					values.add(option.getPickerValue());
				}
			} else if (type == QuestionTypeEnum.YEAR_PICKER) {
				int year = Calendar.getInstance().get(Calendar.YEAR);
				for (int i = 0; i < YEARS; i++) {
					values.add(String.valueOf(year + i));
				}
			}
			Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// The stored answer is the position as text, not the value shown, so picking
					// the third choice answers "2".
					answered(context, question, String.valueOf(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			view = spinner;
			break;
		case CHECKBOX:
		case CLICKTHROUGH:
			CheckBox check = new CheckBox(context);
			check.setText(questionText(context, question));
			// A checkbox answers "1" or "0" (a debit card); accepting terms answers "true" or "false"
			final boolean digit = type == QuestionTypeEnum.CHECKBOX;
			// A missing answer is set to the unchecked value, so an untouched box still saves "0"
			// or "false".
			if (question.getAnswer() == null) {
				question.setAnswer(digit ? "0" : "false");
			}
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					answered(context, question, digit ? (checked ? "1" : "0") : String.valueOf(checked));
				}
			});
			// With a URL, a long press opens it through an ACTION_VIEW intent, while a normal tap
			// still toggles the box.
			if (question.getUrl() != null) {
				check.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(question.getUrl())));
						return true;
					}
				});
			}
			view = check;
			break;
		default:
			EditText edit = new EditText(context);
			// The type supplies the input type, and because every edit ends in afterTextChanged,
			// each keystroke updates the answer.
			edit.setInputType(type.getInputType());
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					answered(context, question, s.toString());
				}
			});
			view = edit;
		}
		view.setTag(question);
		// The listeners are already attached, so for a text field, filling in the stored answer
		// calls answered with the same value, which changes and marks nothing.
		showAnswer(view, question.getAnswer());
		return view;
	}

	/**
	 * Only a real change is recorded, with null and empty treated as the same. An edited encrypted
	 * question is added to the activity's modified set, which saveAnswers checks before
	 * encrypting. When the context is not a MyProfileBase, the answer still changes but nothing is
	 * marked.
	 */
	private static void answered(Context context, QuestionModel question, String answer) {
		String before = question.getAnswer() == null ? "" : question.getAnswer();
		if (!before.equals(answer)) {
			question.setAnswer(answer);
			Set<Integer> modified = context instanceof MyProfileBase ? ((MyProfileBase) context).getModifiedEncryptedQuestions() : null;
			if (question.isStoreEncrypted() && modified != null) {
				modified.add(question.getId());
			}
		}
	}

	/**
	 * Spinners read the answer as a position and ignore one outside 0 to count - 1. Checkboxes are
	 * checked for "1" or any case of "true". The CheckBox test must come before the TextView test,
	 * because a CheckBox is also a TextView.
	 */
	private static void showAnswer(View view, String answer) {
		if (view instanceof Spinner) {
			int position = Util.parseDigits(answer);
			Spinner spinner = (Spinner) view;
			if (position >= 0 && position < spinner.getCount()) {
				spinner.setSelection(position);
			}
		} else if (view instanceof CheckBox) {
			((CheckBox) view).setChecked("1".equals(answer) || Boolean.parseBoolean(answer));
		} else if (view instanceof TextView) {
			((TextView) view).setText(answer == null ? "" : answer);
		}
	}

	/**
	 * A plain TextView used as a button, padded 12dp on each side and half that above and below.
	 */
	private static TextView pagerButton(Context context, String text) {
		TextView button = new TextView(context);
		button.setText(text);
		int padding = Util.dpToPx(12, context);
		button.setPadding(padding, padding / 2, padding, padding / 2);
		return button;
	}

	/** Page numbers to choose a page, "+" to add one and "-" to remove the one shown. */
	private static void updatePager(final QuestionGroupModel group) {
		LinearLayout pager = group.getLinearPager();
		final Context context = pager.getContext();
		// The pager is rebuilt from scratch on every change, so the page numbers and buttons
		// always match the page count.
		pager.removeAllViews();
		for (int page = 0; page < group.getNumberOfPages(); page++) {
			TextView number = pagerButton(context, String.valueOf(page + 1));
			// The current page is marked selected and coloured with R.color.zapper_blue_color, and
			// the others are dark grey.
			number.setSelected(page == group.getCurrentPage());
			number.setTextColor(context.getResources().getColor(
					page == group.getCurrentPage() ? R.color.zapper_blue_color : android.R.color.darker_gray));
			final int shown = page;
			number.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(group, shown);
				}
			});
			pager.addView(number);
		}
		// Adding keeps the shown answers in the current page first, because loadPage then refills
		// the question models from whichever page is current.
		group.getBtnAdd().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepPage(group);
				group.addPage();
				loadPage(group);
			}
		});
		group.getBtnDelete().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike adding, no keepPage call comes first, so answers on screen that were not
				// kept are replaced by what loadPage reads.
				group.removePage();
				loadPage(group);
			}
		});
		// Each button is re-added only when canAddPage or canRemovePage allows it.
		if (group.canAddPage()) {
			pager.addView(group.getBtnAdd());
		}
		if (group.canRemovePage()) {
			pager.addView(group.getBtnDelete());
		}
		// In the wizard, the activity is told whether the group now has more than one page.
		if (context instanceof MyProfileWizard) {
			((MyProfileWizard) context).updateGroupPlural(group.getId(), group.getNumberOfPages() > 1);
		}
	}

	/** Copies the answers on screen into the page shown. */
	private static void keepPage(QuestionGroupModel group) {
		// Skipped for single-page groups, and when the current index has no page model, as with
		// current page 2 when only two pages exist.
		if (group.isMultiplePage() && group.getCurrentPage() < group.getPages().size()) {
			GroupPageModel page = group.getPages().get(group.getCurrentPage());
			for (QuestionModel question : group.getQuestions()) {
				page.answers.put(question.getId(), question.getAnswer());
			}
		}
	}

	/**
	 * Order matters: the shown answers are kept in the old page before the index moves; otherwise
	 * they would be lost or written into the new page.
	 */
	private static void showPage(QuestionGroupModel group, int page) {
		keepPage(group);
		group.setCurrentPage(page);
		loadPage(group);
	}

	/**
	 * Copies the current page's answers into the question models, refreshes only the inputs in
	 * pairs that belong to this group, then rebuilds the pager. A question missing from the page's
	 * map gets a null answer.
	 */
	private static void loadPage(QuestionGroupModel group) {
		GroupPageModel page = group.getPages().get(group.getCurrentPage());
		for (QuestionModel question : group.getQuestions()) {
			question.setAnswer(page.answers.get(question.getId()));
		}
		for (ViewQuestionModel pair : pairs) {
			if (group.getQuestions().contains(pair.question)) {
				showAnswer(pair.view, pair.question.getAnswer());
			}
		}
		updatePager(group);
	}

	/** Sets the answer to a question wherever the form holds it, on screen too. */
	public static void updateDetailWithFacebookValue(String value, QuestionEnum questionEnum,
			List<QuestionGroupModel> groups, List<View> views, SharedPreferences settings) {
		// A null value changes nothing, so a missing value never blanks an existing answer.
		if (value == null) {
			return;
		}
		for (QuestionGroupModel group : groups) {
			// Every group that holds the question is updated, not only the first.
			for (QuestionModel question : group.getQuestions()) {
				if (question.getId() == questionEnum.getId()) {
					question.setAnswer(value);
					if (views != null) {
						for (View view : views) {
							// Inputs are matched by identity with the QuestionModel they were
							// tagged with in questionView.
							if (view.getTag() == question) {
								showAnswer(view, value);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Asks for the e-mail the encryption key is kept under, stores it and saves again; cancelling
	 * leaves the answers unsaved.
	 */
	public static void askForEmailAndSave(final boolean backPressed, String email, final MyProfileBase base,
			final List<QuestionGroupModel> groups, final List<View> views,
			final SparseArray<SparseArray<QuestionModel>> sparse) {
		base.onAsyncTaskCompleteDismissDialog();
		final AlertDialog alert = new AlertDialog.Builder(base).create();
		View view = LayoutInflater.from(base).inflate(R.layout.zapper_dialog_email, null);
		final TextView txtEmail = (TextView) view.findViewById(R.id.txt_email);
		// A given e-mail fills the field in advance; null leaves it empty.
		if (email != null) {
			txtEmail.setText(email);
		}
		((TextView) view.findViewById(R.id.txt_confirm)).setText(R.string.menu_mail);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newEmail = txtEmail.getText().toString().trim();
				// An invalid address only shows a toast, and the dialog stays open for another
				// try.
				if (!Util.isEmail(newEmail)) {
					Util.mostrarToastShort(base, base.getString(R.string.zapper_error_email));
					return;
				}
				int personal = QuestionGroupEnum.PERSONAL.getId();
				// The address is committed at once to the preferences file named here, under the
				// personal group's e-mail key, before the form's models are updated.
				base.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE).edit()
						.putString(SettingsKey.getSettingsKey(QuestionEnum.EMAIL.getId(), personal), newEmail).commit();
				// Updates every matching question model and its input on screen.
				updateDetailWithFacebookValue(newEmail, QuestionEnum.EMAIL, groups, views, null);
				// The model in sparse is set too, in case it is not one of the objects reachable
				// through groups.
				if (sparse.get(personal) != null && sparse.get(personal).get(QuestionEnum.EMAIL.getId()) != null) {
					sparse.get(personal).get(QuestionEnum.EMAIL.getId()).setAnswer(newEmail);
				}
				alert.dismiss();
				// The dialog closes before the activity saves again, now that an e-mail is stored;
				// backPressed is passed on unchanged.
				base.saveAnswers(backPressed, true, true, backPressed);
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only closes the dialog: nothing is stored and no save runs.
				alert.cancel();
			}
		});
		// Zero spacing lets the custom layout fill the dialog.
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}
}
