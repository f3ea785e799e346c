/*
 * Result of creating a deep link: its data holds the new link's id and its URL.
 */
package com.fendavan.sdk.links;

import com.fendavan.sdk.base.BasicResult;

/**
 * A created deep link.
 */
public class ResponseCreateLink extends BasicResult {

    public Data data;

    public static class Data {
        public String objectId;
        public String link;
    }
}
