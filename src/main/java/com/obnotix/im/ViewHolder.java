/*
 * Base row holder for ListAdapter, with a setFont hook that does nothing by default.
 */
package com.obnotix.im;

/**
 * 列表行的视图持有者
 */
public class ViewHolder {
    public void setFont() {
    }
}
