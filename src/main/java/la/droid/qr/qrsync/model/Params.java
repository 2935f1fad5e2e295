/*
 * A Hashtable of request parameters keyed by each enum constant's wire name; addParam returns
 * this, so calls can be chained.
 */
package la.droid.qr.qrsync.model;

import java.util.Hashtable;

public class Params extends Hashtable<String, String> {

	public Params(ParamsEnum param, String value) {
		addParam(param, value);
	}

	public Params addParam(ParamsEnum param, int value) {
		// An int is stored as its decimal string, e.g. 20 becomes "20".
		return addParam(param, "" + value);
	}

	/**
	 * Hashtable refuses null values, so passing null here throws NullPointerException.
	 */
	public Params addParam(ParamsEnum param, String value) {
		put(param.getValue(), value);
		return this;
	}
}
