/*
 * Holds a single alpha value for views drawn partly see-through.
 */
package com.privenex.selfcamerashot;

public interface UiValues {

    float TRASPARENT_VIEW_ALPHA = 0.8f;

}
