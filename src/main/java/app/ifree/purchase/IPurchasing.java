/*
 * Constants shared by the purchase code: base request URLs and query fragments, keys for parsed
 * server data and SMS data, SIM status values, price groups, action codes given to
 * DataService.request, and result codes passed to listeners. DataService implements the interface
 * to use these names unqualified and reads its int fields by reflection to name codes in logs.
 */
package app.ifree.purchase;

public interface IPurchasing {

    public static final String LOG_TAG = "%% InAppsPurchase %%";

    /**
     * Each base URL ends with "?" so query fragments can follow directly.
     */
    public static final String URL_GET_COUNTRY = "http://inapps.vendor.example/country?";
    public static final String URL_GET_INFO = "http://inapps.vendor.example/price?";
    public static final String URL_CHECK_PURCHASE = "http://inapps.vendor.example/check?";

    // parse data
    public static final String TAG_XML = "xml";
    /**
     * Keys read from parsed server data and from the ContentValues given with C_SEND_SMS.
     */
    public static final String TAG_COUNTRY = "country";
    public static final String TAG_ID = "id";
    public static final String TAG_PHONE = "phone";
    public static final String TAG_BODY = "body";
    public static final String TAG_ERROR = "error";
    public static final String TAG_PRICE = "price";
    public static final String TAG_NO_SIM = "no_sim";

    /**
     * Values returned by DataService.getSimStatus.
     */
    public final static int SIM_NO_INFORMATION = 0;
    public final static int SIM_AVAILABLE = 1;
    public final static int SIM_UNAVAILABLE = 2;

    public static final int PRICE_GROUP_1 = 0x1;
    public static final int PRICE_GROUP_2 = 0x2;
    public static final int PRICE_GROUP_3 = 0x3;
    public static final int PRICE_GROUP_4 = 0x4;
    public static final int PRICE_GROUP_5 = 0x5;
    public static final int PRICE_GROUP_6 = 0x6;

    /**
     * The only fragment without a leading ampersand, so it fits right after the "?"; the others,
     * including the mcc and mnc pair DataService adds, follow it.
     */
    public static final String URL_P_PRICEGROUP = "priceGroup=pricegroup";
    public static final String URL_P_GAME_ID = "&gameId=";
    public static final String URL_P_UID = "&uid=";
    public static final String URL_P_LOCALE = "&locale=";
    public static final String URL_P_MNC = "&mnc=";
    public static final String URL_P_MCC = "&mcc=";

    // action type for requesting
    public static final int C_GET_COUNTRY = 1000;
    /**
     * Action codes 1000 to 1004 share no value with any other int constant here, so
     * DataService.getType names them unambiguously.
     */
    public static final int C_GET_SMS_INFO = 1001;
    public static final int C_GET_WIFI_SMS_INFO = 1002;
    public static final int C_SEND_SMS = 1003;
    public static final int C_CHECK_PURCHASE = 1004;

    // return data type
    public static final int MC_DATA_UNAVAILABLE = 0;
    /**
     * Result codes 0 to 14 overlap the SIM and price group values, so a number's meaning depends
     * on where it came from.
     */
    public static final int MC_DATA_READY = 1;
    public static final int MC_SMS_WAS_SENT = 2;
    public static final int MC_CANT_SEND_SMS = 3;
    public static final int MC_COUNTRY_DATA_READY = 4;
    public static final int MC_COUNTRY_DIALOG_CANCELED = 5;
    public static final int MC_COUNTRY_SELECTED = 6;
    public static final int MC_WIFI_DATA_READY = 7;
    public static final int MC_STATUS_OK = 8;
    public static final int MC_STATUS_NOT_OK = 9;
    public static final int MC_NETWORK_ERROR = 10;
    public static final int MC_NETWORK_UNAVAILABLE = 11;
    public static final int MC_DATA_NOT_FOUND = 12;
    public static final int MC_SERVER_ERROR_MESSAGE = 13;
    public static final int MC_LOCALE_UNAVAILABLE = 14;

}
