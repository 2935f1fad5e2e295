/*
 * Holds one question group's questions with its paging state and the widgets that control it. Card
 * and the three address groups can have several GroupPageModel pages, which addPage and removePage
 * grow and shrink within limits while keeping currentPage on a valid page. Other groups have a
 * null pages list and count as one page.
 */
package la.droid.qr.zapper.model;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.zapper.constant.QuestionGroupEnum;

public class QuestionGroupModel {

	private QuestionGroupEnum group;
	private List<QuestionModel> questions;
	private List<GroupPageModel> pages;
	private int currentPage = 0;
	/**
	 * The constructor reads this while it still holds its default true, so whether pages is
	 * allocated depends only on the group.
	 */
	private boolean multipageEnabled = true;
	private boolean saveOnMyProfile = true;
	
	public static final int MAX_PAGES = 3;
	
	public int pageToSet = -1;
	
	private TextView btnAdd;
	private TextView btnDelete;
	private LinearLayout linearPager;
	
	private CheckBox pageAddressDefault;
	private Spinner pageAddressKind;
	private CheckBox checkSaveGroup;

	public QuestionGroupModel(QuestionGroupEnum group, List<QuestionModel> questions) {
		super();
		this.group = group;
		this.questions = questions;
		
		if (this.isMultiplePage()) {
			pages = new ArrayList<GroupPageModel>();
		} else {
			pages = null;
		}
	}
	
	public QuestionGroupEnum getGroup() {
		return group;
	}

	public void setGroup(QuestionGroupEnum group) {
		this.group = group;
	}

	public List<QuestionModel> getQuestions() {
		return questions;
	}

	public void setQuestions(List<QuestionModel> questions) {
		this.questions = questions;
	}
	
	public int getId() {
		return this.group.getId();
	}

	public List<GroupPageModel> getPages() {
		return pages;
	}

	public void setPages(List<GroupPageModel> pages) {
		this.pages = pages;
	}
	
	/**
	 * The ADDRESS group allows 6 pages and every other group 3. For example, a card group at 3
	 * pages cannot add, while an address group at 3 can. For a group that is not multi-page, the
	 * && stops before pages.size() runs.
	 */
	public boolean canAddPage() {
		int maxPages = 3;
		if (getId() == QuestionGroupEnum.ADDRESS.getId()) {
			maxPages = 6;
		}
		boolean canAdd = (isMultiplePage() && pages.size() < maxPages);
		return canAdd;
	}
	
	public boolean canRemovePage() {
		// Refuses to drop the last page, so removePage never empties the list.
		return (isMultiplePage() && pages.size() > 1);
	}
	
	public int getNumberOfPages() {
		// Counts a null or empty pages list as one page, which covers single-page groups and
		// multi-page groups before their first addPage.
		if (pages != null && pages.size() > 0) {
			return pages.size();
		}
		return 1;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	public boolean isMultiplePage() {
		boolean isMultiplePage = false;
		if (isMultipageEnabled()) {
			isMultiplePage = (group.getId() == QuestionGroupEnum.ADDRESS.getId() || 
						group.getId() == QuestionGroupEnum.BILLING_ADDRESS.getId() || 
						group.getId() == QuestionGroupEnum.SHIPPING_ADDRESS.getId() || 
						group.getId() == QuestionGroupEnum.CARD.getId());
		}
		return isMultiplePage;
	}
	
	public void addPage() {
		if (canAddPage()) {
			GroupPageModel pageModel = new GroupPageModel();
			pages.add(pageModel);
			// The newly added page becomes the current one.
			setCurrentPage(pages.size() - 1);
		}
	}
	
	public GroupPageModel removePage() {
		
		GroupPageModel page = null;
		
		if (canRemovePage()) {
			// Removes the current page. If it was the last one, the index steps back: with 3 pages
			// and currentPage 2, the result is 2 pages with currentPage 1. Otherwise the same
			// index now names the following page. Returns null when nothing was removed.
			page = pages.remove(currentPage);
			
			if (currentPage >= pages.size()) {
				setCurrentPage(pages.size() - 1);
			}
		}
		return page;
	}

	public TextView getBtnAdd() {
		return btnAdd;
	}

	public void setBtnAdd(TextView btnAdd) {
		this.btnAdd = btnAdd;
	}

	public TextView getBtnDelete() {
		return btnDelete;
	}

	public void setBtnDelete(TextView btnDelete) {
		this.btnDelete = btnDelete;
	}

	public LinearLayout getLinearPager() {
		return linearPager;
	}

	public void setLinearPager(LinearLayout linearPager) {
		this.linearPager = linearPager;
	}

	public boolean isMultipageEnabled() {
		return multipageEnabled;
	}

	public void setMultipageEnabled(boolean multipageEnabled) {
		this.multipageEnabled = multipageEnabled;
	}

	public boolean isSaveOnMyProfile() {
		return saveOnMyProfile;
	}

	public void setSaveOnMyProfile(boolean saveOnMyProfile) {
		this.saveOnMyProfile = saveOnMyProfile;
	}

	public CheckBox getPageAddressDefault() {
		return pageAddressDefault;
	}

	public void setPageAddressDefault(CheckBox pageAddressDefault) {
		this.pageAddressDefault = pageAddressDefault;
	}

	public Spinner getPageAddressKind() {
		return pageAddressKind;
	}

	public void setPageAddressKind(Spinner pageAddressKind) {
		this.pageAddressKind = pageAddressKind;
	}

	public CheckBox getCheckSaveGroup() {
		return checkSaveGroup;
	}

	public void setCheckSaveGroup(CheckBox checkSaveGroup) {
		this.checkSaveGroup = checkSaveGroup;
	}
	
}
