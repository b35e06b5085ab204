/*
 * Holds the app's numeric error codes as int constants, grouped by area under short comments.
 * MLException stores a code as its decimal string and turns it back into a number, using
 * GENERAL_ERROR_CODE when the text does not parse. Each value is a compile-time constant
 * expression, so Java copies it into the code that reads it. A changed value therefore reaches
 * callers only after they are recompiled.
 */
package com.meldano.exception;

public class ErrorCode {
    /**
     * This is the default code. MLException(String) passes it, and getErrorCodeAsNumber returns it
     * when the stored code is not a number.
     */
    public static final int GENERAL_ERROR_CODE = 100;
    public static final int GENERAL_NAVIGATE = 101;
    public static final int API_CALL_GENERAL = 102;
    public static final int RESULT_NULL_ON_API_CALL = 103;
    public static final int FAILED_INITIALIZE_NETWORK = 104;
    public static final int HTTP_REQUEST_RESPONSE_NULL = 105;
    public static final int API_CALL_CLIENTPROTOCOLEXCEPTION = 106;
    public static final int API_CALL_IOEXCEPTION = 107;
    public static final int API_CALL_PARSEEXCEPTION = 108;
    public static final int API_CALL_EMPTY_SERVICE_URL = 109;
    public static final int API_CALL_NOHTTPRESPONSEEXCEPTION = 110;

    /**
     * These three codes sit in the 5100-5120 band but are not declared in numeric order: 5110
     * comes before 5100.
     */
    public static final int HTTP_onReceivedError = 5110;
    public static final int HTTP_onReceivedHttpError = 5100;
    public static final int HTTP_onReceivedSslError = 5120;

    /**
     * The DEVICECHECK codes 121-124 continue past the 100-110 block, leaving 111-120 unused.
     */
    public static final int DEVICECHECK_NOT_SUPPORTED = 121;
    public static final int DEVICECHECK_ALREADY_PREMIUM  = 122;
    public static final int DEVICECHECK_ALREADY_REDEEMED  = 123;
    public static final int DEVICECHECK_IS_EMULATOR  = 124;

    // IAB
    public static final int IAB_SETUP = 200;
    public static final int IAB_FETCH_INVENTORY = 201;
    public static final int IAB_PURCHASE_PRODUCT = 202;
    public static final int IAB_VERIFY_DEV_PAYLOAD = 203;
    public static final int IAB_FETCH_PAYLOAD = 204;
    public static final int IAB_ILLEGAL_STATE_EXCEPTION = 205;
    public static final int IAB_EMPTY_PL = 206;
    public static final int IAB_NO_PRODUCT_FOUND = 207;
    public static final int IAB_PURCHASE_PRODUCT_NULL_PURCHASE = 208;
    /**
     * The last three IAB codes leave the 200-208 run, and they are declared as 230, 220, 240, not
     * sorted.
     */
    public static final int IAB_FETCH_PL = 230;
    public static final int IAB_SUBSCRIPTION_NOT_SUPPORTED = 220;
    public static final int IAB_FETCH_PRODUCTS = 240;

    //purchase check failure
    public static final int CHECK_PURCHASE_FAIL_NULL = 900;
    /**
     * Each 900+n expression is folded at compile time, so this constant is 901 and the run ends at
     * 900 + 12 = 912.
     */
    public static final int CHECK_PURCHASE_FAIL_SKU_NOT_MATCH = 900+1;
    public static final int CHECK_PURCHASE_FAIL_PACKAGE_NAME_NOT_MATCH = 900+2;
    public static final int CHECK_PURCHASE_FAIL_WRONG_TYPE = 900+3;
    public static final int CHECK_PURCHASE_FAIL_NO_ORDERID = 900+4;
    public static final int CHECK_PURCHASE_FAIL_NO_TOKEN = 900+5;
    public static final int CHECK_PURCHASE_FAIL_NO_SIGNATURE = 900+6;
    public static final int CHECK_PURCHASE_FAIL_TIME_AFTER_NOW = 900+7;
    public static final int CHECK_PURCHASE_FAIL_TIME_NEGATIVE = 900+8;
    public static final int CHECK_PURCHASE_FAIL_EXPTIME_AFTER_NOW = 900+9;
    public static final int CHECK_PURCHASE_FAIL_EXPTIME_BEFORE_LASTMONTH = 900+10;
    public static final int CHECK_PURCHASE_FAIL_NULL_PURCHASE = 900 + 11;
    public static final int CHECK_PURCHASE_FAIL_WRONG_STATE = 900 + 12;

    //Consumable
    public static final int CONSUMER_CHECK_NO_CODE = 7001;

    //FB Login
    public static final int FB_LOGIN_NO_TOKEN  = 8001;
    public static final int FB_LOGIN_MISSING_EMAIL = 8002;
    public static final int FB_LOGIN_MISSING_ID = 8003;


    /**
     * 7010 and 7020 fall between the consumable code 7001 and the 8001-8003 login block above.
     */
    public static final int SESSION_REFRESH_MISSING_USER = 7010;
    public static final int SESSION_USER_INVALID = 7020;

    //Show pdf solution
    public static final int SHOW_SOLUTION_PDFNET_FAILED_INIT = 501;
    public static final int SHOW_SOLUTION_NULL_SOLUTION = 502;
    public static final int SHOW_SOLUTION_NO_ASSETS = 503;
    public static final int SHOW_SOLUTION_FAILED_SET_PDFVIEW = 504;
    public static final int SHOW_SOLUTION_DOC_NULL = 505;
    public static final int SHOW_SOLUTION_FAILED_OPEN_PDFDOC = 506;
    public static final int SHOW_SOLUTION_NEXT_SOLUTION_NULL = 507;

    //Search solution
    public static final int SEARCH_SOLUTION_NULL_SOLUTION_ON_SHOW = 601;

    //Book forum
    public static final int BOOK_FORUM_INVALID_CONTEXTITEM_CHOICE =  701;
    public static final int BOOK_FORUM_INVALID_LISTITEM_CHOICE =  702;

    //Wiki error code
    public static final int WIKI_MISSING_ARTICLE = 4100;
    public static final int WIKI_PREMIUM_RESPONSE_NONSUCCESS = 4200;
    public static final int WIKI_PREMIUM_RESPONSE_EMPTY_TOKEN = 4210;

    //pdf view
    public static final int PDF_OPEN_GENERAL = 2100;
    public static final int PDF_OPEN_NEED_PASSWORD =  2101;
    public static final int PDF_UNKNOWN_ENCRYPTION = 2102;
    public static final int PDF_DAMAGED_OR_INVALID_FORMAT =  2103;
    public static final int PDF_ACCESS_DENIED_OR_INVALID_FILE_PATH = 2104;

    //print error
    public static final int PRINT_MISSING_CONTEXT = 8100;
    /**
     * 8100 and 8101 sit just above the 8001-8003 login codes, so the two blocks differ only in
     * their middle digits.
     */
    public static final int PRINT_FAILED = 8101;

    //pdf downloader error
    public static final int MALFORMEDURL_ON_PDF_DOWNLOAD = 400;
    public static final int IOEXCEPTION_ON_PDF_DOWNLOAD = 401;
    public static final int PDFNETEXCEPTION_ON_PDF_DOWNLOAD = 402;

    //CHOOSE SCHOOL
    public static final int CHOOSE_SCHOOL_INVALID_CHOICE = 1000;

    //CHOOSE BOOK
    public static final int CHOOSE_BOOK_INVALID_CHOICE = 806;

    //FILEDOWNLOADER
    public static final int MALFORMEDURLEXCEPTION_ON_GETFILE = 340;
    public static final int IOEXCEPTION_ON_GETFILE = 341;
    public static final int FILE_TO_SHORT_ON_GETFILE = 342;
    /**
     * The getfile codes 340-343 run straight into the PDF asset codes 344-348 below, forming one
     * unbroken span across two groups.
     */
    public static final int HTTP_FILE_REQUEST_RESPONSE_NULL = 343;

    //GET_PDF_ASSET_ERROR_CODE
    public static final int GET_PDF_ASSET_EMPTY_URL = 344;
    public static final int GET_PDF_ASSET_NULL_RESPONSE_BODY = 345;
    public static final int GET_PDF_ASSET_BYTES_NULL = 346;
    public static final int GET_PDF_ASSET_BYTES_EMPTY = 347;
    /**
     * Checked across all groups, every value in this class is distinct, so a number found in an
     * MLException maps back to exactly one constant here.
     */
    public static final int GET_PDF_ASSET_INIT_PDF_ASSET = 348;

}
