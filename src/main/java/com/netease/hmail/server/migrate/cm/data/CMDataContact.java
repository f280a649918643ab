/*
 * Reads one contact record out of an API result map: the numeric id, the list of group names, and
 * the values of a fixed set of attribute keys. readFromApiResult refills the same object on each
 * call, and the getters hand back the live list and map it fills.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMDataContact {
	/**
	 * The id key is read on its own by readFromApiResult and is not in validAttrs, so it never
	 * shows up in attrMapping.
	 */
	public static final String CONTACT_ID = "id";
	public static final String CONTACT_NAME = "FN";
	public static final String CONTACT_GROUPING = "Grouping";
	public static final String CONTACT_EMAIL = "EMAIL;PREF";
	public static final String CONTACT_BDAY = "BDAY";
	public static final String CONTACT_ICQ = "ICQ";
	public static final String CONTACT_URL = "URL";
	public static final String CONTACT_HOME_ADD = "ADR;HOME";
	public static final String CONTACT_OFFICE_ADD = "ADR;WORK";
	public static final String CONTACT_CELL_PHONE = "TEL;CELL;VOICE";
	public static final String CONTACT_HOME_PHONE = "TEL;HOME;VOICE";
	public static final String CONTACT_OFFICE_PHONE = "TEL;WORK;VOICE";
	public static final String CONTACT_OFFICE_FAX = "TEL;WORK;FAX";
	public static final String CONTACT_HOME_PC = "PC;HOME";
	public static final String CONTACT_OFFICE_PC = "PC;WORK";
	public static final String CONTACT_ORGNAME = "ORGNAME";
	public static final String CONTACT_ORG = "ORG";
	public static final String CONTACT_ADDITION = "ZS";
	public static final String CONTACT_EMAIL_BAK1 = "EMAIL;BAK1";
	public static final String CONTACT_EMAIL_BAK2 = "EMAIL;BAK2";
	public static final String CONTACT_TITLE = "TITLE";
	public static final String CONTACT_JINIAN = "JINIAN";

	/**
	 * Stays -1 until a result carries an id; a later result without an id leaves the earlier value
	 * in place.
	 */
	private long contactID = -1;
	private List<String> groupList = new ArrayList<String>();
	private Map<String, String> attrMapping = new HashMap<String, String>();

	/**
	 * Whitelist of attribute keys copied into attrMapping; it is a public static mutable set
	 * shared by every instance, so adding to it changes what all later reads keep.
	 */
	public static final Set<String> validAttrs = new HashSet<String>();
	static {
		validAttrs.add(CONTACT_NAME);
		validAttrs.add(CONTACT_GROUPING);
		validAttrs.add(CONTACT_EMAIL);
		validAttrs.add(CONTACT_BDAY);
		validAttrs.add(CONTACT_ICQ);
		validAttrs.add(CONTACT_URL);
		validAttrs.add(CONTACT_HOME_ADD);
		validAttrs.add(CONTACT_OFFICE_ADD);
		validAttrs.add(CONTACT_CELL_PHONE);
		validAttrs.add(CONTACT_HOME_PHONE);
		validAttrs.add(CONTACT_OFFICE_PHONE);
		validAttrs.add(CONTACT_OFFICE_FAX);
		validAttrs.add(CONTACT_HOME_PC);
		validAttrs.add(CONTACT_OFFICE_PC);
		validAttrs.add(CONTACT_ORGNAME);
		validAttrs.add(CONTACT_ORG);
		validAttrs.add(CONTACT_ADDITION);
		validAttrs.add(CONTACT_EMAIL_BAK1);
		validAttrs.add(CONTACT_EMAIL_BAK2);
		validAttrs.add(CONTACT_TITLE);
		validAttrs.add(CONTACT_JINIAN);

	}

	@SuppressWarnings("unchecked")
	public void readFromApiResult(Object result) throws Exception {
		Map<String, Object> varMap = (Map<String, Object>) result;
		// The id must arrive as a String, so "42" gives 42; a non-numeric string makes parseLong
		// throw NumberFormatException before groups and attributes are refreshed.
		String idStr = (String) varMap.get(CONTACT_ID);
		if (idStr != null)
			this.contactID = Long.parseLong(idStr);
		groupList.clear();
		List<Object> groupsArray = (List<Object>) varMap.get("groups");
		if (groupsArray != null) {
			for (Object obj : groupsArray) {
				groupList.add((String) obj);
			}
		}
		attrMapping.clear();
		// Values are stored as toString text, so a number 5 is kept as "5"; keys that are absent
		// or null are left out.
		for (String validAttr : validAttrs) {
			Object attrValue = varMap.get(validAttr);
			if (attrValue != null)
				attrMapping.put(validAttr, attrValue.toString());
		}
	}

	public long getContactID() {
		return contactID;
	}

	public List<String> getGroupList() {
		return groupList;
	}

	public Map<String, String> getAttrMapping() {
		return attrMapping;
	}

}
