/*
 * String constants shared across the app. RMB is the currency prefix put before displayed prices;
 * the rest are key names for passing values such as titles, ids, order data, device info and list
 * payloads between components.
 */
package com.lansavex.phone.constant;

public class Constant {

    /**
     * Joined in front of price strings, so "9.9" is shown as "¥9.9".
     */
    public static final String RMB = "¥";

    public static final String TITLE = "title";

    public static final String KEY_DRUG_ID = "drugid";

    public static final String KEY_AREA_ID = "areaid";

    public static final String KEY_SPLASH_URL = "splashImageUrl";

    /**
     * Holds the same value as TITLE, so either name addresses the same key.
     */
    public static final String KEY_TITLE = "title";

    public static final String KEY_SKUS = "skus";

    public static final String KEY_ORDER_TYPE = "orderType";

    public static final String KEY_ORDER_NO = "orderNo";

    public static final String KEY_ORDER_MONEY = "orderMoney";

    public static final String KEY_BANNER = "banner";

    public static final String CLASS_TYPE = "classType";

    public static final String PARAM = "param";

    public static final String URL = "url";

    public static final String KEY_DEVICE_ID = "device_id";

    public static final String KEY_DEVICE_NAME = "device_name";

    /**
     * The constant names differ from their values; a value such as "dataBought" is what actually
     * identifies the key.
     */
    public static final String KEY_BOUND_LIST = "dataBought";

    public static final String KEY_RECOMM_LIST = "dataRcom";

    public static final String KEY_DEVICE = "device";

    public static final String KEY_GOODS_LIST = "dataActivity";

    public static final String KEY_CARD_LIST = "dataCard";

    public static final String ID = "id";

    public static final String SIM = "sim";

    public static final String CART_NUM = "cartNum";

    public static final String KEY_GTIME = "gtime";

}
