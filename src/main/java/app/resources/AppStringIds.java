/*
 * Holds int constants naming string resources, grouped by feature: fonts, message masking, link
 * detection, chat input and timestamps, menu and search labels, accessibility announcements and
 * notification channels. Each is a static final int with a literal value, so Java inlines it into
 * any class that reads it. A caller compiled against these values keeps them until it is
 * recompiled.
 */
package app.resources;

/**
 * Ids of the string resources.
 */
public final class AppStringIds
{
    /**
     * Font name entries, one for the conversation feed and one for other screens.
     */
    public static final int custom_font_name_conversation_feed = 2131820616;
    public static final int custom_font_name_non_conversation_feed = 2131820617;
    /**
     * Masking comes in matched pairs: a regex and a mask character for real-time masking, and
     * another pair for client-only masking. The two system-message entries further down belong to
     * the same two modes.
     */
    public static final int real_time_masking_regex = 2131821028;
    public static final int client_only_masking_regex = 2131820590;
    public static final int real_time_mask_character = 2131821027;
    public static final int client_only_mask_character = 2131820589;
    /**
     * Regex strings for phone, URL and email link detection in message bubbles.
     */
    public static final int lp_bubble_phone_links_regex = 2131820850;
    public static final int lp_bubble_url_links_regex = 2131820851;
    public static final int lp_bubble_email_links_regex = 2131820849;
    public static final int lptag_domain = 2131820957;
    public static final int lp_no_network_toast_message = 2131820920;
    public static final int lp_enter_message = 2131820874;
    public static final int lp_send = 2131820925;
    /**
     * Relative time labels for messages. The today, yesterday, date format and time format entries
     * follow after the mic tooltips.
     */
    public static final int lp_message_time_now = 2131820909;
    public static final int lp_message_time_now_with_state = 2131820910;
    public static final int lp_message_time_min_ago = 2131820908;
    public static final int lp_mic_tooltip_long_press = 2131820911;
    public static final int lp_mic_tooltip_max_recording = 2131820912;
    public static final int lp_mic_tooltip_release = 2131820913;
    public static final int lp_today = 2131820934;
    public static final int lp_yesterday = 2131820942;
    public static final int lp_date_format = 2131820864;
    public static final int lp_time_format = 2131820933;
    public static final int lp_clear_history_menu_text = 2131820856;
    /**
     * The abc_ entries form a contiguous block whose values rise by one in declaration order.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The search menu title and the status-bar overflow label sit outside the abc_ block and are
     * not part of its consecutive run.
     */
    public static final int search_menu_title = 2131821040;
    public static final int status_bar_notification_info_overflow = 2131821092;
    public static final int lp_system_message_real_time_masked = 2131820931;
    public static final int lp_system_message_client_only_masked = 2131820930;
    /**
     * Accessibility strings for the chat message, the preview close button, the attachment menu's
     * two states, audio play and pause, the microphone and voice trash buttons, and two spoken
     * announcements.
     */
    public static final int lp_accessibility_chat_message = 2131820811;
    public static final int lp_accessibility_message_preview_close_description = 2131820825;
    public static final int lp_accessibility_attachment_menu_button_expanded = 2131820808;
    public static final int lp_accessibility_attachment_menu_button_collapsed = 2131820807;
    public static final int lp_accessibility_audio_play_button = 2131820809;
    public static final int lp_acessibility_audio_pause_button = 2131820844;
    public static final int lp_accessibility_mic_button = 2131820826;
    public static final int lp_accessibility_voice_trash_button = 2131820842;
    public static final int lp_accessibility_announce_on_voice_trash_button_pressed = 2131820805;
    public static final int lp_accessibility_announce_on_recording_started = 2131820804;
    /**
     * Channel id and display name pairs, one pair for the foreground service notification and one
     * for push notifications.
     */
    public static final int foreground_service_notification_channel_id = 2131820656;
    public static final int foreground_service_notification_channel_name = 2131820657;
    public static final int push_notification_channel_id = 2131821025;
    public static final int push_notification_channel_name = 2131821026;
}
