/*
 * Makes sure the native library behind the inherited presets is loaded when this class
 * initializes.
 */
package com.aliyun.pai.fg;

import com.aliyun.pai.fg.presets.FgApiPresets;

import org.bytedeco.javacpp.Loader;

public class FgApi extends FgApiPresets {
    static {
        Loader.load();
    }
}
