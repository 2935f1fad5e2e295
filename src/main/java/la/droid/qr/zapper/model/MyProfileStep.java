/*
 * Maps a profile step number from 0 to 4 to what that screen shows: heading, progress image, sub
 * text and its colour, step label, lock icon and bottom button visibility and label. It also maps
 * the step to a question group id. Steps 1 to 3 are the personal, card and address question steps.
 * Any step number outside 0 to 4 falls back to blank strings, the base progress image, group id 0
 * and hidden buttons.
 */
package la.droid.qr.zapper.model;

import android.view.View;

import la.droid.qr.R;
import la.droid.qr.zapper.constant.QuestionGroupEnum;

public class MyProfileStep {

	/**
	 * The step methods never read this; they derive the group from step alone.
	 */
	private QuestionGroupEnum questionGroup;
	private int step;
	
	public MyProfileStep(int step) {
		setStep(step);
	}
	
	public int getDrawableLock() {
		// Only the card step, 2, gets the lock drawable; 0 means no icon.
		return this.getGroupId() == QuestionGroupEnum.CARD.getId() ? R.drawable.ic_opc_qr_crypt_no : 0;
	}
	
	public int getBackgroundForWhiteHolder() {
		// Step 4 gets a white background, and every other step gets transparent.
		return this.step == 4 ? android.R.color.white : android.R.color.transparent;
	}
	
	public int getHeading() {
        int res = R.string.blank;
        if (this.step == 0) {
            res = R.string.zapper_profile_wont_take_long;
        } else if (this.step == 1) {
            res = R.string.zapper_profile_getting_there;
        } else if (this.step == 2) {
            res = R.string.zapper_profile_almost_there;
        } else if (this.step == 3) {
            res = R.string.zapper_profile_finish_this;
        } else if (this.step == 4) {
            res = R.string.zapper_profile_you_did_it;
        }
        
        return res;
	}
	
	public int getProgressDrawable() {
        int res;
        // Steps 0 to 2 share the base progress image, while 3 and 4 each get their own.
        if (this.step == 3) {
            res = R.drawable.zapper_progress_2;
        } else if (this.step == 4) {
            res = R.drawable.zapper_progress_3;
        } else {
            res = R.drawable.zapper_progress;
        }
        return res;
	}
	
	public int getProgressSubText() {
        // Only the first and last steps carry sub text; steps 1 to 3 show the blank string.
        int res = R.string.blank;
        if (this.step == 0) {
            res = R.string.zapper_profile_data_encrypted;
        } else if (this.step == 4) {
            res = R.string.zapper_profile_congratulations;
        }
        return res;
	}
	
	public int getProgressSubTextColor() {
        int res = android.R.color.darker_gray;
        
        if (this.step == 4) {
            res = R.color.zapper_green_color;
        }
        
        return res;
	}
	
	public int getStepProgressText() {
        int res = R.string.blank;
        if (this.step == 0) {
            res = R.string.zapper_profile_progress_step_1;
        } else if (this.step == 1) {
            res = R.string.zapper_profile_progress_step_2;
        } else if (this.step == 2) {
            res = R.string.zapper_profile_progress_step_3;
        } else if (this.step == 3) {
            res = R.string.zapper_profile_progress_step_4;
        } 
        return res;
	}
	
	public int getGroupId() {
		// Returns 0 for steps outside 1 to 3, so comparing the result against any group id shown
		// here fails for those steps.
		int res = 0;
		if (this.step == 1) {
			res = QuestionGroupEnum.PERSONAL.getId();
		} else if (this.step == 2) {
			res = QuestionGroupEnum.CARD.getId();
		} else if (this.step == 3) {
			res = QuestionGroupEnum.ADDRESS.getId();
		}
		return res;
	}
	
	public QuestionGroupEnum getQuestionGroup() {
		return questionGroup;
	}

	public void setQuestionGroup(QuestionGroupEnum questionGroup) {
		this.questionGroup = questionGroup;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}
	
	public int getShowBottomButtons() {
        // The buttons are visible only on the question steps 1 to 3 and GONE otherwise.
        int visibility = View.GONE;
        
        switch (this.step) {
            case 1:
            case 2:
            case 3:
                visibility = View.VISIBLE;
                break;
            default:
                break;
        }
        
        return visibility;
	}

	public int getNextButtonText() {
		int res = R.string.blank;
		
		// Steps 1 and 2 show next and step 3 shows done; every other step gets the blank string.
		switch (this.step) {
		case 1:
		case 2:
			res = R.string.zapper_next;
			break;
		case 3:
			res = R.string.zapper_done;
			break;
		default:
			break;
		}
		
		return res;
	}
}
