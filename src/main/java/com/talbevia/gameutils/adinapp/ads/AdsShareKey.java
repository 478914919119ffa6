/*
 * Holds 29 public string constants, each a distinct key ending in a running number from 1 to 29 in
 * declaration order. Because they are compile-time constants, Java inlines their values into the
 * classes that use them. Changing a value therefore changes the key each caller uses once it is
 * recompiled, while renaming a constant leaves the key itself the same. The class has no logic and
 * no state.
 */
package com.talbevia.gameutils.adinapp.ads;

public class  AdsShareKey {


    /**
     * Suffixes follow declaration order with no gaps; giving a new key the next number, 30, keeps
     * every value distinct.
     */
    public static final String APP_KEY_VERSION          = "key_ad_game_save_1";
    public static final String ADS_KEY_CF_SPLASH        = "key_ad_game_save_2";
    public static final String ADS_KEY_COUNT_OPEN       = "key_ad_game_save_3";
    public static final String ADS_KEY_IDS          = "key_ad_game_save_4";

    public static final String ADS_KEY_IDX_APP          = "key_ad_game_save_5";
    public static final String ADS_KEY_IDX_BN          = "key_ad_game_save_6";

    public static final String ADS_KEY_IDX_FULL          = "key_ad_game_save_7";
    public static final String ADS_KEY_IDX_GIFT          = "key_ad_game_save_8";

    public static final String ADS_KEY_IDX_FULLSPL          = "key_ad_game_save_9";
    public static final String APP_KEY_CF_SHOW_SPLASH              = "key_ad_game_save_10";
    public static final String ADS_KEY_CF_WAIT_SPLASH             = "key_ad_game_save_11";
    public static final String ADS_KEY_CF_ALLFULL_DAY             = "key_ad_game_save_12";

    public static final String ADS_KEY_CF_LV_FULL_ST             = "key_ad_game_save_13";
    public static final String ADS_KEY_CF_FULL_NUM_OVER             = "key_ad_game_save_14";

    public static final String ADS_KEY_CF_DELTA_TIME          = "key_ad_game_save_15";
    public static final String ADS_KEY_CF_TYPE_FULL_ST             = "key_ad_game_save_16";

    public static final String APP_KEY_TURN_SHOW_SPLASH              = "key_ad_game_save_17";
    public static final String           ADS_KEY_CF_SHOW_SPLASH_AT_OPEN        = "key_ad_game_save_18";
    public static final String ADS_KEY_CF_DELT_TIMES_SHOW_SPLASH              = "key_ad_game_save_19";

    public static final String ADS_KEY_CF_ALLGIFT_DAY             = "key_ad_game_save_20";
    public static final String ADS_KEY_CF_GIFT_DETIME             = "key_ad_game_save_21";

    public static final String ADS_KEY_CF_STEP_BN             = "key_ad_game_save_22";
    public static final String ADS_KEY_CF_STEP_FULL             = "key_ad_game_save_23";
    public static final String ADS_KEY_CF_STEP_GIFT             = "key_ad_game_save_24";

    public static final String ADS_COUNT_SHOW_FULL             = "key_ad_game_save_25";
    public static final String ADS_COUNT_SHOW_GIFT              = "key_ad_game_save_26";
    public static final String ADS_KEY_CF_DAY_GIFT             = "key_ad_game_save_27";

    /**
     * The last two keys take suffixes 28 and 29, so the highest number in use is 29.
     */
    public static final String ADS_KEY_CF_BANNER_DEFAULT          = "key_ad_game_save_28";
    public static final String ADS_KEY_LINK_IMG_BANNER          = "key_ad_game_save_29";


}
