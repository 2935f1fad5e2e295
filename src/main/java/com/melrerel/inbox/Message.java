/*
 * Maps a message row for ORMLite and builds one from a server JSON entry. FromJson fills every
 * column except read, which starts false and changes only through setRead, so read marks exist
 * only on the device. Inbox lists the rows through these getters.
 */
package com.melrerel.inbox;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.melrerel.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An inbox message as the server lists it (id, group, title, description, link to its page,
 * date, deleted), kept on the device with its read mark.
 */
@DatabaseTable(tableName = "message")
public class Message {

	/**
	 * The server's id is the primary key, so the device never generates row ids of its own.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long groupId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String description;
	@DatabaseField
	private String link;
	@DatabaseField
	private String date;
	@DatabaseField
	private boolean read;
	@DatabaseField
	private boolean deleted;

	Message() {
		// for ORMLite
	}

	/** The message a server list entry describes, or null when it lacks its id. */
	public static Message FromJson(JSONObject json) {
		try {
			Message message = new Message();
			// getLong throws when id is missing or not a number, and that is the only way FromJson
			// returns null; every other field uses an opt call with a fallback.
			message.id = json.getLong("id");
			// Without a groupId the message forms its own group: id 42 gives groupId 42.
			message.groupId = json.optLong("groupId", message.id);
			message.title = json.optString("title");
			message.description = json.optString("description");
			message.link = json.optString("link");
			message.date = json.optString("date");
			message.deleted = json.optBoolean("deleted");
			return message;
		} catch (JSONException e) {
			Utils.DebugException(e);
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
