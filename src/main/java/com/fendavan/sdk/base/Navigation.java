package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * The close and done buttons of a share sheet, each shown as text or as an image.
 */
public class Navigation implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean closeButtonEnabled;
    public boolean useTextForCloseButton;
    public String closeButtonText;
    public TextFont closeButtonTextFont;
    public ImageFileGroup closeButtonImageFileGroup;
    public transient Drawable closeButtonDrawable;

    public boolean doneButtonEnabled;
    public boolean useTextForDoneButton;
    public String doneButtonText;
    public TextFont doneButtonTextFont;
    public ImageFileGroup doneButtonImageFileGroup;
}
