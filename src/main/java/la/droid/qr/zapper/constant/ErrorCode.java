/*
 * Two HTTP status names paired with their numeric codes, which getCode returns.
 */
package la.droid.qr.zapper.constant;

public enum ErrorCode {
    HTTP_NOT_FOUND (404),
    HTTP_SERVICE_UNAVAILABLE (503);

    int code;
    ErrorCode(int code){
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
