/*
 * Both maps are final and keyed by question id, so callers fill them in place; SparseArray.get
 * gives null for a question with no entry.
 */
package la.droid.qr.zapper.model;

import android.util.SparseArray;

/**
 * One page of a group that holds several (a second address or card): its answers by question id,
 * and the stored encrypted ones.
 */
public class GroupPageModel {

	public final SparseArray<String> answers = new SparseArray<String>();
	public final SparseArray<String> encrypted = new SparseArray<String>();
}
