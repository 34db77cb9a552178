package com.obnotix;

/**
 * 自动生成的构建配置类，用于不同构建变体的配置
 */
public final class BuildConfig {
    /** 是否启用调试模式 */
    public static final boolean DEBUG = false;
}
