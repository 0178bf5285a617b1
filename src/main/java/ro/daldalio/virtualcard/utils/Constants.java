/*
 * Every web-service URL lives in a static field that other code reads directly. All URL fields are
 * recomputed together by setWSConstants(), which runs once when the class loads and again whenever
 * a caller invokes it. Each value is built from three parts: a server root taken from system
 * properties, the language and country read from SerifulStelar at that moment, and a fixed action
 * name. Callers must update SerifulStelar.lang and SerifulStelar.countryId before calling
 * setWSConstants(), or the rebuilt URLs keep the old values.
 */
package ro.daldalio.virtualcard.utils;

import java.net.URI;

import ro.daldalio.virtualcard.SerifulStelar;

/**
 * Debug switches and the web-service URLs. The URLs carry the language and country, so
 * setWSConstants() rebuilds them whenever SerifulStelar.lang or SerifulStelar.countryId changes.
 * The server root comes from the system property "virtualcard.base_url"; the two hosts that the
 * notification settings are sent to, from "virtualcard.walletservice_url" and
 * "virtualcard.loyaltywallet_url".
 */
public class Constants {

    /**
     * Logging code checks both switches: it logs only when debug is true and debug_level reaches
     * its own threshold. GetDataService needs 90 or more and GeofenceManager needs 1 or more, so
     * with 100 both of them log.
     */
    public static boolean debug = true;
    public static int debug_level = 100;
    public static String debug_tag = "VirtualCard";

    public static String BASE_URL;
    /**
     * Set by URI.create, which throws IllegalArgumentException on a malformed string, so a bad
     * base_url property fails this class's initialisation.
     */
    public static String BASE_HOST_NAME;
    /**
     * A format pattern with one %s and four %d placeholders; a value supplied through
     * "virtualcard.image_url" needs the same placeholders in the same order.
     */
    public static String BASE_URL_IMAGE;
    public static String MAIN_URL;
    public static String WALLETSERVICE_URL;
    public static String LOYALTYWALLET_URL;

    // Session and user
    public static String LOGIN_WEBSERVICE;
    public static String REGISTER_WEBSERVICE;
    public static String FB_LOGIN_WEBSERVICE;
    public static String FB_REGISTER_WEBSERVICE;
    public static String WS_GOOGLE_LOGIN;
    public static String WS_GOOGLE_REGISTER;
    public static String WS_HUAWEI_REGISTER;
    public static String SYNC_WEBSERVICE;
    public static String VIEWS_WEBSERVICE;
    public static String WS_ACCOUNT_SETTINGS;
    public static String WS_ACCOUNT_DELETE;
    public static String FEEDBACK_WEBSERVICE;
    public static String PN_WEBSERVICE;

    // Cards
    public static String LOCATIONS_WEBSERVICE;
    public static String WS_LOYALTY_PROGRAM;
    public static String WS_LOYALTY_PROGRAM_SCAN;
    public static String WS_USER_CARD_IMAGE_DEL;
    public static String WS_USER_CARD_IMAGE_SAVE;
    public static String WS_USER_CARD_IMAGE_GET;
    public static String WS_USER_CARDS_IMAGES_GET;
    public static String HUAWEI_BASE_URL;

    // Offers, coupons and shopping list
    public static String WS_OFFERS_LIST;
    public static String WS_OFFER_DETAILS;
    public static String WS_OFFER_SAVE_TOGGLE;
    public static String WS_COUPONS_LIST;
    public static String WS_COUPON;
    public static String WS_COUPON_ACTIVATE;
    public static String WS_COUPON_SAVE;
    public static String WS_COUPON_DELETE;
    public static String WS_COUPON_CALL;
    public static String WS_SHOPPING_LIST_FILTERS;
    public static String WS_SHOPPING_LIST_PROMOS;
    public static String SAVE_SHOPPING_LIST_WEBSERVICE;
    public static String GET_SHOPPING_LIST_WEBSERVICE;

    // Notifications and feedback
    public static String WS_NOTIF_LIST;
    public static String WS_NOTIF_READ;
    public static String WS_NOTIF_DEL;
    public static String WS_NOTIF_DEL_ALL;
    public static String WS_NOTIF_GENERAL_GET;
    public static String WS_NOTIF_GENERAL_SET;
    public static String WS_NOTIF_SETTING_GET;
    public static String WS_FEEDBACK_LIST;
    public static String WS_FEEDBACK_DEL;

    // Workers and beacons
    public static String WS_BANNERS;
    public static String WS_APP_TERMS_AND_COND;
    public static String WS_APP_PRIVACY;
    public static String WS_BEACONS_GET;
    public static String WS_BEACON_STATISTICS_POST;

    static {
        // Running here makes every URL field non-null on first read, with the language and country
        // as they were at class load.
        setWSConstants();
    }

    /**
     * URLs ending in "&token=" take the session token next, those ending in "&id=" take an id and
     * then "&token=", the others take their parameters as they are.
     */
    public static void setWSConstants() {
        // Properties are read anew on every call, so a property set later takes effect at the next
        // rebuild; an unset property falls back to the default shown.
        BASE_URL = System.getProperty("virtualcard.base_url", "https://api.host-one.example/");
        BASE_HOST_NAME = URI.create(BASE_URL).getHost();
        BASE_URL_IMAGE = System.getProperty("virtualcard.image_url", "http://thumbs.example/%s/%d/%d/%d/%d");
        WALLETSERVICE_URL = System.getProperty("virtualcard.walletservice_url", "https://v4.walletservice.example/");
        LOYALTYWALLET_URL = System.getProperty("virtualcard.loyaltywallet_url", "https://v4.loyaltywallet.example/");
        // This prefix carries no language or country; only MAIN_URL and the URLs built from it add
        // them.
        String module = BASE_URL + "index.php?module=cards_ws";
        // For example, with lang "ro" and countryId 1 this gives
        // "...index.php?module=cards_ws&lang=ro&country=1".
        MAIN_URL = module + "&lang=" + SerifulStelar.lang + "&country=" + SerifulStelar.countryId;
        // Each endpoint is this prefix plus an action name, e.g. LOGIN_WEBSERVICE is MAIN_URL +
        // "&action=login".
        String action = MAIN_URL + "&action=";

        LOGIN_WEBSERVICE = action + "login";
        REGISTER_WEBSERVICE = action + "register";
        // The two Facebook URLs end in "&fb_token=", so the caller appends the Facebook token
        // value directly after them.
        FB_LOGIN_WEBSERVICE = action + "fbLogin&fb_token=";
        FB_REGISTER_WEBSERVICE = action + "fbRegister&fb_token=";
        WS_GOOGLE_LOGIN = action + "googleLogin";
        WS_GOOGLE_REGISTER = action + "googleRegister";
        WS_HUAWEI_REGISTER = action + "huaweiRegister";
        SYNC_WEBSERVICE = action + "sync&token=";
        VIEWS_WEBSERVICE = action + "cardViews";
        WS_ACCOUNT_SETTINGS = action + "accountSettings&token=";
        WS_ACCOUNT_DELETE = action + "deleteAccount&token=";
        FEEDBACK_WEBSERVICE = action + "sendFeedback&token=";
        PN_WEBSERVICE = action + "pushSubscriber";

        LOCATIONS_WEBSERVICE = action + "getLocations";
        WS_LOYALTY_PROGRAM = action + "loyaltyProgram&token=";
        WS_LOYALTY_PROGRAM_SCAN = action + "loyaltyProgramScan&token=";
        WS_USER_CARD_IMAGE_DEL = action + "delCardImage&token=";
        WS_USER_CARD_IMAGE_SAVE = action + "setCardImages&token=";
        WS_USER_CARD_IMAGE_GET = action + "getCardImages&token=";
        WS_USER_CARDS_IMAGES_GET = action + "getAllCardImages&token=";
        HUAWEI_BASE_URL = action + "huaweiWallet";

        WS_OFFERS_LIST = action + "getOffers&token=";
        // For example, an offer with id 42 is requested as WS_OFFER_DETAILS + "42" + "&token=" +
        // the session token.
        WS_OFFER_DETAILS = action + "getOffer&id=";
        WS_OFFER_SAVE_TOGGLE = action + "toggleSaveOffer&id=";
        WS_COUPONS_LIST = action + "getCoupons&token=";
        WS_COUPON = action + "getCoupon&id=";
        WS_COUPON_ACTIVATE = action + "activateCoupon&id=";
        WS_COUPON_SAVE = action + "saveCoupon&id=";
        WS_COUPON_DELETE = action + "delCoupon&id=";
        WS_COUPON_CALL = action + "couponCall&token=";
        WS_SHOPPING_LIST_FILTERS = action + "shoppingListFilters";
        WS_SHOPPING_LIST_PROMOS = action + "shoppingListPromos";
        SAVE_SHOPPING_LIST_WEBSERVICE = action + "saveShoppingList&token=";
        GET_SHOPPING_LIST_WEBSERVICE = action + "getShoppingList&token=";

        WS_NOTIF_LIST = action + "getNotifications&token=";
        WS_NOTIF_READ = action + "readNotification&token=";
        WS_NOTIF_DEL = action + "delNotification&token=";
        WS_NOTIF_DEL_ALL = action + "delAllNotifications&token=";
        WS_NOTIF_GENERAL_GET = action + "getGeneralNotificationSettings&token=";
        WS_NOTIF_GENERAL_SET = action + "setGeneralNotificationSettings&token=";
        WS_NOTIF_SETTING_GET = action + "getNotificationSettings&token=";
        WS_FEEDBACK_LIST = action + "getFeedback&token=";
        WS_FEEDBACK_DEL = action + "delFeedback&token=";

        WS_BANNERS = action + "getBanners";
        // The workers append "&lang=" themselves.
        WS_APP_TERMS_AND_COND = module + "&action=getTerms";
        WS_APP_PRIVACY = module + "&action=getPrivacy";
        WS_BEACONS_GET = action + "getBeacons&token=";
        WS_BEACON_STATISTICS_POST = action + "beaconStatistics&token=";
    }
}
