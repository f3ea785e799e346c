/*
 * A text style sent by the server: a color string, turned into an Android color int through
 * RokoColorUtils, and a size.
 */
package com.fendavan.sdk.base;

import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.Serializable;

public class TextFont implements Serializable {

    private static final long serialVersionUID = 1L;

    public String color;
    public float size;

    public int getColor() {
        return RokoColorUtils.getColor(color);
    }
}
