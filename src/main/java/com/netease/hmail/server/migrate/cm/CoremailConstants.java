package com.netease.hmail.server.migrate.cm;

/**
 *
 * 通用常量定义
 */
public class CoremailConstants {
	// ///////////////////////////////////////////////////////
	// 通用定义

	/** 通用：名称字段 */
	public static final String COMMON_NAME = "name";

	/** 通用：INT字段 */
	public static final String COMMON_INT = "int";

	/** 通用：long字段 */
	public static final String COMMON_LONG = "long";

	/** 通用：var字段 */
	public static final String COMMON_VAR = "var";

	/** 通用：数组字段 */
	public static final String COMMON_ARRAY = "array";

	/** 通用：集合字段 */
	public static final String COMMON_ITEMS = "items";

	/** 通用：字符串类型 */
	public static final String COMMON_STRING = "string";

	/** 通用：逻辑值类型 */
	public static final String COMMON_BOOLEAN = "boolean";

	/** 通用：id属性 */
	public static final String COMMON_ID = "id";

	/** 通用：ids属性 */
	public static final String COMMON_IDS = "ids";

	/** 通用：fid属性 */
	public static final String COMMON_FID = "fid";

	/** 通用：size属性 */
	public static final String COMMON_SIZE = "size";

	/** 通用：date属性 */
	public static final String COMMON_DATE = "date";

	/** 通用：result元素 */
	public static final String COMMON_RESULT = "result";

	/** 通用：attrs字段 */
	public static final String COMMON_ATTRS = "attrs";

	// /////////////////////////////////////////////////////
	// root元素

	/** root元素 */
	public static final String ELEMENT_ROOT = "root";

	/** OBJECT */
	public static final String ELEMENT_OBJECT = "object";

	/** displaycount */
	public static final String ELEMENT_DISPLAYCOUNT = "displaycount";

	/** 总数 */
	public static final String ELEMENT_COUNT = "count";

	/** 未读数 */
	public static final String ELEMENT_UNREADCOUNT = "unreadCount";

	/** 垃圾邮件未读数 */
	public static final String ELEMENT_UNREADCOUNT_SPAM = "unreadCountSpam";

	/** 已订阅广告邮件未读数 */
	public static final String ELEMENT_UNREADCOUNT_AD = "unreadCountAd";

	/** 是否还有新邮件 */
	public static final String ELEMENT_HASNEW = "hasNew";

	/** 系统当前时间 */
	public static final String ELEMENT_NOW = "now";

	/** 新邮件数量 */
	public static final String ELEMENT_NEW_COUNT = "newCount";

	/** list元素 */
	public static final String ELEMENT_LIST = "list";

	/** row项 */
	public static final String LIST_ROW = "row";

	/** row->id属性 */
	public static final String ROW_ID = "id";

	/** row->subject属性 */
	public static final String ROW_SUBJECT = "subject";

	/** row->from属性 */
	public static final String ROW_FROM = "from";

	/** row->receivedDate属性 */
	public static final String ROW_RECEIVED_DATE = "receivedDate";

	/** row->size属性 */
	public static final String ROW_SIZE = "size";

	/** row->attach属性 */
	public static final String ROW_ATTACH = "attach";

	/** 后端处理结果 */
	public static final String ELEMENT_RESULT = "result";

	/** result->code元素 */
	public static final String RESULT_ELEMENT_CODE = "code";

	/** result->message元素 */
	public static final String RESULT_ELEMENT_MESSAGE = "messages";

	/** 失败的索引属性 */
	public static final String INT_FAILINDEX = "failIndex";

	/** 错误代码属性 */
	public static final String STRING_FAILCODE = "failCode";

	/** flush属性 */
	public static final String FOLDER_ATTRIBUTE_FLUSH = "flush";

	/** stats属性 */
	public static final String FOLDER_ATTRIBUTE_STATS = "stats";

	/** threads属性 */
	public static final String FOLDER_ATTRIBUTE_THREADS = "threads";

	/** children属性 */
	public static final String FOLDER_CHILDREN = "children";

	/** parent属性 */
	public static final String FOLDER_PARENT = "parent";

	/** flags属性 */
	public static final String ELEMENT_FLAGS = "flags";

	/** flags->system属性 */
	public static final String FLAGS_SYSTEM = "system";

	/** flags->pop属性 */
	public static final String FLAGS_POP = "pop";

	/** stats->messageCount属性 */
	public static final String STATS_MESSAGE_COUNT = "messageCount";

	/** stats->messageSize属性 */
	public static final String STATS_MESSAGE_SIZE = "messageSize";

	/** stats->unreadMessageCount属性 */
	public static final String STATS_UNREAD_MESSAGE_COUNT = "unreadMessageCount";

	/** stats->unreadMessageSize属性 */
	public static final String STATS_UNREAD_MESSAGE_SIZE = "unreadMessageSize";

	/** stats->threadCount属性 */
	public static final String STATS_THREAD_COUNT = "threadCount";

	/** stats->unreadThreadCount属性 */
	public static final String STATS_UNREAD_THREAD_COUNT = "unreadThreadCount";

	/**
	 * 邮件属性, 邮件ID
	 */
	public final static String MAIL_ATTRIBUTE_EMID = "emid";
	/**
	 * 邮件属性, 发件人
	 */
	public final static String MAIL_ATTRIBUTE_FROM = "from";
	/**
	 * 邮件属性, 邮件大小
	 */
	public final static String MAIL_ATTRIBUTE_SIZE = "size";
	/**
	 * 邮件属性, 收件人
	 */
	public final static String MAIL_ATTRIBUTE_TO = "to";
	/**
	 * 邮件属性, 主题
	 */
	public final static String MAIL_ATTRIBUTE_SUBJECT = "subject";
	/**
	 * 邮件属性, 发信日期
	 */
	public final static String MAIL_ATTRIBUTE_SENDDATE = "sentDate";
	/**
	 * 邮件属性, 收信日期
	 */
	public final static String MAIL_ATTRIBUTE_RECEIVEDATE = "receivedDate";
	/**
	 * 邮件属性, 修改日期
	 */
	public final static String MAIL_ATTRIBUTE_MODIFIEDDATE = "modifiedDate";
	/**
	 * 邮件属性, 优先级
	 */
	public final static String MAIL_ATTRIBUTE_PRIORITY = "priority";
	/**
	 * 邮件属性, 列表背景颜色
	 */
	public final static String MAIL_ATTRIBUTE_BACKGOUND = "backgroundColor";
	/**
	 * 邮件属性, 防病毒状态
	 */
	public final static String MAIL_ATTRIBUTE_VIRUSSTATUS = "antiVirusStatus";
	/**
	 * 邮件属性, 发件人标签icon
	 */
	public final static String MAIL_ATTRIBUTE_LABEL10 = "label0";
	/**
	 * 邮件属性, 邮件状态,是否附件,是否回复,是否转发
	 */
	public final static String MAIL_ATTRIBUTE_CTRLS = "ctrls";
	/**
	 * 邮件属性, 发件人所属账号类型(mailbox/corpmail)
	 */
	public final static String MAIL_ATTRIBUTE_ACCOUNTS = "accounts";
	/**
	 * 邮件属性, 举报类型(spam/virus/swindle)
	 */
	public final static String MAIL_ATTRIBUTE_REPORTTYPE = "reportType";
	/**
	 * 定时发送的时间
	 */
	public final static String MAIL_ATTRIBUTE_DEFER = "defer";

	/**
	 * 标签
	 */
	public final static String MAIL_ATTRIBUTE_TAG = "tag";

	/**
	 * 是否是加密邮件
	 */
	public final static String MAIL_ATTRIBUTE_ENCRYPT_PASSWORD = "encpwd";

	/**
	 * 多时区
	 */
	public final static String MAIL_ATTRIBUTE_MEMO = "memo";

	/**
	 * 撰写附加信息的字段
	 */
	public final static String MAIL_ATTRIBUTE_COMPOSE_EXTRA = "composeExtra";

	/**
	 * 通用：根节点id
	 */
	public final static String MAIL_ATTRIBUTE_ROOT_ID = "rootid";

	/** permanently属性 */
	public static final String DELETE_PERMANENTLY = "permanently";

	/** 搜索过程递归属性 */
	public static final String SEARCH_RECURSIVE = "recursive";

	/** 搜索操作符属性 */
	public static final String SEARCH_OPERATOR = "operator";

	/** 搜索条件集合属性 */
	public static final String SEARCH_CONDITIONS = "condictions";

	/** 是否忽略大小写属性 */
	public static final String SEARCH_IGNORECASE = "ignoreCase";

	/** 结果集大小限制属性 */
	public static final String SEARCH_LIMIT = "limit";

	/** 搜索处理片断大小属性 */
	public static final String SEARCH_WINDOWSIZE = "windowSize";

	/** 排序字段属性 */
	public static final String SEARCH_ORDER = "order";

	/** 搜索 - 降序属性 */
	public static final String SEARCH_DESC = "desc";

	/** 搜索 - 逻辑表达式匹配的条件属性 */
	public static final String CONDITION_FIELD = "field";

	/** 搜索 - 逻辑表达式匹配的操作数属性 */
	public static final String CONDITION_OPERAND = "operand";

	/** 搜索 - 是否返回tag属性 */
	public static final String SEARCH_RETURNTAG = "returnTag";

	/** 列出邮件属性，排序 */
	public static final String LIST_ORDER = "order";

	/** 列出邮件属性，降序 */
	public static final String LIST_DESC = "desc";

	/** 列出邮件属性，起始位置 */
	public static final String LIST_OFFSET = "start";

	/** 列出邮件属性，列出邮件数限制 */
	public static final String LIST_LIMIT = "limit";

	/** 内部部分编号属性 */
	public static final String READ_PART_SEQ = "part";

	/** 内部部分节点嵌套层数属性 */
	public static final String READ_NESTED_LEVEL = "level";

	/** 内部部分属性列表id属性 */
	public static final String READ_ATTRIBUTE_ID = "attrIds";

	/** 内部部分读取模式属性 */
	public static final String READ_MODE = "mode";

	/** 内部部分是否获取头部信息属性 */
	public static final String READ_HEADER = "header";

	/** 是否返回完整邮件头集合属性 */
	public static final String READ_RETURN_HEADERS = "returnHeaders";

	/** 是否返回反垃圾日志属性 */
	public static final String READ_RETURN_ANTISPAM = "returnAntispamInfo";

	/** 内部部分编码方式属性 */
	public static final String READ_ENCODING = "encoding";

	/** 安全级别属性 */
	public static final String READ_SECURITY_LEVEL = "securityLevel";

	/** 过滤脚本标签属性 */
	public static final String READ_FILTER_SCRIPT = "filterScripts";

	/** 过滤CSS标签属性 */
	public static final String READ_FILTER_CSS = "filterStylesheets";

	/** 过滤对象标签属性 */
	public static final String READ_FILTER_OBJ = "filterObjects";

	/** 过滤Frame标签属性 */
	public static final String READ_FILTER_FRAME = "filterFrames";

	/** 过滤链接属性 */
	public static final String READ_FILTER_LINKS = "filterLinks";

	/** 过滤图片属性 */
	public static final String READ_FILTER_IMAGES = "filterImages";

	/** 标记已读 */
	public static final String READ_MARK_READ = "markRead";

	/** 邮件头属性：发件人 */
	public static final String MIME_FROM = "from";

	/** 邮件头属性：收件人 */
	public static final String MIME_TO = "to";

	/** 邮件头属性：抄送 */
	public static final String MIME_CC = "cc";

	/** 邮件头属性：暗送 */
	public static final String MIME_BCC = "bcc";

	/** 邮件头属性：回复 */
	public static final String MIME_REPLYTO = "replyTo";

	/** 邮件头属性：已读回执 */
	public static final String MIME_REQUEST_RECEIPT = "requestReadReceipt";

	/** 邮件头属性：主题 */
	public static final String MIME_SUBJECT = "subject";

	/** 邮件头属性：发送日期 */
	public static final String MIME_SEND_DATE = "sentDate";

	/** 邮件头属性：优先级 */
	public static final String MIME_PRIORITY = "priority";

	/** 邮件头属性：原始报头 */
	public static final String MIME_HEADER_RAW = "headerRaw";

	/** 邮件头属性：报头集合 */
	public static final String MIME_HEADERS = "headers";

	/** 邮件头属性：重发邮件标示头部字段的关键字 */
	public static final String MIME_HEADER_FROM = "Resent-From";

	/** 邮件头属性：重发邮件日期头部字段的关键字 */
	public static final String MIME_HEADER_DATE = "Resent-Date";

	/** 邮件头属性：反垃圾信息 */
	public static final String MIME_ANTISPAM = "antispamInfo";

	/** 邮件头属性：规则类型，例如垃圾邮件、信任联系人、信任MTA等 */
	public static final String MIME_ANTISPAM_TYPE = "RulesType";

	/** 邮件内容：文本版本 */
	public static final String MIME_TEXT = "text";

	/** 邮件内容：HTML版本 */
	public static final String MIME_HTML = "html";

	/** 邮件附件集合 */
	public static final String MIME_ATTACHMENTS = "attachments";

	/** Part属性：编号 */
	public static final String PART_ID = "id";

	/** Part属性：内容ID */
	public static final String PART_CONTENT_ID = "contentId";

	/** Part属性：内容位置 */
	public static final String PART_CONTENT_LOCATION = "contentLocation";

	/** Part属性：内容类型 */
	public static final String PART_CONTENT_TYPE = "contentType";

	/** Part属性：内容长度 */
	public static final String PART_CONTENT_LENGTH = "contentLength";

	/** Part属性：是否内嵌图片 */
	public static final String PART_INLINED = "inlined";

	/** Part属性：文件名 */
	public static final String PART_FILENAME = "filename";

	/** Part属性：内容 */
	public static final String PART_CONTENT = "content";

	/** Part属性：内容偏移量 */
	public static final String PART_CONTENT_OFFSET = "contentOffset";

	/** Part属性：估算附件大小 */
	public static final String PART_ESTIMATE_SIZE = "estimateSize";

	/** Part属性：编码方式 */
	public static final String PART_ENCODING = "encoding";

	// /////////////////////////////////////////////////////
	// 登录返回解析

	/** result元素 */
	public static final String LOGIN_ELEMENT_RESULT = "RESULT";

	/** code元素 */
	public static final String LOGIN_ELEMENT_CODE = "code";

	/** info元素 */
	public static final String LOGIN_ELEMENT_INFO = "info";

	/** url元素 */
	public static final String LOGIN_ELEMENT_URL = "url";

	/** host元素 */
	public static final String LOGIN_ELEMENT_HOST = "host";

	/** sid属性 */
	public static final String LOGIN_ELEMENT_SID = "sid";

	/** urs属性 */
	public static final String LOGIN_ELEMENT_URS = "urs";

	/** coremail元素 */
	public static final String LOGIN_ELEMENT_COREMAIL = "coremail";

	/** uid属性 */
	public static final String LOGIN_ELEMENT_UID = "uid";

	/** 顺序执行items元素 */
	public static final String SEQUENTIAL_ELEMENT_ITEM = "items";

	/** 顺序执行func属性 */
	public static final String SEQUENTIAL_ELEMENT_FUNC = "func";

	/** 顺序执行var属性 */
	public static final String SEQUENTIAL_ELEMENT_VAR = "var";

	/** 返回属性集合 */
	public static final String CONTACT_SEARCH_RETURNATTRS = "returnAttrs";

	/** 排序字段 */
	public static final String CONTACT_ATTRIBUTE_ORDER = "order";

	/** 排序字段 */
	public static final String CONTACT_ATTRIBUTE_FIELD = "field";

	/** 是否将排序字段降序 */
	public static final String CONTACT_ATTRIBUTE_DESC = "desc";

	/** 返回条件限制 */
	public static final String CONTACT_ATTRIBUTE_LIMIT = "limit";

	/** 联系人的id */
	public static final String CONTACT_ID = "id";

	/** 联系人所属组ID列表 */
	public static final String CONTACT_GROUPS = "groups";

	/** 用户设置组的id */
	public static final String GROUP_ID = "id";

	/** 用户设置组的名字 */
	public static final String GROUP_NAME = "name";

	/** 联系人和组的共享属性 */
	public static final String GROUP_RESERVED = "reserved";

	/** 用户属性id集合 */
	public static final String USER_ATTRIBUTE_IDS = "attrIds";

	/** attrs */
	public static final String USER_ATTRIBUTES = "attrs";

	/** save_sent */
	public static final String USER_ATTRIBUTE_SAVESENT = "save_sent";

	/** 密码 */
	public static final String USER_ATTRIBUTE_PASSWORD = "password";

	/** 认证类型 */
	public static final String USER_ATTRIBUTE_AUTHTYPE = "authType";

	/** ou */
	public static final String USER_ATTRIBUTE_ORGID = "@ou";

	/** 发送邮件时允许的最大收件人数 */
	public static final String USER_ATTRIBUTE_MAX_NUM_RCPTS = "pref_smtp_max_num_rcpts";

	/** 发送邮件时邮件最大尺寸 */
	public static final String USER_ATTRIBUTE_MAX_SEND_MAIL_SIZE = "pref_smtp_max_send_mail_size";

	/** 日期格式 */
	public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 标签的未读未删除邮件数量 **/
	public static final String TAG_ATTRIBUTE_STATS = "stats";

	/** 标签的未读未删除会话 **/
	public static final String TAG_ATTRIBUTE_THREADS = "threads";

	/** 标签的颜色 **/
	public static final String TAG_ATTRIBUTE_COLOR = "color";

	/** 标签的日程在日程管理中心是否展示 **/
	public static final String TAG_ATTRIBUTE_SHOW = "show";
}
