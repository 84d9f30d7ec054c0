/*
 * Maps integer codes to app update states; valuesOfCode returns the matching constant, or NEWEST
 * for any unmatched code, so both 5 and 0 give NEWEST.
 */
package com.jalvivex.agent.enumtype;

public enum AppStatusEnum   {
    NEWEST(0),
    FORCE_UPDATE(1),
    SUGGEST_UPDATE(2),
    ;
    AppStatusEnum(int code){
        this.code = code;
    }

    private int code;

    public int getCode() {
        return code;
    }

    public static AppStatusEnum valuesOfCode(int code) {
        for (AppStatusEnum value : AppStatusEnum.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return NEWEST;
    }

}
