package com.segment.analytics.internal.integrations.mixpanel;

public final class R {
  public static final class drawable {
    public static final int com_mixpanel_android_arrowleft = 2130837648;
    public static final int com_mixpanel_android_arrowleft_faded = 2130837649;
    public static final int com_mixpanel_android_arrowleft_insets = 2130837650;
    public static final int com_mixpanel_android_arrowleft_states = 2130837651;
    public static final int com_mixpanel_android_arrowright = 2130837652;
    public static final int com_mixpanel_android_arrowright_faded = 2130837653;
    public static final int com_mixpanel_android_arrowright_insets = 2130837654;
    public static final int com_mixpanel_android_arrowright_states = 2130837655;
    public static final int com_mixpanel_android_checkmark = 2130837656;
    public static final int com_mixpanel_android_checkmark_states = 2130837657;
    public static final int com_mixpanel_android_choice_first_states = 2130837658;
    public static final int com_mixpanel_android_choice_last_states = 2130837659;
    public static final int com_mixpanel_android_choice_middle_states = 2130837660;
    public static final int com_mixpanel_android_close = 2130837661;
    public static final int com_mixpanel_android_cta_button = 2130837662;
    public static final int com_mixpanel_android_cta_button_highlight = 2130837663;
    public static final int com_mixpanel_android_ic_bell = 2130837664;
    public static final int com_mixpanel_android_ic_clipboard_checkmark = 2130837665;
    public static final int com_mixpanel_android_ic_coin = 2130837666;
    public static final int com_mixpanel_android_ic_flag = 2130837667;
    public static final int com_mixpanel_android_ic_gear = 2130837668;
    public static final int com_mixpanel_android_ic_inbox = 2130837669;
    public static final int com_mixpanel_android_ic_megaphone = 2130837670;
    public static final int com_mixpanel_android_ic_phone = 2130837671;
    public static final int com_mixpanel_android_ic_rocket = 2130837672;
    public static final int com_mixpanel_android_ic_sale_tag = 2130837673;
    public static final int com_mixpanel_android_ic_sync = 2130837674;
    public static final int com_mixpanel_android_ic_trophy = 2130837675;
    public static final int com_mixpanel_android_ic_vip = 2130837676;
    public static final int com_mixpanel_android_ic_warning = 2130837677;
    public static final int com_mixpanel_android_logo = 2130837678;
    public static final int com_mixpanel_android_nocolor_list = 2130837679;
    public static final int com_mixpanel_android_rounded_bottom = 2130837680;
    public static final int com_mixpanel_android_rounded_bottom_selected = 2130837681;
    public static final int com_mixpanel_android_rounded_top = 2130837682;
    public static final int com_mixpanel_android_rounded_top_selected = 2130837683;
    public static final int com_mixpanel_android_square = 2130837684;
    public static final int com_mixpanel_android_square_dropshadow = 2130837685;
    public static final int com_mixpanel_android_square_nodropshadow = 2130837686;
    public static final int com_mixpanel_android_square_selected = 2130837687;
    public static final int com_mixpanel_android_text_answer_border = 2130837688;
  }

  public static final class color {
    public static final int com_mixpanel_android_selected = 2131492903;
  }

  public static final class string {
    public static final int com_mixpanel_android_close = 2131099733;
    public static final int com_mixpanel_android_done = 2131099734;
    public static final int com_mixpanel_android_exit = 2131099735;
    public static final int com_mixpanel_android_logo = 2131099736;
    public static final int com_mixpanel_android_next = 2131099737;
    public static final int com_mixpanel_android_no_thanks = 2131099738;
    public static final int com_mixpanel_android_notification_image = 2131099739;
    public static final int com_mixpanel_android_previous = 2131099740;
    public static final int com_mixpanel_android_sure = 2131099741;
    public static final int com_mixpanel_android_survey_prompt_dialog_message = 2131099742;
    public static final int com_mixpanel_android_survey_prompt_dialog_title = 2131099743;
  }

  public static final class layout {
    public static final int com_mixpanel_android_activity_notification_full = 2130903108;
    public static final int com_mixpanel_android_activity_notification_mini = 2130903109;
    public static final int com_mixpanel_android_activity_survey = 2130903110;
    public static final int com_mixpanel_android_first_choice_answer = 2130903111;
    public static final int com_mixpanel_android_last_choice_answer = 2130903112;
    public static final int com_mixpanel_android_middle_choice_answer = 2130903113;
    public static final int com_mixpanel_android_question_card = 2130903114;
  }

  public static final class style {
    public static final int com_mixpanel_android_SurveyActivityAnimation = 2131231065;
    public static final int com_mixpanel_android_SurveyActivityTheme = 2131230741;
  }

  public static final class id {
    public static final int com_mixpanel_android_activity_survey_id = 2131558742;
    public static final int com_mixpanel_android_button_exit = 2131558747;
    public static final int com_mixpanel_android_button_exit_wrapper = 2131558736;
    public static final int com_mixpanel_android_button_next = 2131558745;
    public static final int com_mixpanel_android_button_previous = 2131558743;
    public static final int com_mixpanel_android_multiple_choice_answer_text = 2131558748;
    public static final int com_mixpanel_android_notification_bottom_wrapper = 2131558737;
    public static final int com_mixpanel_android_notification_button = 2131558740;
    public static final int com_mixpanel_android_notification_gradient = 2131558735;
    public static final int com_mixpanel_android_notification_image = 2131558741;
    public static final int com_mixpanel_android_notification_subtext = 2131558739;
    public static final int com_mixpanel_android_notification_title = 2131558738;
    public static final int com_mixpanel_android_progress_text = 2131558744;
    public static final int com_mixpanel_android_question_card_holder = 2131558746;
  }

  public static final class anim {
    public static final int com_mixpanel_android_fade_in = 2130968586;
    public static final int com_mixpanel_android_fade_out = 2130968587;
    public static final int com_mixpanel_android_slide_down = 2130968588;
  }
}
