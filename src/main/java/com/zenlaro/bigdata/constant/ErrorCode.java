/*
 * Enum pairing two HTTP error names with their numeric status codes.
 */
package com.zenlaro.bigdata.constant;

public enum ErrorCode {
    HTTP_NOT_FOUND(404),
    HTTP_SERVICE_UNAVAILABLE(503);
    int code;

    ErrorCode(int _code) {
        code = _code;
    }

}
