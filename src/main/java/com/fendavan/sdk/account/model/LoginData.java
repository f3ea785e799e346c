/*
 * Holds the result of a login: a session key with an optional expiry, the user, the current date
 * and the referral program. isSessionValid decides whether that session can still be used.
 */
package com.fendavan.sdk.account.model;

import android.text.TextUtils;

import com.fendavan.sdk.base.BasicResult;
import com.fendavan.sdk.referrals.ReferralProgram;
import com.fendavan.sdk.tools.TimeUtils;

public class LoginData extends BasicResult {

    public Data data;

    /**
     * Valid only with a non-empty key and either no expiry date or one parsed as later than now.
     * For example, an expiry one hour ahead gives true.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(data.sessionKey)
                && (TextUtils.isEmpty(data.sessionExpirationDate)
                    || TimeUtils.parseTZ(data.sessionExpirationDate) > System.currentTimeMillis()
        );
    }

    public class Data {
        public String sessionKey;
        public String sessionExpirationDate;
        public User user;
        public String currentDate;
        public ReferralProgram referralProgram;
    }

}
