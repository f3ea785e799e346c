package com.fendavan.sdk.http.imageloader;

/**
 * A pending load into an ImageView (type of RequestExecutorFragment's operation map).
 */
class SetIntoImageViewOperation {
}
