/*
 * Holds the server base addresses and the relative endpoint paths used to build request URLs. The
 * base strings are runtime vals, while every path is a compile-time const. Each path starts with a
 * slash, so it joins a base that has no trailing slash, such as API_BASE_URL or BACKHAUL_URL, into
 * one well-formed address. Paths are grouped only by shared prefixes, such as the sucai, step_rank
 * and bddTask families.
 */
package app.config

object ApiPaths {

    /** API 根地址 */
    val ROOT_URL = "https://api.service.example/"

    /**
     * ROOT_URL ends in a slash, so appending "api" gives a base that ends in "/api" with no slash
     * after it. A path such as REFRESH_PATH then yields ".../api/refresh" with exactly one
     * separator.
     */
    val API_BASE_URL = "${ROOT_URL}api"

    /**
     * Holds the same string as API_BASE_URL because it is read from it when the object
     * initializes, so changing ROOT_URL changes both.
     */
    val API_ENDPOINT = API_BASE_URL

    /**
     * A separate host from ROOT_URL, written without a trailing slash so that a leading-slash path
     * can be appended directly.
     */
    val BACKHAUL_URL = "https://report.service.example"

    const val REFRESH_PATH = "/refresh"

    const val SEARCH_DEFAULT_LIST_PATH = "/search/default/list"

    const val REGISTER_DEVICE_PATH = "/regist_device"

    const val APP_LIST_PATH = "/app/list"

    const val SSP_PATH = "/ssp"

    const val ERROR_PATH = "/error"

    const val NAV_NEW_PATH = "/nav/getNewNav"

    const val SAVE_DEVICE_PATH = "/save_device"

    const val INVITE_OTHER_USER_PATH = "/userInvitation/invitationOtherUser"

    const val JINPIN_PATH = "/jinpin"

    const val BDD_TASKS_PATH = "/bddTask/getTasks"

    const val BDD_RECEIVE_COIN_PATH = "/bddTask/callReceiveCoin"

    const val WELFARE_ACT_PATH = "/get_welfare_act"

    const val SAVE_SECRET_BOX_COIN_PATH = "/secretBox/saveSecretBoxCoin"

    const val CHANGE_FACE_PHOTO_PATH = "/change_face/change_photo"

    const val GET_AGE_PHOTO_PATH = "/change_face/get_age_photo"

    const val STEP_RECEIVED_COIN_PATH = "/step/getReceivedCoin"

    const val STEP_EXCHANGE_PATH = "/step/exchange"

    const val RANDOM_COIN_LIST_PATH = "/getRandomCoin/getCoinList"

    const val COIN_INFO_PATH = "/coin/info"

    const val RANDOM_COIN_ADD_PATH = "/getRandomCoin/addCoin"

    const val USER_STEP_SAVE_PATH = "/userStep/saveStep"

    const val HOME_ACTIVITY_LIST_PATH = "/homePage/getNewActivityList"

    const val HOME_INVITE_CONTEXT_PATH = "/home_activity_context/get_invite_context"

    const val BANNERS_PATH = "/banners"

    const val FLOAT_RED_PACKAGE_USER_PATH = "/floatRedPackage/getUserFloatRedPackage"

    const val RUNNING_SHOES_REWARD_PATH = "/runningShoes/getReward"

    const val LOGIN_PHONE_PATH = "/login/phone"

    const val CHECK_SEND_CODE_PATH = "/check/send_code_check"

    const val FLOAT_RED_PACKAGE_ADD_COIN_PATH = "/floatRedPackage/addCoin"

    const val LOGIN_TEMP_PATH = "/login/temp"

    const val LOGIN_WX_PATH = "/login/wx"

    const val USER_DELETE_PATH = "/user/delete"

    const val BIND_WX_PATH = "/bind/wx"

    const val BIND_PHONE_PATH = "/bind/phone"

    const val UPLOAD_PATH = "/upload"

    const val USER_PAY_PATH = "/user/pay"

    const val USER_FEEDBACK_ADD_PATH = "/user/feedback/add"

    const val ACTIVITY_BUBBLE_PATH = "/activityBubble/getActivityBubble"

    /**
     * USER_PATH is also the leading text of USER_DELETE_PATH, USER_PAY_PATH and the feedback
     * paths, but those are complete strings and are not built from it.
     */
    const val USER_PATH = "/user"

    const val FEEDBACK_LIST_PATH = "/user/feedback/list"

    const val CONTACT_QQ_PATH = "/getContactQQ"

    const val PUSH_CID_UPLOAD_PATH = "/push/cid_upload"

    /**
     * The plane, jump and fankuai groups each pair a /win path with an /ad_view path under one
     * prefix.
     */
    const val PLANE_WIN_PATH = "/plane/win"

    const val JUMP_WIN_PATH = "/jump/win"

    const val PLANE_AD_VIEW_PATH = "/plane/ad_view"

    const val JUMP_AD_VIEW_PATH = "/jump/ad_view"

    const val SHARE_QRCODE_DATA_PATH = "/shareQrcode/getData"

    const val SHARE_QRCODE_SWITCH_PATH = "/shareQrcode/switchShare"

    const val STRATEGY_DIALOG_LIST_PATH = "/strategy_dialog/get_list"

    const val STRATEGY_DIALOG_SEND_COIN_PATH = "/strategy_dialog/send_coin"

    /**
     * 获取皮肤
     */
    const val HOME_APP_SKIN_PATH = "/homePage/getAppSkin"

    const val MESSAGE_PATH = "/message"

    const val HUAWEI_RANK_LIST_PATH = "/huawei/rankList"

    const val STEP_INIT_PATH = "/step/getInitStep"

    const val HUAWEI_ADD_RECORD_PATH = "/huawei/addRecord"

    const val SYS_NOTIFY_LIST_PATH = "/sys_notify/get_list"

    const val HUAWEI_RECORD_LIST_PATH = "/huawei/recordList"

    const val WEATHER_TWENTY_FOUR_PATH = "/weather/twentyFour"

    const val WEATHER_FIFTEEN_DAYS_PATH = "/weather/fifteenDays"

    const val WIDGET_INFO_PATH = "/widget/info"

    const val FANKUAI_AD_VIEW_PATH = "/fankuai/ad_view"

    const val SYS_NOTIFY_READ_PATH = "/sys_notify/read_notify"

    const val FANKUAI_WIN_PATH = "/fankuai/win"

    /**
     * The path text is "/appwidgt", a different prefix from the "/widget" used by
     * WIDGET_INFO_PATH.
     */
    const val APPWIDGET_PATH = "/appwidgt"

    const val BDD_FINISH_TASK_PATH = "/bddTask/finishTask"

    const val ASYNC_TIME_PATH = "/getAsyncTime"

    const val NEWS_LIST_PATH = "/news/getNewsList"

    const val AD_DELIVERY_PATH = "/get_ad_delivery"

    const val UNINSTALL_ITEM_INFO_PATH = "/uninstall_item/info"

    const val STEP_RANK_ALL_COUNTRY_PATH = "/step_rank/get_all_country_rank"

    const val STEP_RANK_FRIEND_PATH = "/step_rank/get_friend_rank"

    const val USER_PROFILE_GET_PATH = "/userProfile/getUserProfile"

    const val FUTURE_WEATHER_PATH = "/weather/future_weather"

    const val USER_PROFILE_SAVE_PATH = "/userProfile/saveUserProfile"

    const val SHARE_QRCODE_DOMAIN_PATH = "/shareQrcode/getDomain"

    const val KAIPING_DIALOG_PATH = "/get_kaiping_dialog"

    const val APP_PROTOCOL_CONF_PATH = "/get_app_protocal_conf"

    /**
     * Unlike most paths, this one ends in a slash, so text concatenated after it forms a further
     * segment: "/class/list/" + "3" gives "/class/list/3". CHARGE_WIN_PATH, RING_PATH and most
     * sucai paths behave the same way.
     */
    const val CLASS_LIST_PATH = "/class/list/"

    const val STRATEGY_DIALOG_CONF_PATH = "/strategy/get_strategy_dialog_conf"

    const val AD_REPORT_CONF_PATH = "/ad/get_ad_report_conf" //获取广告上报配置
    //素材相关
    const val SUCAI_LIST_PATH = "/sucai/list/"

    const val CHARGE_WIN_PATH = "/charge/win/"

    const val SUCAI_PATH = "/sucai/"

    const val RING_PATH = "/ring/"

    const val SUCAI_IS_COLLECT_PATH = "/sucai/is_sucai_collect/"

    const val SUCAI_COLLECT_PATH = "/sucai/collect_sucai/"

    const val SUCAI_COLLECT_LIST_PATH = "/sucai/collect_sucai_list/"

    /**
     * Has no trailing slash, while SUCAI_GET_RAND_PATH below does, and the two hold different
     * route text.
     */
    const val SUCAI_RAND_PATH = "/sucai/get_sucai_rand"

    const val SUCAI_GET_RAND_PATH = "/sucai/get_rand_sucai/"

    const val AD_NO_REPORT_LIST_PATH = "/ad/get_no_report_list"

    /**
     * Nests two segments, "/get" then "/delay", unlike single-segment get_* paths such as
     * AD_DELIVERY_PATH.
     */
    const val GET_DELAY_PATH = "/get/delay"
}
