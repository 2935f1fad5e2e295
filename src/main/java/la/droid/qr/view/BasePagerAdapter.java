/*
 * Pager adapter skeleton. The ViewGroup entry points cast the container to View and forward to
 * View-typed hooks that subclasses override. instantiateItem and destroyItem throw unless
 * overridden, while the update and primary-item hooks do nothing by default. Subclasses must
 * supply getCount and isViewFromObject, and data set observers are kept in a single
 * DataSetObservable.
 */
package la.droid.qr.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePagerAdapter {

	/**
	 * observable holds the data set observers registered with this adapter.
	 */
	private DataSetObservable observable = new DataSetObservable();

	/**
	 * The cast to View always succeeds, since every ViewGroup is a View.
	 */
	public void startUpdate(ViewGroup container) {
		startUpdateView((View) container);
	}

	public Object instantiateItemIn(ViewGroup container, int position) {
		return instantiateItem((View) container, position);
	}

	public void destroyItemIn(ViewGroup container, int position, Object object) {
		destroyItem((View) container, position, object);
	}

	public void setPrimaryItemIn(ViewGroup container, int position, Object object) {
		setPrimaryItem((View) container, position, object);
	}

	public void finishUpdate(ViewGroup container) {
		finishUpdateView((View) container);
	}

	public void startUpdateView(View container) {}

	/**
	 * Subclasses must override this, or the first page creation throws
	 * UnsupportedOperationException.
	 */
	public Object instantiateItem(View container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	/**
	 * Also required; removing any page throws unless this is overridden.
	 */
	public void destroyItem(View container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	public void setPrimaryItem(View container, int position, Object object) {}

	public void finishUpdateView(View container) {}

	public abstract int getCount();

	public abstract boolean isViewFromObject(View v, Object object);

	/**
	 * Each page takes the full width by default.
	 */
	public float getPageWidth(int position) {
		return 1.f;
	}

	public float getPageOffset(int position) {
		return 1.f;
	}

	/**
	 * No state is saved by default, and restoreState ignores whatever it is given.
	 */
	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {}

	/**
	 * Returns -1 for every object unless overridden.
	 */
	public int getItemPosition(Object object) {
		return -1;
	}

	/**
	 * Package-private, so only classes in this package can register or unregister observers.
	 */
	void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

}
