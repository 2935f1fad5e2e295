/*
 * Has setters only, and Gson writes SessionId, Data and TaskId. TaskId is 0 if unset, and null
 * strings are left out under Gson's default settings.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The user's data handed to a merchant session for a task.
 */
public class CreateSessionDataRequest {

	@SerializedName("SessionId")
	private String sessionId;
	@SerializedName("Data")
	private String data;
	@SerializedName("TaskId")
	private int taskId;

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
}
