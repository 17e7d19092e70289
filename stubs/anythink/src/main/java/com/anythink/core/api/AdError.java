// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;
    private final String platformCode;
    private final String platformMsg;

    public AdError(String code, String desc, String platformCode, String platformMsg) {
        this.code = code;
        this.desc = desc;
        this.platformCode = platformCode;
        this.platformMsg = platformMsg;
    }

    public String getFullErrorInfo() {
        return "code=" + code + ", desc=" + desc + ", platformCode=" + platformCode + ", platformMsg=" + platformMsg;
    }

    @Override
    public String toString() { return getFullErrorInfo(); }
}
