package com.obnotix;

import com.alibaba.wukong.im.IMEngine;
import com.obnotix.background_service.CrashHandler;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.LocationService;
import com.obnotix.common_utils.PictureStorageService;
import com.obnotix.common_utils.UpdateFileUtils;
import com.obnotix.im.GlobalIMListener;
import com.obnotix.user_post.PageManager;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs every test as a new process of the app inside one JVM: the app's per-process singletons
 * and the IM SDK's in-process state are reset before the real GlobalConfigure starts.
 */
public class TestApplication extends GlobalConfigure {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(CacheService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PictureStorageService.class, "sinstance", null);
        ReflectionHelpers.setStaticField(PageManager.class, "sinstance", null);
        ReflectionHelpers.setStaticField(GlobalIMListener.class, "sinstance", null);
        ReflectionHelpers.setStaticField(UpdateFileUtils.class, "cachedInfo", null);
        for (String field : new String[] {"slocation", "sadCode", "scityCode"})
            ReflectionHelpers.setStaticField(LocationService.class, field, null);
        if (Thread.getDefaultUncaughtExceptionHandler() == CrashHandler.getInstance())
            Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(CrashHandler.getInstance(), "mdefaultHandler"));
        for (String field : new String[] {"sservices", "stokens", "susers", "sconversations", "sdata"})
            ReflectionHelpers.<Map<?, ?>>getStaticField(IMEngine.class, field).clear();
        super.onCreate();
    }
}
