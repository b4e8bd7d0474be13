package androidx.drawerlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130968617;
    public static final int font = 2130968705;
    public static final int fontProviderAuthority = 2130968707;
    public static final int fontProviderCerts = 2130968708;
    public static final int fontProviderFetchStrategy = 2130968710;
    public static final int fontProviderFetchTimeout = 2130968711;
    public static final int fontProviderPackage = 2130968712;
    public static final int fontProviderQuery = 2130968713;
    public static final int fontStyle = 2130968715;
    public static final int fontVariationSettings = 2130968716;
    public static final int fontWeight = 2130968717;
    public static final int ttcIndex = 2130968853;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099713;
    public static final int notification_icon_bg_color = 2131099714;
    public static final int ripple_material_light = 2131099724;
    public static final int secondary_text_default_material_light = 2131099726;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165270;
    public static final int compat_button_inset_vertical_material = 2131165271;
    public static final int compat_button_padding_horizontal_material = 2131165272;
    public static final int compat_button_padding_vertical_material = 2131165273;
    public static final int compat_control_corner_material = 2131165274;
    public static final int compat_notification_large_icon_max_height = 2131165275;
    public static final int compat_notification_large_icon_max_width = 2131165276;
    public static final int notification_action_icon_size = 2131165286;
    public static final int notification_action_text_size = 2131165287;
    public static final int notification_big_circle_margin = 2131165288;
    public static final int notification_content_margin_start = 2131165289;
    public static final int notification_large_icon_height = 2131165290;
    public static final int notification_large_icon_width = 2131165291;
    public static final int notification_main_column_padding_top = 2131165292;
    public static final int notification_media_narrow_margin = 2131165293;
    public static final int notification_right_icon_size = 2131165294;
    public static final int notification_right_side_padding_top = 2131165295;
    public static final int notification_small_icon_background_padding = 2131165296;
    public static final int notification_small_icon_size_as_large = 2131165297;
    public static final int notification_subtext_size = 2131165298;
    public static final int notification_top_pad = 2131165299;
    public static final int notification_top_pad_large_text = 2131165300;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131230854;
    public static final int notification_bg = 2131230855;
    public static final int notification_bg_low = 2131230856;
    public static final int notification_bg_low_normal = 2131230857;
    public static final int notification_bg_low_pressed = 2131230858;
    public static final int notification_bg_normal = 2131230859;
    public static final int notification_bg_normal_pressed = 2131230860;
    public static final int notification_icon_background = 2131230861;
    public static final int notification_template_icon_bg = 2131230863;
    public static final int notification_template_icon_low_bg = 2131230864;
    public static final int notification_tile_bg = 2131230865;
    public static final int notify_panel_notification_icon_bg = 2131230866;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131296589;
    public static final int action_divider = 2131296591;
    public static final int action_image = 2131296592;
    public static final int action_text = 2131296598;
    public static final int actions = 2131296599;
    public static final int async = 2131296608;
    public static final int blocking = 2131296610;
    public static final int chronometer = 2131296620;
    public static final int forever = 2131296666;
    public static final int icon = 2131296676;
    public static final int icon_group = 2131296677;
    public static final int info = 2131296680;
    public static final int italic = 2131296689;
    public static final int line1 = 2131296690;
    public static final int line3 = 2131296691;
    public static final int normal = 2131296754;
    public static final int notification_background = 2131296756;
    public static final int notification_main_column = 2131296757;
    public static final int notification_main_column_container = 2131296758;
    public static final int right_icon = 2131296841;
    public static final int right_side = 2131296842;
    public static final int tag_transition_group = 2131296947;
    public static final int tag_unhandled_key_event_manager = 2131296948;
    public static final int tag_unhandled_key_listeners = 2131296949;
    public static final int text = 2131296951;
    public static final int text2 = 2131296952;
    public static final int time = 2131296956;
    public static final int title = 2131296957;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361796;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131492903;
    public static final int notification_action_tombstone = 2131492904;
    public static final int notification_template_custom_big = 2131492905;
    public static final int notification_template_icon_group = 2131492906;
    public static final int notification_template_part_chronometer = 2131492907;
    public static final int notification_template_part_time = 2131492908;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131689651;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131755247;
    public static final int TextAppearance_Compat_Notification_Info = 2131755248;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131755249;
    public static final int TextAppearance_Compat_Notification_Time = 2131755250;
    public static final int TextAppearance_Compat_Notification_Title = 2131755251;
    public static final int Widget_Compat_NotificationActionContainer = 2131755359;
    public static final int Widget_Compat_NotificationActionText = 2131755360;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 3;
    public static final int ColorStateListItem_android_alpha = 1;
    public static final int ColorStateListItem_android_color = 0;
    public static final int ColorStateListItem_android_lStar = 2;
    public static final int ColorStateListItem_lStar = 4;
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFallbackQuery = 2;
    public static final int FontFamily_fontProviderFetchStrategy = 3;
    public static final int FontFamily_fontProviderFetchTimeout = 4;
    public static final int FontFamily_fontProviderPackage = 5;
    public static final int FontFamily_fontProviderQuery = 6;
    public static final int FontFamily_fontProviderSystemFontFamily = 7;
    public static final int GradientColorItem_android_color = 0;
    public static final int GradientColorItem_android_offset = 1;
    public static final int GradientColor_android_centerColor = 7;
    public static final int GradientColor_android_centerX = 3;
    public static final int GradientColor_android_centerY = 4;
    public static final int GradientColor_android_endColor = 1;
    public static final int GradientColor_android_endX = 10;
    public static final int GradientColor_android_endY = 11;
    public static final int GradientColor_android_gradientRadius = 5;
    public static final int GradientColor_android_startColor = 0;
    public static final int GradientColor_android_startX = 8;
    public static final int GradientColor_android_startY = 9;
    public static final int GradientColor_android_tileMode = 6;
    public static final int GradientColor_android_type = 2;

    public static final int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130968617, 2130968733
    };
    public static final int[] FontFamily = {
      2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714
    };
    public static final int[] FontFamilyFont = {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130968705,
      2130968715,
      2130968716,
      2130968717,
      2130968853
    };
    public static final int[] GradientColor = {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };
    public static final int[] GradientColorItem = {16843173, 16844052};

    private styleable() {}
  }
}
