/*
 * Wraps one shared ImageCache as a lazily built singleton and maps each image request id to the
 * caller's callback. getImage stores the callback under a fresh id and then asks the cache for the
 * image. If a drawable comes back at once, the request ends there. Otherwise the cache later calls
 * onImageLoaded, which hands the image to the callback and drops it from the map. Size, clearing
 * and file-copy calls go straight to the cache.
 */
package com.obnotix.common_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.URLUtil;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.HashMap;

/**
 * Class: CacheService
 * Function: 缓存服务类，目前用于图片的缓存，全局唯一
 *
 * <p>
 */
public class CacheService implements
        edu.mit.mobile.android.imagecache.ImageCache.OnImageLoadListener {
    /**
     * 单例模式
     */
    private static CacheService mInstance = null;
    private Context mcontext = null;
    private ImageCache mcache = null;
    /*
        图片异步加载的回调，按请求id保存
     */
    private HashMap<Integer, CacheServiceCallBack> mcallbackMap = null;

    /*
        构造函数
     */
    private CacheService(Context context) {
        this.mcontext = context;
        // Images are stored as PNG at quality 100; the cap set below is 1024*1024*20 = 20,971,520
        // bytes.
        mcache = new ImageCache(context, Bitmap.CompressFormat.PNG, 100);
        // 最大20M的缓存空间
        mcache.setCacheMaxSize(1024 * 1024 * 20);
        mcache.registerOnImageLoadListener(this);
        mcallbackMap = new HashMap<Integer, CacheServiceCallBack>();
    }

    /*
        将该服务类做成单例
     */
    public static CacheService getInstance() {
        // Built on the first call with the context from GlobalConfigure; later calls return the
        // same object.
        if (mInstance == null) {
            Context context = GlobalConfigure.getInstance();
            mInstance = new CacheService(context);
        }

        return mInstance;
    }

    /*
        是否已经缓存，ImageView的指定高宽
     */
    public boolean isCached(Uri uri, int width, int height) {
        return mcache.isCached(uri, width, height);
    }

    /*
        查看cache占用字节数
     */
    public long getCacheSize() {
        return mcache.getCacheDiskUsage();
    }

    /*
        清空缓存
     */
    public boolean clearCache() {
        return mcache.clear();
    }

    /**
     * @param url      图片url
     * @param width    图片呈现宽度
     * @param height   图片呈现高度
     * @param callBack 图片下载后的回调
     * @return 可能返回空图片，下载的图片由callBack回调返回
     */
    public Drawable getImage(String url, int width, int height,
                             CacheServiceCallBack callBack) {
        if (!URLUtil.isNetworkUrl(url))
            return null;

        Drawable image = null;
        int id = mcache.getNewID();

        try {
            // Stored before loadImage so that a load finishing through onImageLoaded can already
            // find the callback by this id.
            mcallbackMap.put(id, callBack);
            image =
                    mcache.loadImage(id, Uri.parse(url), width, height);
            // The drawable was served at once, so the callback is dropped and onImageLoaded will
            // find nothing for this id.
            if (image != null)
                mcallbackMap.remove(id);
        } catch (Exception e) {
            // Any exception yields null and removes the callback, so the caller gets neither an
            // image nor a later callback.
            image = null;
            mcallbackMap.remove(id);
        }

        return image;
    }

    @Override
    public void onImageLoaded(int requestId, Uri imageUri, Drawable image) {
        CacheServiceCallBack callBack = mcallbackMap.get(requestId);

        // Ids with no callback, such as ones already served by getImage, are ignored; each
        // callback runs at most once because it is removed after use.
        if (callBack != null) {
            callBack.loadImageCallBack(imageUri.toString(), image);
            mcallbackMap.remove(requestId);
        }
    }

    public boolean copyCacheToFile(Uri imageUri, int width, int height,
                                   String dst) {
        return mcache.copyFile(imageUri, width, height, dst);
    }

    /*
        回调接口
     */
    public interface CacheServiceCallBack {
        void loadImageCallBack(String url, Drawable image);
    }

}
