/*
 * Gathers the user-facing message texts as compile-time String constants, covering storage,
 * network, login, download, score, achievement, notification and time-ago wording. The private
 * constructor keeps the class from being instantiated, and it declares no state. Because each
 * constant is static final with a literal value, Java inlines it into every class that reads it,
 * so changing a text takes effect only after those callers are recompiled. Several texts contain
 * %s placeholders, and callers fill them with String.format in the order they appear.
 */
package com.talvetro.gamecenter.config;

/**
 * 字符串常量定义
 */
public final class StringConstant {
    public static void initLanguage() {
    }

    // ///////////////////////////////////////////////////////////////以下是常量定义////////////////////////////////////////////////////////////////////////////////////////
    public static final String NO_SDCARD = "无sdcard卡";
    public static final String FILE_CREATE_ERROR = "文件创建失败";
    public static final String SERVER_ERROR = "服务器繁忙，请稍候再试";
    public static final String CREATE_FAIL = "创建失败";
    public static final String CHOSE_EMAIL_SEND_MSG = "请选择邮件发送软件";
    public static final String USERNAME_OR_PWD_ERROR = "用户名或者密码错误";
    public static final String BUSINESS_FAIL = "业务失败"; // 业务类错误
    public static final String USER_DEFAULT_PIC = "使用默认头像";
    public static final String MODIFY_AVATAR = "修改头像";
    public static final String TAKE_PHOTO = "拍照";
    public static final String CHOSE_NATIVE_PIC = "选择本地图片";
    public static final String NO_ENOUGH_SPACE = "没有足够的空间";
    /**
     * Filled with one argument, the network type name; the literal ends with a trailing space that
     * is kept in the output.
     */
    public static final String DOWNLOAD_TIP = "您现在正使用的网络类型为：%s，确定是否下载？ ";
    public static final String RESTART_DOWNLOAD = "重新下载";
    public static final String NO_DATA = "暂时无数据";
    public static final String SDCARD_UNAVAILABLE = "SD卡不可用";
    public static final String CREATE_NEW_ACCOUNT_SUC = "创建新帐号成功";

    public static final String UPDATE_SCORE_FAIL_PRE = "提交分数失败";
    public static final String UPDATE_SCORE_SUC = "提交分数成功";
    /**
     * Same text as TYPE_NO_NETWORK, but the two are separate constants, so editing one does not
     * change the other.
     */
    public static final String NO_NETWORK = "没有网络";
    public static final String UPDATE_AVCHIVEMENT_FAIL = "更新成就失败，当前未登录或者同步错误";
    public static final String CONNECTING = "正在连接";
    public static final String CONN_SUC = "连接成功";
    public static final String CONN_FAIL = "连接失败";
    public static final String CONN_TIMEOUT = "连接超时";
    public static final String SYN_DATA_FAIL = "同步数据失败!";
    public static final String CREATING = "正在创建";
    public static final String TIMEOUT_ERROR = "网络不稳定，连接服务器超时";
    public static final String UNSUPPORTED_PAYMENT_METHOD = "不支持此种支付方式";
    public static final String BACK = "返 回";
    public static final String SERVICE_ERROR = "服务器内部错误";
    public static final String NETWORK_ERROR = "网络错误，请检查网络设置";
    /**
     * These messages share one prefix and each describes a different failure reported by the
     * microblog service, letting callers map each failure case to its own text.
     */
    public static final String SINA_BAD_GATEWAY = "微博接口API关闭或正在升级";
    public static final String SINA_SERVER_ERROR = "服务器内部错误，请稍候再试";
    public static final String SINA_RES_UNAVAILABLE = "服务端资源不可用";
    public static final String SINA_REQUEST_RES_NOT_EXSIT = "请求的资源不存在";
    public static final String SINA_REQUEST_WRONGFUL = "请求数据不合法，或者超过请求频率限制";
    public static final String SINA_AUTHORIZATION_FAIL = "授权失败";
    public static final String SINA_USER_OR_PASSWORD_ERROR = "验证失败,用户名或者密码错误";
    public static final String SINA_REPEAT_UPDATE_STATE = "请不要发重复的微博信息";
    public static final String SINA_CONNECT_TIMEOUT = "连接超时,请稍候再试";

    /**
     * Same wording as SINA_CONNECT_TIMEOUT, but kept as its own constant, so the two can be
     * changed separately.
     */
    public static final String QQ_WEIBO_CONNECT_TIMEOUT = "连接超时,请稍候再试";
    public static final String LEDOU = "乐豆";
    public static final String TYPE_NO_NETWORK = "没有网络";

    public static final String DOWNLOAD_COMPLETED = "下载完成";

    public static final String DOWNLOADED_AND_INSTALL = "下载完成，点击安装";
    public static final String HAS_DOWNLOADED = "已经下载：";
    public static final String START_DOWNLOAD = "开始下载";
    public static final String DOWNLOAD = "下载";
    public static final String HAS_DOWNLOAD = "已下载";
    public static final String CANCEL = "取消";
    /**
     * Takes one %s, the name of the item being downloaded, placed before the trailing ellipsis.
     */
    public static final String AD_CLICK_TOAST = "正在下载%s...";

    /**
     * Begins with a comma, so it is meant to be appended after another text rather than shown
     * alone.
     */
    public static final String DOWNLOAD_REJECT = ",无法下载";

    public static final String RETRY = "重试";
    public static final String HAS_LOGINED = "当前已经登录";

    public static final String RES_LOADING = "平台升级中，请稍侯...";
    public static final String LOADING = "正在登录，请稍侯...";

    public static final String LOGIN_SUC = "登录成功";
    public static final String CANNOT_RECEIVE_USER_INFO = "无法获取当前用户信息";
    public static final String LOGIN_FAILED_MSG = "登录失败";

    public static final String WELCOME_TO_ZONE = " 欢迎加入乐逗游戏!";

    public static final String SERVICE_TITLE_TEXT = "乐逗游戏消息";
    /**
     * Refers to SERVICE_TITLE_TEXT, so it is still a compile-time constant and always holds the
     * same text.
     */
    public static final String SERVICE_TICKER_TEXT = SERVICE_TITLE_TEXT;
    /**
     * Takes one %s, the game name, inserted into the reminder sent after a week of absence.
     */
    public static final String SERVICE_BACK_GAME_MSG = "你已经一周没有回到 %s 游戏中了，乐逗游戏里面的朋友们都在想念你呢，快回来看看吧！";
    public static final String SERVICE_NEW_GAME_MSG = " 游戏玩腻了？快来看看我们特地为你准备的新游戏吧!!!";

    /**
     * Takes one %s, the version number being upgraded to.
     */
    public static final String UPDATEING = "乐逗游戏正在升级至版本 %s中";
    public static final String CHOSE_SEND_MSG_SOFT = "请选择短信软件发送短信";
    /**
     * Needs three arguments in order: the user's name, the game name and the download address; for
     * example, format(INVATE_FRIEND, a, b, c) puts a, b and c into the first, second and third %s.
     */
    public static final String INVATE_FRIEND = "我是%s,我正在#乐逗游戏#里面玩#%s#.想与我一起玩游戏，请点击下载：#%s#";
    /**
     * Ends with a colon, so it serves as a prefix with the offending token appended after it.
     */
    public static final String INVALID_TOKEN = "Invalid access token:";

    /**
     * Each of these ends by asking whether to continue, so they pair with a confirmation choice.
     */
    public static final String ERROR_CODE_NO_URL = "没有下载地址，是否继续？";
    public static final String ERROR_CODE_NO_NET = "没有可用的网络，是否继续？";
    public static final String ERROR_CODE_NO_SDCARD = "没有可用的存贮器，是否继续？";
    public static final String ERROR_CODE_NO_RESPONSE = "服务器没有响应，是否继续？";
    public static final String ERROR_CODE_NO_SPACE = "没有足够的空间保存文件，是否继续？";
    public static final String ERROR_CODE_NO_DIR = "创建保存目录失败，是否继续？";
    public static final String ERROR_CODE_NO_NO = "未知的错误，是否继续？";

    public static final String UPDATE_RES_VERSION = "更新中，请稍候....";

    public static final String MSG_NET_ERROR = "无法连接到乐逗服务器，请检查网络";
    public static final String MSG_WAIT_FOR_RESPONSE = "等待服务器回应...";

    /**
     * These relative-time words are suffixes placed after a number, apart from JUST, which stands
     * alone for very recent times.
     */
    public static final String JUST = "刚刚";
    public static final String BEFORE_MINUTE = "分钟前";
    public static final String BEFORE_HOUR = "小时前";
    public static final String BEFORE_DAY = "天前";
    public static final String BEFORE_SECOND = "秒前";
    public static final String UNLOCK_ACHIVEMENT_SUC = "恭喜您已解锁成就";
    public static final String UNLOGIN_OR_SYN_ERROR = "当前未登录或者同步错误";

    /**
     * Being private, it blocks instantiation, so the constants are reached only through the class
     * name.
     */
    private StringConstant() {
    }
}
