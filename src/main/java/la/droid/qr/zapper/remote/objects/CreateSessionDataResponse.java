/*
 * Gson maps IsSuccess and NavigationOptions, and the getter takes its name from the field. A
 * missing IsSuccess reads as false and a missing list as null.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A merchant session's answer: success and where the user may go next.
 */
public class CreateSessionDataResponse {

	@SerializedName("IsSuccess")
	private boolean isSuccess;
	@SerializedName("NavigationOptions")
	private List<NavigationOption> navigationOptions;

	public boolean isIsSuccess() {
		return isSuccess;
	}

	public List<NavigationOption> getNavigationOptions() {
		return navigationOptions;
	}
}
