/*
 * Maps integer status codes to named update responses; codeOf scans every constant and returns
 * UNKNOWN (code 0) for any code with no match, such as 7 or -1.
 */
package com.jalvivex.agent.enumtype;

public enum ARUpdateStatusResponseCode {
    UNKNOWN(0),
    ACCEPTED(1),
    PENDING(2),
    DECLINED(3),
    NOTAVAILABLE(4)
    ;

    public int getCode() {
        return code;
    }

    private int code;
    private ARUpdateStatusResponseCode(int code) {
        this.code = code;
    }

    public static ARUpdateStatusResponseCode codeOf(int code) {
        for (ARUpdateStatusResponseCode value : ARUpdateStatusResponseCode.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
