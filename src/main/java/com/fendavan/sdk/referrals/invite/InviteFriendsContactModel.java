package com.fendavan.sdk.referrals.invite;

/**
 * A contact picked in the invite list.
 */
public class InviteFriendsContactModel {
}
