/*
 * Adds nothing; all service work comes from lib.wid.UpdateBizCardWidgetService.
 */
package la.droid.qr.wid;

public class UpdateBizCardWidgetService extends la.droid.lib.wid.UpdateBizCardWidgetService {
}
