package com.fendavan.sdk.base;

import android.net.Uri;

import java.io.Serializable;

/**
 * The preview part of a share sheet: prompt, static text and image. The two Uris are set on the
 * device (the content's image), not sent by the server.
 */
public class Preview implements Serializable {

    private static final long serialVersionUID = 1L;

    public String promptText;
    public TextFont promptTextFont;
    public String staticText;
    public TextFont staticTextFont;
    public boolean useStaticMode;
    public ImageFileGroup staticImageFileGroup;
    public transient Uri previewUri;
    public transient Uri fileUri;
}
