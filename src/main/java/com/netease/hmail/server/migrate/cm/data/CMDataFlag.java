/*
 * Names the message flags the mail API uses, converts between those wire strings and the FlagType
 * enum, and carries one flag with its on/off state. getTypeFromString and getStringFromType must
 * stay in step: every type except FLAG_UNKNOWN has its own string constant, a branch in the parser
 * and a case in the switch, so a flag added in only one place parses to FLAG_UNKNOWN or prints as
 * "unknown".
 */
package com.netease.hmail.server.migrate.cm.data;

public class CMDataFlag {


	/**
	 * These strings are what getStringFromType returns, in this exact case, and what
	 * getTypeFromString matches without regard to case.
	 */
	public static final String FLAG_READ_STRING = "read";// 已读
	public static final String FLAG_POP_READ_STRING = "popRead";// 已读（只针对POP收件的未读邮件)
	public static final String FLAG_FAITH_STRING = "faith";// 信任
	public static final String FLAG_FLAGGED_STRING = "flagged";// 标记
	public static final String FLAG_DELETED_STRING = "deleted";// 被删除
	public static final String FLAG_DRAFT_STRING = "draft";// 草稿
	public static final String FLAG_SCHEDUAL_STRING = "scheduleDelivery";// 定时发送
	public static final String FLAG_ATTACHED_STRING = "attached";// 有附件
	public static final String FLAG_SIGNED_STRING = "signed";// 有签名
	public static final String FLAG_ENCRYPTED_STRING = "encrypted";// 有加密
	public static final String FLAG_REPLIED_STRING = "replied";// 已回复
	public static final String FLAG_FORWARDED_STRING = "forwarded";// 已转发
	public static final String FLAG_VOICE_STRING = "voice";// 语音邮件
	public static final String FLAG_FAX_STRING = "fax";// 传真邮件
	public static final String FLAG_SYSTEM_STRING = "system";// 系统邮件
	public static final String FLAG_RCPT_QUEUED_STRING = "rcptQueued";// 未全部成功投递(还在队列中)
	public static final String FLAG_RCPT_FAILED_STRING = "rcptFailed";// 未全部成功投递(没有一个成功投递)
	public static final String FLAG_RCPT_SUCCEED_STRING = "rcptSucceed";// 未全部成功投递(至少有一个成功投递)
	public static final String FLAG_LOCKED = "locked";//已锁定
	public static final String FLAG_TOP = "top";//已置顶
	public static final String FLAG_REAL_ATTACHED_STRING = "realAttached";//是否有真附件
	public static final String FLAG_INLINE_ATTACHED_STRING = "inlineAttached";//是否有内联附件
	public static final String FLAG_LINK_ATTACHED_STRING = "linkAttached";//是否有链接附件
	public static final String FLAG_DEFER_HANDLE_STRING = "deferHandle";


	/**
	 * FLAG_UNKNOWN is the fallback for any string not listed above and the default type of a new
	 * CMDataFlag.
	 */
	public enum FlagType {
		FLAG_UNKNOWN, FLAG_READ, FLAG_POP_READ, FLAG_FAITH, FLAG_SCHEDUAL, FLAG_ATTACHED, FLAG_SIGNED, FLAG_ENCRYPTED, FLAG_REPLIED, FLAG_FORWARDED, FLAG_DRAFT, FLAG_VOICE, FLAG_FAX, FLAG_FLAGGED, FLAG_DELETED, FLAG_SYSTEM, FLAG_RCPT_QUEUED, FLAG_RCPT_FAILED, FLAG_RCPT_SUCCEED, FLAG_TOP, FLAG_REAL_ATTACHED, FLAG_INLINE_ATTACHED, FLAG_LINK_ATTACHED, FLAG_LOCKED, FLAG_DEFER_HANDLE
	}

	private FlagType type = FlagType.FLAG_UNKNOWN;
	/**
	 * The on or off state that goes with type; false by default.
	 */
	private boolean setFlag = false;

	public CMDataFlag()
	{

	}

	/**
	 * Takes the enum as given; a null type is stored and later makes getStringFromType throw
	 * NullPointerException.
	 */
	public CMDataFlag(FlagType type, boolean setFlag)
	{
		this.type = type;
		this.setFlag = setFlag;
	}

	/**
	 * The type is looked up with getTypeFromString, so a null string throws NullPointerException
	 * and an unlisted one yields FLAG_UNKNOWN.
	 */
	public CMDataFlag(String typeStr, boolean setFlag)
	{
		this.type = getTypeFromString(typeStr);
		this.setFlag = setFlag;
	}

	public FlagType getType() {
		return type;
	}

	/**
	 * Reports the state only; the type cannot change after construction because it has no setter.
	 */
	public boolean isSet()
	{
		return this.setFlag;
	}
	public void set(boolean setFlag)
	{
		this.setFlag = setFlag;
	}

	/**
	 * Compares the string against each constant in turn with equalsIgnoreCase and returns the
	 * first match, so "READ" and "Read" both give FLAG_READ and "seen" gives FLAG_UNKNOWN.
	 * Matching is on the whole string, so "popRead" never hits the "read" branch. A null argument
	 * throws NullPointerException on the first comparison.
	 */
	public static FlagType getTypeFromString(String typeStr)
	{
		if(typeStr.equalsIgnoreCase(FLAG_READ_STRING))
		{
			return FlagType.FLAG_READ;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_POP_READ_STRING))
		{
			return FlagType.FLAG_POP_READ;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_FAITH_STRING))
		{
			return FlagType.FLAG_FAITH;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_REPLIED_STRING))
		{
			return FlagType.FLAG_REPLIED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_FLAGGED_STRING))
		{
			return FlagType.FLAG_FLAGGED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_DELETED_STRING))
		{
			return FlagType.FLAG_DELETED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_DRAFT_STRING))
		{
			return FlagType.FLAG_DRAFT;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_ATTACHED_STRING))
		{
			return FlagType.FLAG_ATTACHED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_FORWARDED_STRING))
		{
			return FlagType.FLAG_FORWARDED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_ENCRYPTED_STRING))
		{
			return FlagType.FLAG_ENCRYPTED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_FAX_STRING))
		{
			return FlagType.FLAG_FAX;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_SYSTEM_STRING))
		{
			return FlagType.FLAG_SYSTEM;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_SCHEDUAL_STRING))
		{
			return FlagType.FLAG_SCHEDUAL;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_SIGNED_STRING))
		{
			return FlagType.FLAG_SIGNED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_VOICE_STRING))
		{
			return FlagType.FLAG_VOICE;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_RCPT_QUEUED_STRING))
		{
			return FlagType.FLAG_RCPT_QUEUED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_RCPT_FAILED_STRING))
		{
			return FlagType.FLAG_RCPT_FAILED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_RCPT_SUCCEED_STRING))
		{
			return FlagType.FLAG_RCPT_SUCCEED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_TOP))
		{
			return FlagType.FLAG_TOP;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_REAL_ATTACHED_STRING))
		{
			return FlagType.FLAG_REAL_ATTACHED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_INLINE_ATTACHED_STRING))
		{
			return FlagType.FLAG_INLINE_ATTACHED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_LINK_ATTACHED_STRING))
		{
			return FlagType.FLAG_LINK_ATTACHED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_LOCKED))
		{
			return FlagType.FLAG_LOCKED;
		}
		else if(typeStr.equalsIgnoreCase(FLAG_DEFER_HANDLE_STRING))
		{
			return FlagType.FLAG_DEFER_HANDLE;
		}
		else
		{
			return FlagType.FLAG_UNKNOWN;
		}
	}

	/**
	 * Inverse of getTypeFromString: each named type returns its constant, e.g. FLAG_POP_READ gives
	 * "popRead", and FLAG_UNKNOWN falls to default and gives "unknown", which parses back to
	 * FLAG_UNKNOWN because it matches no constant. Switching on a null type throws
	 * NullPointerException.
	 */
	public static String getStringFromType(FlagType type)
	{
		switch(type)
		{
		case FLAG_READ:
			return FLAG_READ_STRING;
		case FLAG_POP_READ :
			return FLAG_POP_READ_STRING;
		case FLAG_FAITH :
			return FLAG_FAITH_STRING;
		case FLAG_FLAGGED :
			return FLAG_FLAGGED_STRING;
		case FLAG_DELETED:
			return FLAG_DELETED_STRING;
		case FLAG_DRAFT:
			return FLAG_DRAFT_STRING;
		case FLAG_REPLIED:
			return FLAG_REPLIED_STRING;
		case FLAG_FORWARDED:
			return FLAG_FORWARDED_STRING;
		case FLAG_ATTACHED:
			return FLAG_ATTACHED_STRING;
		case FLAG_VOICE:
			return FLAG_VOICE_STRING;
		case FLAG_ENCRYPTED:
			return FLAG_ENCRYPTED_STRING;
		case FLAG_SCHEDUAL:
			return FLAG_SCHEDUAL_STRING;
		case FLAG_SIGNED:
			return FLAG_SIGNED_STRING;
		case FLAG_SYSTEM:
			return FLAG_SYSTEM_STRING;
		case FLAG_FAX:
			return FLAG_FAX_STRING;
		case FLAG_RCPT_QUEUED:
			return FLAG_RCPT_QUEUED_STRING;
		case FLAG_RCPT_FAILED:
			return FLAG_RCPT_FAILED_STRING;
		case FLAG_RCPT_SUCCEED:
			return FLAG_RCPT_SUCCEED_STRING;
		case FLAG_INLINE_ATTACHED:
			return FLAG_INLINE_ATTACHED_STRING;
		case FLAG_REAL_ATTACHED:
			return FLAG_REAL_ATTACHED_STRING;
		case FLAG_LINK_ATTACHED:
			return FLAG_LINK_ATTACHED_STRING;
		case FLAG_DEFER_HANDLE:
			return FLAG_DEFER_HANDLE_STRING;
		// In the case labels FLAG_TOP and FLAG_LOCKED name the enum values, while in the return
		// statements the same names resolve to this class's String constants "top" and "locked".
		case FLAG_TOP:
			return FLAG_TOP;
		case FLAG_LOCKED:
			return FLAG_LOCKED;
		default :
			return "unknown";
		}
	}


}
