package com.fendavan.sdk.account.model;

import com.fendavan.sdk.referrals.ReferralProgram;

import java.util.HashMap;
import java.util.Map;

/**
 * The user of the session, as the server sends it; userType "anonymous" until a name is set.
 */
public class User {

    public String name;
    public String userType;
    public String referralCode;
    public ReferralProgram referralProgram;
    public Map customProperties = new HashMap();
}
