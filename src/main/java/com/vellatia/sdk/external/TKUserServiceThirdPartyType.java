/*
 * Names the third-party account kinds, each tied to a lowercase string.
 */
package com.vellatia.sdk.external;

public enum TKUserServiceThirdPartyType {

    APPLE("apple"),

    FACEBOOK("facebook"),

    GOOGLE("google"),

    INSTAGRAM("instagram");



    private String type;


    /**
     * Exact, case-sensitive match on the string; an unknown or null argument returns null, since
     * equals on a non-null string with null is false.
     */
    public static TKUserServiceThirdPartyType getByType(String type){
        TKUserServiceThirdPartyType[] types = TKUserServiceThirdPartyType.values();
        for (TKUserServiceThirdPartyType thirdPartyType : types) {
            if (thirdPartyType.getType().equals(type)) {
                return thirdPartyType;
            }
        }
        return null;
    }

    TKUserServiceThirdPartyType(String type) {
        this.type = type;
    }


    public String getType() {
        return type;
    }
}
