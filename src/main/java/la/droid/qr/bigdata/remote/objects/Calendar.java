/*
 * Event fields, all strings, under Summary, Start, End, Location and Description. No parsing or
 * format check happens here, so start and end reach the server in whatever form the caller set.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned event, as the statistics server receives it.
 */
public class Calendar implements Serializable {

	@SerializedName("Summary")
	private String summary;

	@SerializedName("Start")
	private String start;

	@SerializedName("End")
	private String end;

	@SerializedName("Location")
	private String location;

	@SerializedName("Description")
	private String description;

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
