package hu.meldalio.push;

/**
 * Resource ID shortcuts from R file<br/>
 * Used only values, see resources for details
 */
public final class ResourceIds {
    /**
     * Strings
     */
    public static final class StringRes {
        /**
         * pushBaseUrl value string
         */
        public static final int pushBaseUrl;
        /**
         * pushChannelId value string
         */
        public static final int pushChannelId;
        /**
         * pushChannelName value string
         */
        public static final int pushChannelName;
        /**
         * pushChannelUrl value string
         */
        public static final int pushChannelUrl;
        /**
         * pushConfirmationUrl value string
         */
        public static final int pushConfirmationUrl;
        /**
         * pushDbName value string
         */
        public static final int pushDbName;
        /**
         * pushDeleteUrl value string
         */
        public static final int pushDeleteUrl;
        /**
         * pushEventsUrl value string
         */
        public static final int pushEventsUrl;
        /**
         * pushLogLevel value string
         */
        public static final int pushLogLevel;
        /**
         * pushLogOutput value string
         */
        public static final int pushLogOutput;
        /**
         * pushLogTag value string
         */
        public static final int pushLogTag;
        /**
         * pushLoginUrl value string
         */
        public static final int pushLoginUrl;
        /**
         * pushMessageUrl value string
         */
        public static final int pushMessageUrl;
        /**
         * abc_action_bar_home_description value string
         */
        public static final int abc_action_bar_home_description = 2131689473;
        /**
         * abc_action_bar_home_description_format value string
         */
        public static final int abc_action_bar_home_description_format = 2131689474;
        /**
         * abc_action_bar_home_subtitle_description_format value string
         */
        public static final int abc_action_bar_home_subtitle_description_format = 2131689475;
        /**
         * abc_action_bar_up_description value string
         */
        public static final int abc_action_bar_up_description = 2131689476;
        /**
         * abc_action_menu_overflow_description value string
         */
        public static final int abc_action_menu_overflow_description = 2131689477;
        /**
         * abc_action_mode_done value string
         */
        public static final int abc_action_mode_done = 2131689478;
        /**
         * abc_activity_chooser_view_see_all value string
         */
        public static final int abc_activity_chooser_view_see_all = 2131689479;
        /**
         * abc_activitychooserview_choose_application value string
         */
        public static final int abc_activitychooserview_choose_application = 2131689480;
        /**
         * abc_capital_off value string
         */
        public static final int abc_capital_off = 2131689481;
        /**
         * abc_capital_on value string
         */
        public static final int abc_capital_on = 2131689482;
        /**
         * abc_font_family_body_1_material value string
         */
        public static final int abc_font_family_body_1_material = 2131689483;
        /**
         * abc_font_family_body_2_material value string
         */
        public static final int abc_font_family_body_2_material = 2131689484;
        /**
         * abc_font_family_button_material value string
         */
        public static final int abc_font_family_button_material = 2131689485;
        /**
         * abc_font_family_caption_material value string
         */
        public static final int abc_font_family_caption_material = 2131689486;
        /**
         * abc_font_family_display_1_material value string
         */
        public static final int abc_font_family_display_1_material = 2131689487;
        /**
         * abc_font_family_display_2_material value string
         */
        public static final int abc_font_family_display_2_material = 2131689488;
        /**
         * abc_font_family_display_3_material value string
         */
        public static final int abc_font_family_display_3_material = 2131689489;
        /**
         * abc_font_family_display_4_material value string
         */
        public static final int abc_font_family_display_4_material = 2131689490;
        /**
         * abc_font_family_headline_material value string
         */
        public static final int abc_font_family_headline_material = 2131689491;
        /**
         * abc_font_family_menu_material value string
         */
        public static final int abc_font_family_menu_material = 2131689492;
        /**
         * abc_font_family_subhead_material value string
         */
        public static final int abc_font_family_subhead_material = 2131689493;
        /**
         * abc_font_family_title_material value string
         */
        public static final int abc_font_family_title_material = 2131689494;
        /**
         * abc_search_hint value string
         */
        public static final int abc_search_hint = 2131689495;
        /**
         * abc_searchview_description_clear value string
         */
        public static final int abc_searchview_description_clear = 2131689496;
        /**
         * abc_searchview_description_query value string
         */
        public static final int abc_searchview_description_query = 2131689497;
        /**
         * abc_searchview_description_search value string
         */
        public static final int abc_searchview_description_search = 2131689498;
        /**
         * abc_searchview_description_submit value string
         */
        public static final int abc_searchview_description_submit = 2131689499;
        /**
         * abc_searchview_description_voice value string
         */
        public static final int abc_searchview_description_voice = 2131689500;
        /**
         * abc_shareactionprovider_share_with value string
         */
        public static final int abc_shareactionprovider_share_with = 2131689501;
        /**
         * abc_shareactionprovider_share_with_application value string
         */
        public static final int abc_shareactionprovider_share_with_application = 2131689502;
        /**
         * abc_toolbar_collapse_description value string
         */
        public static final int abc_toolbar_collapse_description = 2131689503;
        /**
         * app_name value string
         */
        public static final int app_name = 2131689532;
        /**
         * common_google_play_services_unknown_issue value string
         */
        public static final int common_google_play_services_unknown_issue = 2131689576;
        /**
         * search_menu_title value string
         */
        public static final int search_menu_title = 2131689838;
        /**
         * status_bar_notification_info_overflow value string
         */
        public static final int status_bar_notification_info_overflow = 2131689894;

        static {
            // These IDs are assigned in a static block, not in the declaration, so they are not
            // compile-time constants. Callers read them at run time instead of inlining them, and
            // they cannot be used as switch case labels. The initialized fields above are
            // constants and get copied into callers at compile time. The push string IDs are taken
            // from the generated R file of the build.
            pushBaseUrl = hdopen.vivicitta.R.string.pushBaseUrl;
            pushChannelId = hdopen.vivicitta.R.string.pushChannelId;
            pushChannelName = hdopen.vivicitta.R.string.pushChannelName;
            pushChannelUrl = hdopen.vivicitta.R.string.pushChannelUrl;
            pushConfirmationUrl = hdopen.vivicitta.R.string.pushConfirmationUrl;
            pushDbName = hdopen.vivicitta.R.string.pushDbName;
            pushDeleteUrl = hdopen.vivicitta.R.string.pushDeleteUrl;
            pushEventsUrl = hdopen.vivicitta.R.string.pushEventsUrl;
            pushLogLevel = hdopen.vivicitta.R.string.pushLogLevel;
            pushLogOutput = hdopen.vivicitta.R.string.pushLogOutput;
            pushLogTag = hdopen.vivicitta.R.string.pushLogTag;
            pushLoginUrl = hdopen.vivicitta.R.string.pushLoginUrl;
            pushMessageUrl = hdopen.vivicitta.R.string.pushMessageUrl;
        }
    }
    /**
     * Integers
     */
    public static final class IntegerRes {
        /**
         * pushBackgroundReload value int
         */
        public static final int pushBackgroundReload;
        /**
         * pushEventPeriod value int
         */
        public static final int pushEventPeriod;
        /**
         * pushForegroundReload value int
         */
        public static final int pushForegroundReload;
        /**
         * abc_config_activityDefaultDur value int
         */
        public static final int abc_config_activityDefaultDur = 2131361792;
        /**
         * abc_config_activityShortDur value int
         */
        public static final int abc_config_activityShortDur = 2131361793;
        /**
         * cancel_button_image_alpha value int
         */
        public static final int cancel_button_image_alpha = 2131361796;
        /**
         * config_tooltipAnimTime value int
         */
        public static final int config_tooltipAnimTime = 2131361797;
        /**
         * google_play_services_version value int
         */
        public static final int google_play_services_version = 2131361799;
        /**
         * pushPlayServiceResolutionRequest value int
         */
        public static final int pushPlayServiceResolutionRequest = 2131361805;
        /**
         * status_bar_notification_info_maxnum value int
         */
        public static final int status_bar_notification_info_maxnum = 2131361808;

        static {
            // Assigned in the static block like the string IDs, so they are read at run time and
            // are not inlined. The three push integer IDs are taken from the generated R file.
            pushBackgroundReload = hdopen.vivicitta.R.integer.pushBackgroundReload;
            pushEventPeriod = hdopen.vivicitta.R.integer.pushEventPeriod;
            pushForegroundReload = hdopen.vivicitta.R.integer.pushForegroundReload;
        }
    }
    /**
     * Booleans
     */
    public static final class BoolRes {
        /**
         * pushOnStartReload value bool
         */
        public static final int pushOnStartReload;
        /**
         * pushTraceError value bool
         */
        public static final int pushTraceError;
        /**
         * abc_action_bar_embed_tabs value bool
         */
        public static final int abc_action_bar_embed_tabs = 2131034112;
        /**
         * abc_allow_stacked_button_bar value bool
         */
        public static final int abc_allow_stacked_button_bar = 2131034113;
        /**
         * abc_config_actionMenuItemAllCaps value bool
         */
        public static final int abc_config_actionMenuItemAllCaps = 2131034114;
        /**
         * abc_config_closeDialogWhenTouchOutside value bool
         */
        public static final int abc_config_closeDialogWhenTouchOutside = 2131034115;
        /**
         * abc_config_showMenuShortcutsWhenKeyboardPresent value bool
         */
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131034116;

        static {
            // Assigned in the static block for the same reason as the string and integer IDs.
            // These two values are taken from the generated R file.
            pushOnStartReload = hdopen.vivicitta.R.bool.pushOnStartReload;
            pushTraceError = hdopen.vivicitta.R.bool.pushTraceError;
        }
    }
}
