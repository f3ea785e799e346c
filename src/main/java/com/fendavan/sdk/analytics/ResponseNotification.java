package com.fendavan.sdk.analytics;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

/**
 * Body of GET /notifications/{id}: the overlay the notification shows.
 */
class ResponseNotification extends BaseResponse {

    private static final long serialVersionUID = 1L;

    Data data;

    static class Data {
        BaseObject overlay;
    }
}
