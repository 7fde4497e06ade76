/*
 * Maps each SDK outcome to a fixed integer: negatives for local failures, 200 for success, and
 * larger values for user, archive, mail and reward results.
 */
package com.vellatia.sdk.external;

public enum TKUserServiceCode {


    /**
     * setUserId reports this when the id is empty, before any request is made.
     */
    PARAMS_INVALID(-2),

    SDK_INTERNAL_ERROR(-1),

    SUCCESS(200),

    USER_NOT_FOUND(20000),
    USER_NOT_LOGIN(20001),
    USER_FORCE_SIGNUP(20002),
    THIRD_PARTY_ACCOUNT_NOT_LINKED(20100),
    THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED(20201),
    ARCHIVE_BEHIND(40401),
    USER_NO_ARCHIVE(40404),
    USER_EMPTY_ARCHIVE(40405),

    MAIL_NOT_EXIST(70001),
    MAIL_EXPIRED(70002),
    MAIL_OTHER_ERROR(70009),

    REWARD_CLAIMED(70011),
    REWARD_MAIL_NOT_EXIST(70012),
    REWARD_NOT_MATCH(70013),
    REWARD_MAIL_EXPIRED(70014),
    REWARD_OTHER_ERROR(70019);


    private int code;

    /**
     * Scans all constants in order and returns null when no constant carries the given code, so
     * callers must check for null.
     */
    public static TKUserServiceCode getByCode(int code){
        TKUserServiceCode[] errors = TKUserServiceCode.values();
        for (TKUserServiceCode error : errors) {
            if (error.getCode() == code) {
                return error;
            }
        }
        return null;
    }

    TKUserServiceCode(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }
}
