/*
 * Builds the full endpoint addresses the app calls by joining a fixed path onto one of three base
 * hosts. Almost every public method appends its path to getServerUrl(), while latestVersion uses
 * getServer3Url() and getCartNum uses getShopServerUrl(). Each call concatenates a fresh string
 * and nothing is cached, so a change to a base method affects every later call. The nested
 * ShopUrlManager holds relative script paths for locally rendered shop pages, not server
 * addresses.
 */
package com.lansavex.phone.http;


public class UrlManager {
    /**
     * Three alternative bases for the main API; getServerUrl chooses among them with an integer
     * selector.
     */
    public static final String TEST_SERVER_URL = "https://api2.shop.example";
    public static final String PRE_SERVER_URL = "https://nearapi.shop.example";
    public static final String ONLINE_SERVER_URL = "https://api.shop.example";

    /**
     * Bases for the update service; getServer3Url only ever returns the online one.
     */
    public static final String TEST_SERVER3_URL = "https://api3-test.vendor.example";
    public static final String ONLINE_SERVER3_URL = "https://api3.vendor.example";

    /**
     * Maps selector 0 to ONLINE_SERVER_URL and 1 to PRE_SERVER_URL; 2 and every other value map to
     * TEST_SERVER_URL.
     */
    private static String getServerUrl() {
        String serverUrl;
        // The selector is the literal 0, so this always returns ONLINE_SERVER_URL. Switching
        // environments means changing this constant, and that change reaches every endpoint built
        // on getServerUrl.
        switch (0) {
            case 0:
                serverUrl = ONLINE_SERVER_URL;
                break;
            case 1:
                serverUrl = PRE_SERVER_URL;
                break;
            case 2:
                serverUrl = TEST_SERVER_URL;
                break;
            default:
                serverUrl = TEST_SERVER_URL;
                break;
        }
        return serverUrl;
    }
    /**
     * Host for the cart-count endpoint only; the value is written here directly instead of coming
     * from the constants above.
     */
    private static String getShopServerUrl(){
        return "https://api2.vendor.example";
    }

    /**
     * Used only by latestVersion in this class, so the update endpoint ignores the selector in
     * getServerUrl.
     */
    private static String getServer3Url(){
        return ONLINE_SERVER3_URL;
    }

    /**
     * Example: with the selector at 0 this yields ONLINE_SERVER_URL followed by
     * /App/checkMobile.html. Every other getServerUrl-based method follows the same pattern with
     * its own path.
     */
    public static String checkMobile(){
        return getServerUrl() + "/App/checkMobile.html";
    }

    public static String checkVerification(){
        return getServerUrl() + "/App/checkPhoneCode.html";
    }

    public static String setNewPwd(){
        return getServerUrl() + "/App/changePwd.html";
    }

    public static String login(){
        return getServerUrl() +"/App/login.html";
    }

    public static String forgetPwd(){
        return getServerUrl() +"/App/checkRegMobile.html";
    }

    public static String modifyPwd(){
        return getServerUrl() + "/App/resetPwd.html";
    }

    public static String scanCode(){
        return getServerUrl() +"/Xcx02/scanCode.html";
    }
    public static String getScanRes(){
        return getServerUrl()+"/Xcx02/getScanRes.html";
    }

    public static String getGoodsAli(){
        return getServerUrl() + "/Xcx02/getGoodsAli.html";
    }
    public static String indexPage(){
        return getServerUrl() + "/App/indexPage.html";
    }


    public static String indexPage02(){
        return getServerUrl() + "/App/indexPage02.html";
    }
    public static String stockOutReport(){
        return getServerUrl() +"/Xcx02/stockOutReport.html";
    }

    public static String getChest(){
        return getServerUrl() + "/Xcx02/getChest.html";
    }


    public static String orderList(){
        return getServerUrl() + "/Appucenter/orderList.html";
    }

    public static String orderDetail(){
        return getServerUrl() + "/Appucenter/orderDetail.html";
    }
    public static String chestOrderPay(){
        return getServerUrl() + "/Appucenter/chestOrderPay.html";
    }

    public static String orderDel(){
        return getServerUrl() + "/Ordernew02/orderDel.html";
    }

    public static String financeSummary(){
        return getServerUrl() + "/Appucenter/financeSummary.html";
    }

    public static String rechargeCard(){
        return getServerUrl() + "/Ucenternew02/rechargeCard.html";
    }

    public static String rechargeCardCheck(){
        return getServerUrl() + "/Appucenter/rechargeCardCheck.html";
    }

    public static String putSuggest(){
        return getServerUrl() + "/Ucenternew02/putSuggest.html";
    }

    public static String userCenter(){
        return getServerUrl() + "/Appucenter/index.html";
    }

    public static String myRedPacket(){
        return getServerUrl() + "/Ucenternew02/myRedPacket.html";
    }
    public static String getNotPayOrder(){
        return getServerUrl() + "/Ordernew02/getNotPayOrder.html";
    }


    public static String aliWithHold(){
        return getServerUrl() + "/App/aliWithHold.html";
    }
    public static String appWithHoldApply(){
        return getServerUrl() + "/Appucenter/appWithHoldApply.html";
    }

    public static String appNoPwdCheck(){
        return getServerUrl() + "/App/appNoPwdPayCheck.html";
    }

    public static String appNoPwdPayCheck(){
        return getServerUrl() + "/Appucenter/appNoPwdPayCheck.html";
    }
    public static String appUnsignApply() {
        return getServerUrl() + "/Appucenter/appUnsignApply.html";
    }

    public static String appSetDefaultNoPwdPay(){
        return getServerUrl() + "/Appucenter/appSetDefaultNoPwdPay.html";
    }

    /**
     * The one endpoint on the update service. Its path ends in .do, unlike the .html paths on the
     * main API.
     */
    public static String latestVersion(){
        return getServer3Url() + "/api/update/latestVersion/get.do";
    }

    public static String getFeedbackType(){
        return getServerUrl() + "/Xcx02/getFaultType.html";
    }

    public static String submitFeedbackData(){
        return getServerUrl() + "/Xcx02/setFaultLog.html";
    }

    public static String getActivityBonus(){
        return getServerUrl() + "/Appucenter/reviewActivityDetail02.html";
    }
    public static String getActivityList() {
        return getServerUrl() + "/Xcx02/redPacket.html";
    }

    public static String redPacketDetail(){
        return getServerUrl() + "/Xcx02/redPacketDetail.html";
    }

    public static String oneKeyGetActivity(){
        return getServerUrl() + "/Xcx02/userGetPacket.html";
    }

    public static String getPointLog(){
        return getServerUrl() + "/Ucenternew02/pointLog.html";
    }
    public static String orderShare(){
        return getServerUrl() + "/Appucenter/orderShare.html";
    }

    public static String sendMobileCode(){
        return getServerUrl() + "/App/sendMobileCode.html";
    }


    public static String getUserBalance(){
        return getServerUrl() + "/Appucenter/getUserMoney.html";
    }
    public static String praiseOrderSku(){
        return getServerUrl() + "/Appucenter/praiseOrderSku.html";
    }

    public static String getinviteRedpackage() {
        return getServerUrl() + "/Appucenter/inviteDetail.html";
    }


    /**
     * The Presell paths from here through waitPayOrders have no .html suffix, while presellIndex
     * and getDeviceDueTime do. Each path is appended exactly as written.
     */
    public static String getSkuList(){
        return getServerUrl() + "/Presell/getSkuList";
    }

    public static String getPreSellDevices(){
        return getServerUrl() + "/Presell/getDevices";
    }

    public static String confirmOrder(){
        return getServerUrl() + "/Presell/confirmOrder";
    }

    public static String getPreSellOrders(){
        return getServerUrl() + "/Presell/getMyOrders";
    }

    public static String insertPreSellOrder(){
        return getServerUrl() + "/Presell/insertOrder";
    }

    public static String cancelPreSellOrder(){
        return getServerUrl() + "/Presell/cancelOrder";
    }

    public static String finishPreSellOrder(){
        return getServerUrl() + "/Presell/finishOrder";
    }

    public static String getPreSellCitys(){
        return getServerUrl() + "/Presell/getCitys";
    }

    public static String waitPayOrders(){
        return getServerUrl() + "/Presell/waitPayOrders";
    }

    public static String presellIndex(){
        return getServerUrl() + "/Presell/indexPage.html";
    }

    public static String getDeviceDueTime(){
        return getServerUrl() + "/Presell/getDeviceDueTime.html";
    }

    public static String getCardList(){
        return getServerUrl() + "/Appucenter/getFamilyCardList.html";
    }

    public static String bindFamilyCard(){
        return getServerUrl() + "/Appucenter/bindFamilyCard.html";
    }

    public static String unBindCard(){
        return getServerUrl() + "/Appucenter/unbindFamilyCard.html";
    }

    public static String entryLaunchAd(){
        return getServerUrl() + "/Xcx02/entryLaunchAd.html";
    }

    public static String getDrugSkuList(){
        return getServerUrl() + "/Medicine/getSkuList.html";
    }

    public static String getDrugSkuDetail(){
        return getServerUrl() + "/Medicine/getSkuDetail.html";
    }


    public static String chestDrugOrderPay() {
        return getServerUrl() + "/Medicine/confirmOrder.html";
    }

    /**
     * The returned address already contains a query string that sets action, so any extra
     * parameters must be joined with & rather than ?.
     */
    public static final String getCartNum() {
        return getShopServerUrl() + "/Mobile/index.html?action=get_cartnum";
    }
    public static String getScanGoods(){
        return getServerUrl() + "/Xcx02/getScanGoods.html";
    }

     /**
      * Relative paths of Weex script bundles under the app's assets. ShopWebViewActivity loads the
      * asset at such a path, and IWebViewActivity compares each page's url with these values to
      * decide which pages to close.
      */
     public static class ShopUrlManager {

        /**
         * URL_ADDR_MANAGE and URL_MANAGE_ADDRESS hold the same path, as do URL_ORDER_LIST and
         * URL_MY_ALL_ORDER, so a check made with equals treats either name of a pair as the same
         * page.
         */
        public final static String URL_ADDR_MANAGE = "www/address/index.js";
        public final static String URL_CART = "www/cart/index.js";
        public final static String URL_CONFIRM_ORDER = "www/confirm/index.js";
        public final static String URL_CASHIER = "www/cash/index.js";
        public final static String URL_NEW_ADDRESS = "www/address/new.js";
        public final static String URL_MANAGE_ADDRESS = "www/address/index.js";
        public final static String URL_ORDER_LIST = "www/order/index.js";
        public final static String URL_MY_ALL_ORDER = "www/order/index.js";
        public final static String URL_PAYMENT_SUCCESS = "www/paySucc/index.js";
        public final static String URL_OPT_GOODS = "www/optgoods/index.js";
    }
}
