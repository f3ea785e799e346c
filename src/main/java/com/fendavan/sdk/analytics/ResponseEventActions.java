/*
 * Response model for the event action list. Each action names the event that triggers it and may
 * carry a date window, conditions on event properties, and the notification, promo campaign or
 * conversation to show. RokoLogger downloads these actions, keeps those in their window and checks
 * each added event against them.
 */
package com.fendavan.sdk.analytics;

import android.text.TextUtils;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.instabot.InstabotResponse;
import com.fendavan.sdk.tools.RokoTimeTools;

import java.util.ArrayList;
import java.util.List;

public class ResponseEventActions extends BaseResponse {

    private static final long serialVersionUID = 8963400457957748883L;

    public List<EventAction> data = new ArrayList<>();

    public static class EventAction extends BaseObject {
        private static final long serialVersionUID = -2185230928253033342L;
        public String eventName;
        public PromoCampaign promoCampaign;
        public String type;
        public String startDate;
        public String startSendTime;
        public String endDate;
        public String endSendTime;
        public List<Condition> conditions = new ArrayList<>();
        public InstabotResponse.Data conversation;
        public BaseObject notification;

        public boolean isTimeInRange() {
            return isTimeInRange(System.currentTimeMillis());
        }

        /** Return whether time is in range of this EventAction */
        public boolean isTimeInRange(long now) {
            // The start bound is the start date plus the optional start send time of day. A start
            // later than now rejects the action.
            if (!TextUtils.isEmpty(startDate)) {
                long start = RokoTimeTools.parseTZ(startDate);
                if (!TextUtils.isEmpty(startSendTime)) start += RokoTimeTools.parseHMS(startSendTime);
                if (start > now) return false;
            }
            if (!TextUtils.isEmpty(endDate)) {
                long end = RokoTimeTools.parseTZ(endDate);
                if (!TextUtils.isEmpty(endSendTime)) end += RokoTimeTools.parseHMS(endSendTime);
                else end += RokoTimeTools.parseHMS("23:59:59");
                if (end < now) return false;
            }
            // With neither date set, the action is in range at any time.
            return true;
        }
    }

    public static class PromoCampaign extends BaseObject {
        public String status;
        public String refInfo;
        public String promoCode;
    }

    public static class Condition {
        public String operator;
        public String property;
        public boolean isSystemProperty;
        public String value;
        public String valueType;

        /**
         * Lower-cased, so RokoLogger matches ignored property names and system setting keys
         * regardless of case.
         */
        public String getProperty() {
            return property.toLowerCase();
        }

        public String getOperator() {
            // Lower-cased operator; RokoLogger still compares operators with equalsIgnoreCase, so
            // case never matters.
            return operator.toLowerCase();
        }

        public String getValue() {
            return value.toLowerCase();
        }

        public String getValueType() {
            return valueType.toLowerCase();
        }
    }
}
