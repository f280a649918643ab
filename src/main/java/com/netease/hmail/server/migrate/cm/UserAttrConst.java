/*
 * Holds the string keys used to name user attributes, grouped by the prefix of the constant:
 * personal profile fields, webmail display and compose preferences, ntes_ option blocks,
 * forwarding and filter settings, anti-virus switches and class-of-service parameters. The class
 * has only public static final String fields and no methods, so callers use the constants
 * directly. The string value is the exact attribute name. Changing one changes what every caller
 * of that constant passes, and the constant name is not always a faithful spelling of its value.
 */
package com.netease.hmail.server.migrate.cm;

/**
 * Nothing here creates an instance. These are compile-time constants, so Java copies their values
 * into each class that references them, and a changed value takes effect there only after that
 * class is recompiled.
 */
public class UserAttrConst {
    /**
     * The plain, primary, dn and alt email keys are four distinct strings, so each names its own
     * attribute rather than an alias of a shared one.
     */
    public static final String USER_INFO_EMAIL = "email";
    public static final String USER_INFO_PRIMARY_EMAIL = "primary_email";
    public static final String USER_INFO_DN_EMAIL = "dn_email";
    public static final String USER_INFO_ALT_EMAIL = "alt_email";
    public static final String USER_INFO_TRUE_NAME = "true_name";
    public static final String USER_INFO_NICK_NAME = "nick_name";
    public static final String USER_INFO_GENDER = "gender";
    public static final String USER_INFO_BIRTHDAY = "birthday";
    public static final String USER_INFO_MOBILE_NUMBER = "mobile_number";
    public static final String USER_INFO_HOME_PHONE = "home_phone";
    public static final String USER_INFO_COMPANY_PHONE = "company_phone";
    public static final String USER_INFO_FAX_NUMBER = "fax_number";
    public static final String USER_INFO_ADDRESS = "address";
    /**
     * The value has no underscore even though the constant name suggests one: the key is zipcode,
     * not zip_code.
     */
    public static final String USER_INFO_ZIP_CODE = "zipcode";
    public static final String USER_INFO_COUNTRY = "country";
    public static final String USER_INFO_PROVINCE = "province";
    public static final String USER_INFO_CITY = "city";
    public static final String USER_INFO_HOMEPAGE = "homepage";
    /**
     * The constant name is spelled ANIVERSARY while its key string is anniversary, so callers must
     * write the name as it is spelled here.
     */
    public static final String USER_INFO_ANIVERSARY = "anniversary";
    /**
     * Unlike its neighbours, this key repeats a user_ prefix inside the string itself.
     */
    public static final String USER_INFO_CREATION_DATE = "user_creation_date";
    
    /**
     * Several webmail keys are run-together words with no separator, such as mailh, maxlist and
     * afterdel, so they must be matched exactly rather than rebuilt from the constant names.
     */
    public static final String WEBMAIL_MAILH = "mailh";
    public static final String WEBMAIL_MAX_LIST = "maxlist";
    public static final String WEBMAIL_ADDO = "addo";
    public static final String WEBMAIL_REPLYF = "replyf";
    public static final String WEBMAIL_AFTERDEL = "afterdel";
    public static final String WEBMAIL_DISPLAY_SENDER = "displaysender";
    public static final String WEBMAIL_OP_READ_RECEIPT = "op_readreceipt";
    public static final String WEBMAIL_NEW_WINDOW_TO_READ_LETTER = "newwindowtoreadletter";
    public static final String WEBMAIL_TIME_ZONE = "time_zone";
    public static final String WEBMAIL_LANGUAGE = "language";
    public static final String WEBMAIL_STYLE = "style";
    public static final String WEBMAIL_SAVE_SENT = "save_sent";
    public static final String WEBMAIL_EDIT_MODE = "edit_mode";
    public static final String WEBMAIL_AUTO_SAVED_DRAFT = "autosavedraft";
    public static final String WEBMAIL_AFTER_SEND_SAVE_ADDR = "aftersend_saveaddr";
    public static final String WEBMAIL_NTES_OPTION = "ntes_option";
    public static final String WEBMAIL_FIRST_PAGE = "firstpage";
    public static final String WEBMAIL_CLOCK_SYSTEM = "clock_system";
    public static final String WEBMAIL_INDEX_TIME_CATEGORY = "index_time_category";
    public static final String WEBMAIL_DISPLAY_LIST = "display_list";
    public static final String WEBMAIL_DISPLAY_SIZE = "display_size";
    public static final String WEBMAIL_SIGNATURE_POSITION = "signature_position";
    public static final String WEBMAIL_AUTH_TYPE = "authtype";
    /**
     * The string prefix ntes_ does not follow the constant prefix: WEBMAIL_NTES_HTMLBAR and
     * NTES_SKIN both map to ntes_ keys despite their different name prefixes.
     */
    public static final String NTES_GLOBAL = "ntes_global";
    public static final String NTES_CONTACT = "ntes_contact";// contact
    public static final String NTES_SKIN = "ntes_skin";
    public static final String WEBMAIL_NTES_HTMLBAR = "ntes_htmlbar";
    public static final String NTES_DEFAULT_SENDER = "ntes_defaultsender";
    public static final String NTES_INBOX = "ntes_inbox";
    public static final String NTES_BUZZ = "ntes_buzz";
    public static final String NTES_COMPOSE = "ntes_compose";
    public static final String NTES_DEFINED = "ntes_defined";
    public static final String NTES_LETTER = "ntes_letter";
    public static final String NTES_RD_CONFIG = "ntes_rd_config";

    public static final String WEBMAIL_HUODONG_OPTION = "huodong_option";
    public static final String WEBMAIL_HELPTIPS = "helptips";

    /**
     * The forwarding, list, junk and auto-reply keys use short forms such as autorepmode and
     * keepspamdays that differ from the longer constant names.
     */
    public static final String USER_FORWARDDES = "forwarddes";
    public static final String USER_FORWARD_ACTIVE = "forwardactive";
    public static final String USER_KEEP_LOCAL = "keeplocal";
    public static final String USER_REFUSE_LIST = "refuselist";
    public static final String USER_SAFE_LIST = "safelist";
    public static final String USER_JUNK_FILTER = "junkfilter";
    public static final String USER_KEEP_SPAM_DAYS = "keepspamdays";
    public static final String USER_REJECT_JUNK = "rejectjunk";
    public static final String USER_JUNK_PIC = "junkpic";
    public static final String USER_AUTO_REPLY_MODE = "autorepmode";
    public static final String USER_AUTO_REPLY_TEXT = "autoreptext";

    /**
     * The anti-virus settings are split into two separate keys, one with an active suffix and one
     * with an option suffix.
     */
    public static final String ANTI_VIRUS_ACTIVE = "antivirus_active";
    public static final String ANTI_VIRUS_OPTION = "antivirus_option";
    // additional attributes for device
    public static final String USER_PREF_POP_AGENT_ACCOUNTS = "pref_pop_agent_accounts";
    
    // additional attributes for logic
    public static final String USER_ORG_ID = "@ou";
    
    // additional attributes for client
    public static final String CLIENT_POP_LIMIT_DAY = "pop_limit_day";

    // COS params
    public static final String COS_PREF_QUOTA = "pref_quota";
    /**
     * Class-of-service keys mostly carry perm_ or pref_ in the string. COS_SUB_SETS maps to
     * cos_subsets, and DEF_SEC_FOLDER sits in this block without any COS prefix.
     */
    public static final String COS_SUB_SETS = "cos_subsets";
    public static final String COS_PERM_RECALL_MAIL = "perm_recall_mail";
    public static final String COS_PERM_MAIL_FULLTEXT_SEARCH = "perm_mail_fulltext_search";
    public static final String COS_PERM_MAIL_SUMMARY = "perm_mail_summary";
    public static final String COS_PREF_SMTP_MAX_RECV_MAIL_SIZE = "pref_smtp_max_recv_mail_size";
    public static final String COS_PERM_FUNC_FUNC_OAB = "perm_func_func_oab";
    public static final String DEF_SEC_FOLDER = "def_sec_folder";
}
