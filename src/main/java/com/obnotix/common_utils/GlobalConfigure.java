/*
 * Application subclass that serves as the process-wide context and service registry. onCreate
 * publishes the instance for the static getInstance and reads build settings from an XML resource.
 * In order, it then sets up the security guard, UT analytics (which needs the wdm key just read),
 * the crash handler, the configure, storage, thread, cache and picture services, and the IM
 * engine. Finally it schedules a repeating picture-storage sync and starts IMNotificationService.
 * Other classes reach these services through the getters, which return null until onCreate has
 * run.
 */
package com.obnotix.common_utils;

import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.widget.Toast;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.initialize.IInitializeComponent;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.obnotix.R;
import com.obnotix.background_service.BackThreadManager;
import com.obnotix.background_service.CrashHandler;
import com.ut.mini.UTAnalytics;
import com.ut.mini.core.sign.UTSecuritySDKRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class GlobalConfigure extends Application implements IUTCrashCaughtListner {
    private ConfigureService mcs;
    private StorageService mss;
    private BackThreadManager mbtManager;
    private CacheService mcache;
    private PictureStorageService mpss;
    /**
     * The fields below come from app_build_configure and keep these defaults when a tag is absent
     * or parsing fails.
     */
    private String mwebsite = null;
    private String mwebsiteID = null;
    private String mphpwindUrl = null;
    private String mversion = null;
    private String mwdmKey = null;
    private int mfirstPage = 1;

    private static GlobalConfigure sinstance = null;
    private Timer mtimer = null;
    private LogUtils mlu = null;

    /**
     * Returns null before onCreate has run.
     */
    public static GlobalConfigure getInstance() {
        return sinstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that the services and SDK setup later in this method can already
        // reach the application through getInstance.
        sinstance = this;

        try {
            XmlResourceParser xrp = getApplicationContext().getResources().getXml( R.xml.app_build_configure );
            int et = xrp.getEventType();
            while ( et != XmlResourceParser.END_DOCUMENT) {
                if ( et == XmlResourceParser.START_TAG ) {
                    String tag = xrp.getName();
                    if ( tag.equals( "website" ) ) {
                        // Attributes are read by position: url must be at index 0 and id at index
                        // 1 on the website tag.
                        String attr = xrp.getAttributeName( 0 );
                        if ( attr != null && attr.equals("url"))
                            mwebsite = xrp.getAttributeValue( 0 );
                        attr = xrp.getAttributeName( 1 );
                        if ( attr != null && attr.equals("id"))
                            mwebsiteID = xrp.getAttributeValue( 1 );
                    }
                    else if (tag.equals("phpwind")) {
                        String attr = xrp.getAttributeName( 0 );
                        if ( attr != null && attr.equals("url"))
                            mphpwindUrl = xrp.getAttributeValue( 0 );
                    }
                    else if (tag.equals( "version" ))
                        mversion = xrp.nextText();
                    else if (tag.equals("client")) {
                        // Only the attribute at index 1 is checked for home; a non-numeric value
                        // throws and ends the whole parse through the catch below, leaving later
                        // tags unread.
                        String attr = xrp.getAttributeName( 1 );
                        if ( attr != null && attr.equals("home")) {
                            String v = xrp.getAttributeValue( 1 );
                            mfirstPage = Integer.parseInt( v );
                        }
                    }
                    else if (tag.equals("wdm")) {
                        String attr = xrp.getAttributeName( 0 );
                        if (attr != null && attr.equals("appkey"))
                            mwdmKey = xrp.getAttributeValue( 0 );
                    }
                }
                et = xrp.next();
            }
        }
        catch (XmlPullParserException xppe) {

        }
        catch (IOException ioe) {

        }
        catch (Exception e) {

        }

        // The XML must be parsed before this point because initUT builds its request
        // authentication from mwdmKey.
        initSecurityGuard();
        initUT();

        initCrashLog();

        mcs = new ConfigureService ( this );
        mss = new StorageService( this );
        mbtManager = new BackThreadManager( this );
        mcache = CacheService.getInstance();
        mpss = PictureStorageService.getInstance();
        initIM();
        mtimer = new Timer();
        // First picture-storage sync after 3 seconds, then every 5 seconds, on the Timer's own
        // background thread rather than the main thread.
        mtimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        PictureStorageService.getInstance().sync();
                    }
                }, 3000, 5000 );

        // launch Notification service
        startService( new Intent( this, IMNotificationService.class ) );
    }

    /**
     * Releases the storage service and background thread manager; IMNotificationService calls this
     * from its onDestroy.
     */
    public void close() {
        mss.close();
        mbtManager.close();
    }

    public String getWebSite() {
        return mwebsite;
    }

    public String getWebSiteID() {
        return mwebsiteID;
    }

    public int getFirstPage() {
        return mfirstPage;
    }

    public String getPhpwindUrl() {
        return mphpwindUrl;
    }

    public ConfigureService getConfigureService() {
        return mcs;
    }

    public StorageService getStorageService() {
        return mss;
    }

    public BackThreadManager getBackThreadManager() {
        return mbtManager;
    }

    public PictureStorageService getPictureStorageService() {
        return mpss;
    }

    public String getVesion() {
        return mversion;
    }

    public AuthService getIMAS() {
        return IMEngine.getIMService( AuthService.class );
    }

    public ConversationService getIMCS() {
        return IMEngine.getIMService( ConversationService.class );
    }


    /**
     * Returns true only when the initializer reports error number 0; a SecException is shown to
     * the user as a short toast with its code and message.
     */
    private boolean initSecurityGuard() {
        boolean r = false;
        try {
            IInitializeComponent mInitializer = SecurityGuardManager.getInitializer();
            int errno = mInitializer.initialize( getApplicationContext() );
            r = (errno == 0);
        } catch ( SecException e) {
            Toast.makeText( getApplicationContext(), e.getErrorCode() + ":" + e.getMessage(), Toast.LENGTH_SHORT ).show();
        }
        return r;
    }

    private void initIM() {
        IMEngine.setUserAvailable( true );
        IMEngine.launch( this );
    }

    private void initUT() {
        // UT's own crash handler is switched off; uncaught exceptions go to the CrashHandler set
        // up in initCrashLog, while this class stays registered as UT's crash listener.
        UTAnalytics.getInstance().turnOffCrashHandler();
        UTAnalytics.getInstance().turnOnDebug();
        UTAnalytics.getInstance().setChannel( "" );
        UTAnalytics.getInstance().setContext( this );
        UTAnalytics.getInstance().setAppApplicationInstance( this );
        UTSecuritySDKRequestAuthentication auth = new UTSecuritySDKRequestAuthentication( mwdmKey );
        UTAnalytics.getInstance().setRequestAuthentication(auth);
        UTAnalytics.getInstance().setCrashCaughtListener(this);
    }

    private void initCrashLog() {
        // 程式未捕获异常处理
        CrashHandler chandler = CrashHandler.getInstance();
        chandler.init( this );
    }

    /**
     * Returns the extra key-value pairs attached to a crash report, here a single fixed
     * memory_size entry.
     */
    @Override
    public Map<String, String> onCrashCaught(Thread thread, Throwable throwable) {
        Map<String,String> IMap = new HashMap<String, String>();
        IMap.put( "memory_size", "512k" );
        return IMap;
    }
}
