/*
 * Keeps app settings and login state in the private SharedPreferences file "configure" and mirrors
 * each value in a field, so reads after the first skip the file. Getters load lazily: while a
 * field still holds its unset marker (null, -1 or 0), they read the preference once and cache it.
 * With no preferences, they return the field alone. Setters write through an editor and change the
 * field only after commit() succeeds, returning that result. Login and IM values share one
 * LoginInfo object, clearLogin resets them key by key, and setConfigure and getConfigure give
 * free-form string keys their own map cache.
 */
package com.obnotix.common_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Class: ConfigureService
 * Function:配置服务
 * <p/>
 */
public class ConfigureService {
    // 用于存储配置项的Shared Preferences
    private SharedPreferences mconf = null;
    // 上下文环境
    private Context mcontext = null;
    // 登录信息
    private LoginInfo mlogin = null;
    // 当前域名
    private String mwebsite = null;

    // 用于存储session是否有效
    private boolean mkeyValid = false;
    // 配置项的内存缓存
    private HashMap<String, String> mconfHash = null;

    // 通知相关的资源
    private long mprenotifierID = -1;
    /**
     * 0 means not loaded yet; getNotifierTime rereads the preference while it stays 0.
     */
    private long mnotifierTime = 0;
    /**
     * -1 means not loaded; a missing preference loads as 0, and that value then sticks.
     */
    private long mnotifierID = -1;
    /**
     * null means not loaded; getNotifierName loads an empty string when the key is missing.
     */
    private String mnotifierName = null;

    // 字体设置信息
    private boolean misFontCustom;
    /**
     * Font loaded from assets, or Typeface.DEFAULT when loading fails; mfont points to it only
     * while misFontCustom is true.
     */
    private Typeface mfontCustom;
    private Typeface mfont;

    // 本地的assets路径
    public final static String ASSETPATH = "file:///android_asset/";
    // 当前支持的目录名称
    public final static String H5PATH = ASSETPATH + "phpwind-native-h5/";
    public final static String H5APATH = "phpwind-native-h5/";

    /**
     * With a null context, mconf stays null: the guarded setters then return false without
     * writing, and the guarded getters return only the in-memory fields.
     */
    public ConfigureService(Context context) {
        this.mcontext = context;

        // 实例化配置文件
        if (context != null)
            this.mconf = context.getSharedPreferences("configure",
                    Context.MODE_PRIVATE);

        // A stored custom site URL wins; with none stored, or with no preferences, the default
        // from GlobalConfigure is used.
        mwebsite = (this.mconf != null) ? this.mconf.getString(ConfigureItem.WEBURL, null) : null;
        // 首先查看是否有自定义域名，如果有，则使用否则使用默认域名
        if (null == mwebsite) {
            mwebsite = GlobalConfigure.getInstance().getWebSite();
        }

        mconfHash = new HashMap<String, String>();
        // LoginInfo starts with every field unloaded, so each login getter reads its preference on
        // first use.
        mlogin = new LoginInfo();

        // 初始化默认字体
        initFont();
    }

    private void initFont() {
        // Any failure, such as a missing font asset or a null mcontext, lands in the catch and
        // leaves the default typeface with custom off.
        try {
            this.mfont = Typeface.DEFAULT;
            // 获取自定义字体
            this.mfontCustom = Typeface.createFromAsset(mcontext.getAssets(),
                    H5APATH + "font/fzxh.ttf");
            if (mconf != null)
                this.misFontCustom = mconf.getBoolean(ConfigureItem.FONTCUSTOM,
                        false);
            else
                this.misFontCustom = false;
        } catch (Exception e) {
            this.mfontCustom = Typeface.DEFAULT;
            this.misFontCustom = false;
        }

        // 设定字体
        if (misFontCustom)
            this.mfont = mfontCustom;
    }

    public Typeface getFont() {
        return this.mfont;
    }

    public boolean isFontCustom() {
        return this.misFontCustom;
    }

    /**
     * Persists the choice and switches mfont only after commit succeeds. If the asset failed to
     * load, mfontCustom is already DEFAULT, so passing true changes nothing visible.
     */
    public boolean setFont(boolean isCustom) {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putBoolean(ConfigureItem.FONTCUSTOM, isCustom);
            if (editor.commit()) {
                this.misFontCustom = isCustom;
                if (isCustom)
                    this.mfont = mfontCustom;
                else
                    this.mfont = Typeface.DEFAULT;
                reVal = true;
            }
        }
        return reVal;
    }

    // 设置域名
    public synchronized boolean setWebsiteURL(String url) {
        // The new URL takes effect in memory only after commit succeeds; on failure, or without
        // preferences, the old one stays.
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putString(ConfigureItem.WEBURL, url);
            if (editor.commit()) {
                mwebsite = url;
                reVal = true;
            }
        }
        return reVal;
    }

    // 获得当前域名
    public synchronized String getWebsiteURL() {
        return mwebsite;
    }

    // 清除域名
    public synchronized boolean clearWebsiteURL() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.WEBURL);
            if (editor.commit()) {
                // Falls back to the same default the constructor uses when no custom URL is
                // stored.
                mwebsite = GlobalConfigure.getInstance().getWebSite();
                reVal = true;
            }
        }
        return reVal;
    }

    // 清除所有登录相关的数据
    public synchronized void clearLogin() {
        // Clears the login name, user ID, security key and four IM values; the portrait URL, the
        // IM org and isRegisterIM are left untouched. Each clear commits on its own, so a failure
        // midway leaves the earlier ones cleared.
        if (mconf != null) {
            clearLoginUser();
            clearLoginUserID();
            clearSecurityKey();
            clearIMOpenId();
            clearIMSecretToken();
            clearIMAppKey();
            clearIMDomain();
        }
    }

    public synchronized void setIsRegisterIM(boolean isregister) {
        // Held only in memory and not written to preferences, so it starts as false in each new
        // ConfigureService.
        mlogin.imLoginInfo.isRegisterIM = isregister;
    }

    public synchronized boolean getIsRegisterIM() {
        return mlogin.imLoginInfo.isRegisterIM;
    }

    public synchronized boolean setIMORG(String org) {
        boolean reVal = false;
        if (mconf != null) {
            // Null is treated as a request to delete the key, so the stored and cached values both
            // go back to null.
            if (org == null) {
                reVal = clearIMOrg();
            } else {
                SharedPreferences.Editor editor = mconf.edit();
                editor.putString(ConfigureItem.IMORG, org);
                if (editor.commit()) {
                    mlogin.imLoginInfo.imOrg = org;
                    reVal = true;
                }
            }
        }
        return reVal;
    }

    public synchronized String getIMOrg() {
        if (mconf == null) {
            return mlogin.imLoginInfo.imOrg;
        }
        try {
            // null marks an unloaded value, so the preference is read on first use. A key holding
            // a non-string value throws ClassCastException, which is swallowed and leaves the
            // field null.
            if (mlogin.imLoginInfo.imOrg == null) {
                mlogin.imLoginInfo.imOrg = mconf.getString(ConfigureItem.IMORG, null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.imLoginInfo.imOrg;
    }

    public synchronized boolean clearIMOrg() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.IMORG);
            if (editor.commit()) {
                mlogin.imLoginInfo.imOrg = null;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean setIMDomain(String domain) {
        boolean reVal = false;
        if (mconf != null) {
            if (domain == null) {
                // Same null-means-clear rule as setIMORG; the other IM setters and setSecurityKey
                // follow it too.
                reVal = clearIMDomain();
            } else {
                SharedPreferences.Editor editor = mconf.edit();
                editor.putString(ConfigureItem.IMDOMAIN, domain);
                if (editor.commit()) {
                    mlogin.imLoginInfo.imDomain = domain;
                    reVal = true;
                }
            }
        }
        return reVal;
    }

    public synchronized String getIMDomain() {
        if (mconf == null) {
            return mlogin.imLoginInfo.imDomain;
        }
        try {
            if (mlogin.imLoginInfo.imDomain == null) {
                mlogin.imLoginInfo.imDomain = mconf.getString(ConfigureItem.IMDOMAIN,
                        null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.imLoginInfo.imDomain;
    }

    public synchronized boolean clearIMDomain() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.IMDOMAIN);
            if (editor.commit()) {
                mlogin.imLoginInfo.imDomain = null;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean setIMAppKey(String appkey) {
        boolean reVal = false;
        if (mconf != null) {
            if (appkey == null) {
                reVal = clearIMAppKey();
            } else {
                SharedPreferences.Editor editor = mconf.edit();
                editor.putString(ConfigureItem.IMAPPKEY, appkey);
                if (editor.commit()) {
                    mlogin.imLoginInfo.imAppKey = appkey;
                    reVal = true;
                }
            }
        }
        return reVal;
    }

    public synchronized String getIMAppKey() {
        if (mconf == null) {
            return mlogin.imLoginInfo.imAppKey;
        }
        try {
            if (mlogin.imLoginInfo.imAppKey == null) {
                mlogin.imLoginInfo.imAppKey = mconf.getString(ConfigureItem.IMAPPKEY,
                        null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.imLoginInfo.imAppKey;
    }

    public synchronized boolean clearIMAppKey() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.IMAPPKEY);
            if (editor.commit()) {
                mlogin.imLoginInfo.imAppKey = null;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean setIMSecretToken(String secrettoken) {
        boolean reVal = false;
        if (mconf != null) {
            if (secrettoken == null) {
                reVal = clearIMSecretToken();
            } else {
                SharedPreferences.Editor editor = mconf.edit();
                editor.putString(ConfigureItem.IMSECRETTOKEN, secrettoken);
                if (editor.commit()) {
                    mlogin.imLoginInfo.imSecretToken = secrettoken;
                    reVal = true;
                }
            }
        }
        return reVal;
    }

    public synchronized String getIMSecretToken() {
        if (mconf == null) {
            return mlogin.imLoginInfo.imSecretToken;
        }
        try {
            if (mlogin.imLoginInfo.imSecretToken == null) {
                mlogin.imLoginInfo.imSecretToken = mconf.getString(ConfigureItem.IMSECRETTOKEN, null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.imLoginInfo.imSecretToken;
    }

    public synchronized boolean clearIMSecretToken() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.IMSECRETTOKEN);
            if (editor.commit()) {
                mlogin.imLoginInfo.imSecretToken = null;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean setIMOpenId(String imopenid) {
        boolean reVal = false;
        if (mconf != null) {
            if (imopenid == null) {
                reVal = clearIMOpenId();
            } else {
                SharedPreferences.Editor editor = mconf.edit();
                editor.putString(ConfigureItem.IMOPENID, imopenid);
                if (editor.commit()) {
                    mlogin.imLoginInfo.imOpenId = imopenid;
                    reVal = true;
                }
            }
        }
        return reVal;
    }

    public synchronized String getIMOpenId() {
        if (mconf == null) {
            return mlogin.imLoginInfo.imOpenId;
        }
        try {
            if (mlogin.imLoginInfo.imOpenId == null) {
                mlogin.imLoginInfo.imOpenId = mconf.getString(ConfigureItem.IMOPENID, null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.imLoginInfo.imOpenId;
    }

    public synchronized boolean clearIMOpenId() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.IMOPENID);
            if (editor.commit()) {
                mlogin.imLoginInfo.imOpenId = null;
                reVal = true;
            }
        }
        return reVal;
    }

    // 获得登录的key值
    public synchronized String getSecurityKey() {
        if (mconf == null) {
            return mlogin.securityKey;
        }
        try {
            // Same lazy read as the IM getters; after clearSecurityKey the field is null again, so
            // the next call rereads and finds the key gone.
            if (mlogin.securityKey == null) {
                mlogin.securityKey = mconf.getString(ConfigureItem.SECURITYKEY, null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.securityKey;
    }

    // 设置登录key值
    public synchronized boolean setSecurityKey(String securitykey) {
        boolean reVal = false;
        if (mconf != null) {
            if (securitykey == null) {
                reVal = clearSecurityKey();
            } else {
                SharedPreferences.Editor editor = mconf.edit();
                editor.putString(ConfigureItem.SECURITYKEY, securitykey);
                if (editor.commit()) {
                    mlogin.securityKey = securitykey;
                    reVal = true;
                }
            }
        }
        return reVal;
    }

    // 清除登录key值
    public synchronized boolean clearSecurityKey() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.SECURITYKEY);
            if (editor.commit()) {
                mlogin.securityKey = null;
                reVal = true;
            }
        }
        return reVal;
    }

    // 用户头像Url
    public synchronized String getUserPortraitUrl() {
        if (mconf == null) {
            return mlogin.userPortraitUrl;
        }
        try {
            if (mlogin.userPortraitUrl == null) {
                mlogin.userPortraitUrl = mconf.getString(
                        ConfigureItem.LOGINUSERPORTRAITURL, null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.userPortraitUrl;
    }

    // 设置用户头像Url
    public synchronized boolean setUserPortraitUrl(String UserPortraitUrl) {
        boolean reVal = false;
        // Unlike the IM setters, a null URL is rejected with false instead of clearing the stored
        // one.
        if (mconf != null && UserPortraitUrl != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putString(ConfigureItem.LOGINUSERPORTRAITURL, UserPortraitUrl);
            if (editor.commit()) {
                mlogin.userPortraitUrl = UserPortraitUrl;
                reVal = true;
            }
        }
        return reVal;
    }

    // 获得当前登录用户名
    public synchronized String getLoginUser() {
        if (mconf == null) {
            return mlogin.userName;
        }
        try {
            if (mlogin.userName == null) {
                mlogin.userName = mconf.getString(ConfigureItem.LOGINUSER, null);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.userName;
    }

    // 切换用户时候统一设置
    public synchronized boolean setLoginUser(String loginuser) {
        boolean reVal = false;
        // A null name returns false; clearLoginUser is the way to remove it.
        if (mconf != null && loginuser != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putString(ConfigureItem.LOGINUSER, loginuser);
            if (editor.commit()) {
                mlogin.userName = loginuser;
                reVal = true;
            }
        }
        return reVal;
    }

    // 清理当前登录用户名
    public synchronized boolean clearLoginUser() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.LOGINUSER);
            if (editor.commit()) {
                mlogin.userName = null;
                reVal = true;
            }
        }
        return reVal;
    }

    // 获得当前登录用户ID
    public synchronized int getLoginUserID() {
        if (mconf == null) {
            return mlogin.userID;
        }
        try {
            // -1 is both the unloaded marker and the stored default, so with no saved ID every
            // call rereads the preference and returns -1.
            if (mlogin.userID == -1) {
                mlogin.userID = mconf.getInt(ConfigureItem.LOGINUSERID, -1);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mlogin.userID;
    }

    // 设置用户ID
    public synchronized boolean setLoginUserID(int loginuserID) {
        boolean reVal = false;
        // Negative IDs are refused, which keeps -1 free to mean no user.
        if (mconf != null && loginuserID >= 0) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putInt(ConfigureItem.LOGINUSERID, loginuserID);
            if (editor.commit()) {
                mlogin.userID = loginuserID;
                reVal = true;
            }
        }
        return reVal;
    }

    // 清理当前登录用户ID
    public synchronized boolean clearLoginUserID() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.LOGINUSERID);
            if (editor.commit()) {
                // Reset to -1 so getLoginUserID treats it as unset.
                mlogin.userID = -1;
                reVal = true;
            }
        }
        return reVal;
    }

    // 获得通知时间
    public synchronized long getNotifierTime() {
        // 优先返回内存中的数据
        if (mconf == null) {
            return mnotifierTime;
        }
        try {
            // A stored time of 0 cannot be told apart from unloaded, so it is reread on each call;
            // unlike the other getters, any exception is swallowed here.
            if (mnotifierTime == 0) {
                mnotifierTime = mconf.getLong(ConfigureItem.NOTIFIERTIME,
                        0);
            }
        } catch (Exception ex) {
            // ignore
        }

        return mnotifierTime;
    }

    /*
        设置通知相关的id、名称及时间，如果传递的名称为null，则保留之前的名称
     */
    public synchronized boolean setNotifier(long notifierID,
                                            String notifierName, long time) {
        boolean reVal = false;
        // Negative times are refused. ID, time and any name go into one commit, so they persist
        // together or not at all.
        if (mconf != null && time >= 0) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putLong(ConfigureItem.NOTIFIERID,
                    notifierID);
            editor.putLong(ConfigureItem.NOTIFIERTIME,
                    time);
            if (notifierName != null) {
                editor.putString(ConfigureItem.NOTIFIERNAME,
                        notifierName);
            }

            // Memory follows disk only on success. With a null name, mnotifierName keeps whatever
            // was cached, even null, so getNotifierName may still read the older stored name.
            if (editor.commit()) {
                mnotifierTime = time;
                mnotifierID = notifierID;
                if (notifierName != null) {
                    mnotifierName = notifierName;
                }
                reVal = true;
            }
        }

        return reVal;
    }

    public synchronized long getPreNotifierID() {
        // 优先返回内存中的数据
        if (mconf == null) {
            return mprenotifierID;
        }
        try {
            // -1 is both the marker and the default, so with nothing stored the preference is
            // reread on each call.
            if (mprenotifierID == -1) {
                mprenotifierID = mconf.getLong(
                        ConfigureItem.PRENOTIFIERID, -1);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mprenotifierID;
    }

    public synchronized boolean setPreNotifierID(long notifierID) {
        boolean reVal = false;
        // Negative IDs are refused so that -1 keeps meaning none stored.
        if (mconf != null && notifierID >= 0) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putLong(ConfigureItem.PRENOTIFIERID, notifierID);
            if (editor.commit()) {
                mprenotifierID = notifierID;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean clearPreNotifierID() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.PRENOTIFIERID);
            if (editor.commit()) {
                mprenotifierID = -1;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized long getNotifierID() {
        // 优先返回内存中的数据
        if (mconf == null) {
            return mnotifierID;
        }
        try {
            if (mnotifierID == -1) {
                // The file default here is 0, not -1, so a missing key caches 0 and later calls
                // stop rereading. For example, a fresh install returns 0 here but -1 from
                // getPreNotifierID.
                mnotifierID = mconf.getLong(ConfigureItem.NOTIFIERID, 0);
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mnotifierID;
    }

    public synchronized boolean setNotifierID(long notifierID) {
        boolean reVal = false;
        if (mconf != null && notifierID >= 0) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putLong(ConfigureItem.NOTIFIERID, notifierID);
            if (editor.commit()) {
                mnotifierID = notifierID;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean clearNotifierID() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.NOTIFIERID);
            if (editor.commit()) {
                mnotifierID = -1;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized String getNotifierName() {
        // 优先返回内存中的数据
        if (mconf == null) {
            return mnotifierName;
        }
        try {
            if (mnotifierName == null) {
                // A missing key loads as an empty string, so after the first read the field is
                // non-null and the file is not consulted again until clearNotifierName.
                mnotifierName = mconf.getString(
                        ConfigureItem.NOTIFIERNAME, "");
            }
        } catch (ClassCastException e) {
            // ignore
        }
        return mnotifierName;
    }

    public synchronized boolean setNotifierName(String name) {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.putString(ConfigureItem.NOTIFIERNAME, name);
            if (editor.commit()) {
                mnotifierName = name;
                reVal = true;
            }
        }
        return reVal;
    }

    public synchronized boolean clearNotifierName() {
        boolean reVal = false;
        if (mconf != null) {
            SharedPreferences.Editor editor = mconf.edit();
            editor.remove(ConfigureItem.NOTIFIERNAME);
            if (editor.commit()) {
                mnotifierName = null;
                reVal = true;
            }
        }
        return reVal;
    }

    // 设定可能用到的配置信息
    public synchronized boolean setConfigure(String key, String value) {
        boolean reVal = false;
        // Uses mconf without a null check, so it requires a service built with a non-null context;
        // the map is updated only after commit.
        SharedPreferences.Editor editor = mconf.edit();
        editor.putString(key, value);
        if (editor.commit()) {
            this.mconfHash.put(key, value);
            reVal = true;
        }
        return reVal;
    }

    // 获取可能用到的配置信息
    public synchronized String getConfigure(String key) {
        // Only non-null values are cached, so a key absent from both the map and the file is
        // looked up in the file on each call.
        String reVal = mconfHash.get(key);
        if (reVal == null) {
            try {
                reVal = mconf.getString(key, null);
                if (reVal != null)
                    mconfHash.put(key, reVal);
            } catch (ClassCastException e) {
                // ignore
            }
        }
        return reVal;
    }

    // 删除可能用到的配置信息
    public synchronized boolean clearConfigure(String key) {
        // The map entry is removed first and stays removed even if commit then fails, so the next
        // getConfigure rereads the file.
        mconfHash.remove(key);
        SharedPreferences.Editor editor = mconf.edit();
        editor.remove(key);
        return editor.commit();
    }

    // 设定key值是否有效
    public synchronized void setKeyValid(boolean isvalid) {
        // Kept only in memory; it starts false for each new instance and is not touched by
        // clearLogin.
        mkeyValid = isvalid;
    }

    // 查看key是否有效
    public synchronized boolean isKeyValid() {
        return mkeyValid;
    }

    // 配置项的key值
    private class ConfigureItem {
        // key
        final public static String SECURITYKEY = "securitykey";
        // 网站域名
        final public static String WEBURL = "websiteurl";
        // 当前登录用户名
        final public static String LOGINUSER = "loginuser";
        // 当前登录用户id
        final public static String LOGINUSERID = "loginuserid";
        // 当前登录用户头像Url
        final public static String LOGINUSERPORTRAITURL = "loginuserportraiturl";
        // 通知的notifierTime
        final public static String NOTIFIERTIME = "notifiertime";
        // 前一个通知的notifierID
        final public static String PRENOTIFIERID = "prenotifierid";
        // 通知的notifierID
        final public static String NOTIFIERID = "notifierid";
        // 通知的Name
        final public static String NOTIFIERNAME = "notifiername";
        // 通知的头像
        final public static String NOTIFIERAVATAR = "notifieravatar";
        // 字体设置
        final public static String FONTCUSTOM = "fontcustom";

        // IM登录信息
        final public static String IMORG = "imorg";
        final public static String IMDOMAIN = "imdomain";
        final public static String IMAPPKEY = "imappkey";
        final public static String IMSECRETTOKEN = "imsecrettoken";
        final public static String IMOPENID = "imopenid";
    }

    /**
     * In-memory mirror of the login values. Null fields and a userID of -1 mean not yet loaded
     * from preferences, and the getters rely on that.
     */
    public static class LoginInfo {
        public int userID;
        public String userName = null;
        public String securityKey = null;
        public String userPortraitUrl = null;
        public IMLoginInfo imLoginInfo = new IMLoginInfo();

        /**
         * IM values mirrored by the IM getters and setters; only isRegisterIM has no preference
         * key.
         */
        public static class IMLoginInfo {
            // 该用户是否已注册IM
            public boolean isRegisterIM;
            // IM登录信息
            public String imOpenId;
            public String imAppKey;
            public String imSecretToken;
            public String imDomain;
            public String imOrg;

            public IMLoginInfo() {
                imOpenId = null;
                imAppKey = null;
                imSecretToken = null;
                imDomain = null;
                imOrg = null;
            }
        }

        public LoginInfo() {
            imLoginInfo.isRegisterIM = false;
            // -1 lets getLoginUserID see the ID as unloaded and read it on the first call.
            userID = -1;
        }
    }
}
