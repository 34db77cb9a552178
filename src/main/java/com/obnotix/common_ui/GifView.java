/*
 * Plays a GIF decoded with android.graphics.Movie from an asset or a file. setGif loads the GIF
 * and resets the timing, play starts a self-repeating redraw, and stop freezes the view on the
 * first frame. While a GIF is loaded, the view measures to the GIF's size.
 */
package com.obnotix.common_ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * GIF动画视图，用于聊天中的表情
 */
public class GifView extends View {
    private Movie mmovie = null;
    private long mstart = 0;
    private boolean mplaying = false;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param path    GIF文件路径
     * @param isAsset 路径是否为assets中的文件
     */
    public void setGif(String path, boolean isAsset) {
        // Cleared first so that a failed open or decode leaves no GIF, and the view then draws
        // nothing.
        mmovie = null;
        try {
            InputStream is = isAsset ? getContext().getAssets().open(path) : new FileInputStream(path);
            mmovie = Movie.decodeStream(is);
            is.close();
        } catch (Exception e) {
        }
        // Resetting the start time makes the next draw restart the animation from time zero.
        mstart = 0;
        requestLayout();
        invalidate();
    }

    public void play() {
        // Play takes effect only when a GIF is loaded.
        mplaying = mmovie != null;
        invalidate();
    }

    public void stop() {
        mplaying = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mmovie == null)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            setMeasuredDimension(mmovie.width(), mmovie.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mmovie == null)
            return;
        long now = SystemClock.uptimeMillis();
        // The first draw after loading records the start time.
        if (mstart == 0)
            mstart = now;
        // A GIF with zero duration uses 1000 ms so the modulo never divides by zero. For example,
        // 2500 ms elapsed on a 1000 ms GIF shows time 500.
        int duration = mmovie.duration() > 0 ? mmovie.duration() : 1000;
        // When stopped, time 0 shows the first frame.
        mmovie.setTime(mplaying ? (int) ((now - mstart) % duration) : 0);
        mmovie.draw(canvas, 0, 0);
        // Asks for the next frame about every 100 ms while playing; after stop, the loop ends at
        // the next draw.
        if (mplaying)
            postInvalidateDelayed(100);
    }
}
