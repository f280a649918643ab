/*
 * Names each kind of contact element and the two-letter code it has in the source data. valueof
 * decodes a code with nested switches on its first and second letters rather than by reading the
 * stored codes. migrateContact switches on the result to decide which HMail attribute, if any,
 * receives the value. Unknown codes come back as UNDEFINE, and codes of the wrong length as null.
 */
package com.netease.hmail.server.migrate.contacts;

public enum EYouContactElementKey {

	EMAIL         ("ei"), //mail内部联系人 个人传真
	EMAIL_CAREER  ("ec"), //邮箱:公司  联系人单位邮箱
	EMAIL_HOME    ("eh"), //邮箱:家庭 联系人家庭邮箱
	EMAIL_OTHER   ("eo"), //其他邮箱
	TEL_MOBILE    ("tm"), //设置-移动
	TEL_CAREER    ("tc"), //设置-单位
	TEL_HOME      ("th"), //设置-家庭
	TEL_OTHER     ("to"), //设置-其他
	/**
	 * valueof returns TEL_BB for "tb", but migrateContact has no case for it and drops the value
	 * in its default branch.
	 */
	TEL_BB        ("tb"), //设置-BB机（仅供显示）
	TEL_FAX       ("tf"), //公司 联系人单位传真
	TEL_FAX_HOME  ("tg"), //传真:家庭 联系人单位传真
	ADDR_CAREER   ("ac"), //通讯地址-公司
	ADDR_HOME     ("ah"), //通讯地址-家庭
	ADDR_OTHER    ("ao"), //通讯地址-其他
	ZIP_CODE      ("zc"), //邮编
	SITE_HOME     ("sh"), //网页-一般（仅供显示）联系人个人主页
	SITE_WORK     ("sw"), //网页-工作
	SITE_OTHER    ("so"), //个人网页
	SITE_FTP      ("sf"), //FTP地址（仅供显示）联系人FTP
	SITE_BLOG     ("sb"), //个人空间
	SITE_PAGE     ("sp"), //主页
	SITE_SITE     ("ss"), //目前没用
	DATA_BIRTH    ("db"), //出生日期
	DATA_ANNI     ("da"), //纪念日
	DATA_OTHER    ("do"), //其他
	COMPANY       ("ci"), //单位 单位名称
	NICK_NAME     ("ni"), //别号 联系人昵称
	TITLE         ("tl"), //联系人职位（仅供显示）
	PERSON_COUPLE ("pl"), //联系人配偶姓名
	PERSON_MUM    ("pm"), //联系人母亲姓名
	PERSON_FATHER ("pf"), //联系人父亲姓名
	PERSON_BRO    ("pb"), //联系人兄弟姓名（仅供显示）
	PERSON_SIS    ("ps"), //联系人姐妹姓名（仅供显示）
	PERSON_FRIEND ("pg"), //联系人好友姓名（仅供显示）
	PERSON_RELATE ("pr"), //联系人其他亲友姓名
	PERSON_ORG    ("po"), //联系人所在部门（仅供显示）
	PERSON_MANAGER("pt"), //联系人上级姓名（仅供显示）
	PERSON_ASSIT  ("pa"), //联系人助理姓名（仅供显示）
	PERSON_PARTNER("pq"), //目前没用
	PERSON_INTRO  ("pi"), //目前没用
	IM_QQ         ("iq"), //QQ号 即时通信-QQ
	IM_EYOU       ("ie"), //邮箱ID
	IM_GTALK      ("ig"), //GTalk号
	IM_JAK        ("ij"), //JAK ID
	IM_YAHOO      ("iy"), //Yahoo号
	IM_AIM        ("ia"), //AIM号
	IM_SKYPE      ("is"), //Skype号
	IM_OTHER      ("io"), //其他IM
	REMARK_INFO   ("ri"), //内容备注
	USER_DEF      ("cu"), //目前没用
	/**
	 * Fallback for codes valueof cannot place. "ud" itself reaches it only through the default
	 * branch, since no case handles a first letter 'u'.
	 */
	UNDEFINE      ("ud");
	
	/**
	 * The code returned by getValue. valueof never reads it, so a new constant also needs its own
	 * branch in valueof.
	 */
	private String key;
	
	EYouContactElementKey(String key) {
		this.key = key;
	}
	
	public String getValue() {
		return key;
	}
	
	/**
	 * parser eyou's contact element key to enum.
	 * Returns null if the key is not two characters long.
	 */
	public static EYouContactElementKey valueof(String element) {
		// Lowercasing comes first and trimming second, so " TM " and "Tm" both become "tm" and
		// decode to TEL_MOBILE.
		char[] key = element.toLowerCase().trim().toCharArray();
		// migrateContact treats null as UNDEFINE.
		if (key.length != 2) {
			return null;
		}
		
		// Starts as UNDEFINE, so a known first letter with an unknown second one, such as "ax",
		// still returns UNDEFINE.
		EYouContactElementKey value = UNDEFINE;
		switch (key[0]) {
		case 'a':
			switch(key[1]) {
			case 'c':
				value = ADDR_CAREER;
				break;
			case 'h':
				value = ADDR_HOME;
				break;
			case 'o':
				value = ADDR_OTHER;
				break;
			} 
			break;
		case 'c':
			switch(key[1]) {
			case 'i':
				value = COMPANY;
				break;
			case 'u':
				value = USER_DEF;
				break;
			} 
			break;
		case 'e':
			switch(key[1]) {
			case 'c':
				value = EMAIL_CAREER;
				break;
			case 'h':
				value = EMAIL_HOME;
				break;
			case 'o':
				value = EMAIL_OTHER;
				break;
			case 'i':
				value = EMAIL;
				break;
			}
			break;
		case 'i':
			switch(key[1]) {
			case 'a':
				value = IM_AIM;
				break;
			case 'e':
				value = IM_EYOU;
				break;
			case 'g':
				value = IM_GTALK;
				break;
			case 'j':
				value = IM_JAK;
				break;
			case 'o':
				value = IM_OTHER;
				break;
			case 'y':
				value = IM_YAHOO;
				break;
			case 'q':
				value = IM_QQ;
				break;
			case 's':
				value = IM_SKYPE;
				break;
			} 
			break;
		// Only the first letter is checked here, so "ri" and any other code starting with 'r',
		// such as "rx", give REMARK_INFO.
		case 'r':
			value = REMARK_INFO;
			break;
		// The 't' group also yields TITLE for "tl", a value that migrateContact consumes without
		// storing.
		case 't':
			switch(key[1]){
			case 'c':
				value = TEL_CAREER;
				break;
			case 'h':
				value = TEL_HOME;
				break;
			case 'o':
				value = TEL_OTHER;
				break;
			case 'm':
				value = TEL_MOBILE;
				break;
			case 'f':
				value = TEL_FAX;
				break;
			case 'g':
				value = TEL_FAX_HOME;
				break;
			case 'b':
				value = TEL_BB;
				break;
			case 'l':
				value = TITLE;
				break;
			} 
			break;
		case 'n':
			switch(key[1]) {
			case 'i':
				value = NICK_NAME;
				break;
			}
			break;
		case 'p':
			switch(key[1]) {
			case 'l':
				value = PERSON_COUPLE;
				break;
			case 'm':
				value = PERSON_MUM;
				break;
			case 'f':
				value = PERSON_FATHER;
				break;
			case 'b':
				value = PERSON_BRO;
				break;
			case 's':
				value = PERSON_SIS;
				break;
			case 'g':
				value = PERSON_FRIEND;
				break;
			case 'r':
				value = PERSON_RELATE;
				break;
			case 'o':
				value = PERSON_ORG;
				break;
			case 't':
				value = PERSON_MANAGER;
				break;
			case 'a':
				value = PERSON_ASSIT;
				break;
			case 'q':
				value = PERSON_PARTNER;
				break;
			case 'i':
				value = PERSON_INTRO;
				break;
			}
			break;
		// Likewise, any two-letter code starting with 'z' gives ZIP_CODE, whatever its second
		// letter.
		case 'z':
			value = ZIP_CODE;
			break;
		case 's':
			switch(key[1]) {
			case 'h':
				value = SITE_HOME;
				break;
			case 'w':
				value = SITE_WORK;
				break;
			case 'o':
				value = SITE_OTHER;
				break;
			case 'f':
				value = SITE_FTP;
				break;
			case 'b':
				value = SITE_BLOG;
				break;
			case 'p':
				value = SITE_PAGE;
				break;
			case 's':
				value = SITE_SITE;
				break;
			}
			break;
		case 'd':
			switch(key[1]) {
			case 'b':
				value = DATA_BIRTH;
				break;
			case 'a':
				value = DATA_ANNI;
				break;
			case 'o':
				value = DATA_OTHER;
				break;
			}
			break;
		// Letters with no branch also give UNDEFINE.
		default:
			value = UNDEFINE;
		}
		
		return value;
	}
}
