package com.obnotix.im;

public class IMInfo {
    public String appKey;
    public String secretToken;
    public String openID;
    public String domain;
    public String org;
    public boolean isRegisterIM;
}
