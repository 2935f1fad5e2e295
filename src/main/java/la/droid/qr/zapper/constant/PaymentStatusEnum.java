/*
 * Payment statuses, each with a numeric id, a title string resource, a colour resource and two
 * flags. Only SUCCESS and FAILED are final, and VALIDATION_ERROR is the only status with isCreated
 * false. The constructor takes the colour before the flags, which differs from the field order.
 */
package la.droid.qr.zapper.constant;

import la.droid.qr.R;

public enum PaymentStatusEnum {

    SUCCESS(1, R.string.zapper_payment_status_success, R.color.s2p_success, true, true),
    FAILED(2, R.string.zapper_payment_status_failed, R.color.s2p_fail, true, true),
    PENDING(3, R.string.zapper_payment_status_pending, R.color.s2p_blue, false, true),
    VALIDATION_ERROR(4, R.string.zapper_payment_status_validation_error, R.color.s2p_blue, false, false),
    PROCESSING(5, R.string.zapper_payment_status_processing, R.color.s2p_blue, false, true),
    TDSECURE(6, R.string.zapper_3d_secure, R.color.s2p_blue, false, true);

    private int id;
    private int titleStringId;

    private boolean isFinal;
    private boolean isCreated;

    private int color;

    private PaymentStatusEnum(int id, int titleStringId, int color, boolean isFinal, boolean isCreated) {
        this.id = id;
        this.titleStringId = titleStringId;
        this.isFinal = isFinal;
        this.isCreated = isCreated;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getTitleStringId() {
        return titleStringId;
    }

    public int getColor() {
        return color;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Scans all six values in order; an unknown id such as 7 returns null, so callers must check
     * for null.
     */
    public static PaymentStatusEnum getStatus(int id){
        for(PaymentStatusEnum pse : PaymentStatusEnum.values()){
            if(pse.getId() == id) return pse;
        }
        return null;
    }
}
