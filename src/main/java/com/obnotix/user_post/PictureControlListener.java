/*
 * Declares a single callback that implementers receive with one boolean state flag.
 */
package com.obnotix.user_post;

public interface PictureControlListener {
    void stateChange(boolean isEmpty);
}
