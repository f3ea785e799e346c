/*
 * A page of referred users with the server's totalCount. toString shows only these two fields, and
 * Arrays.toString prints a missing array as "null".
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

import java.util.Arrays;

public class ResponseReferredUsersList extends BaseResponse {
    public int totalCount;

    public ReferredUser[] data;

    @Override
    public String toString() {
        return "ResponseReferredUsersList{" +
                "totalCount=" + totalCount +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
