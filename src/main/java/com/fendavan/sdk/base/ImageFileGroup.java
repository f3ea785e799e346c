package com.fendavan.sdk.base;

import java.io.Serializable;
import java.util.List;

/**
 * Images uploaded to the server: files[].file.url.
 */
public class ImageFileGroup extends BaseObject {

    private static final long serialVersionUID = 1L;

    public List<ImageFile> files;

    public static class ImageFile implements Serializable {
        private static final long serialVersionUID = 1L;
        public FileInfo file;
    }

    public static class FileInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String url;
    }

    /**
     * Url of the first file, null when there is none.
     */
    public String getFirstUrl() {
        if (files == null || files.isEmpty() || files.get(0).file == null) {
            return null;
        }
        return files.get(0).file.url;
    }
}
