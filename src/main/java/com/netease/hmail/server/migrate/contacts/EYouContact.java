/*
 * Holds one source contact as fastjson reads it from an index line: the owner account, display
 * name, id, group names, and a map from two-letter element codes to values that
 * EYouContactElementKey.valueof decodes. ContactMigrateTask reads the account, name, groups and
 * element map. The add methods create each collection on first use, and main is a standalone demo
 * of the JSON round trip.
 */
package com.netease.hmail.server.migrate.contacts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Store eyou's contact.
 */
public class EYouContact {

	private String               account;          // ouid
	private String               contactName;
	private int                  contactID;
	/**
	 * Group names, null when absent from the JSON. migrateContact treats null like an empty list.
	 */
	private List<String>         contactGroups;
	/**
	 * Maps two-letter element codes to raw values. valueof lowercases and trims the codes, so "
	 * EI" and "ei" decode alike.
	 */
	private Map<String, String>  contactElement;

	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public List<String> getContactGroups() {
		return contactGroups;
	}
	public void setContactGroups(List<String> contactGroups) {
		this.contactGroups = contactGroups;
	}
	public Map<String, String> getContactElement() {
		return contactElement;
	}
	public void setContactElement(Map<String, String> contactElement) {
		this.contactElement = contactElement;
	}
	public int getContactID() {
		return contactID;
	}
	public void setContactID(int contactID) {
		this.contactID = contactID;
	}
	
	/**
	 * Creates a LinkedList on first use, so groups keep insertion order and duplicates are kept.
	 */
	public void addContactGroups(String group) {
		if (contactGroups == null) {
			contactGroups = new LinkedList<String>();
		}
		contactGroups.add(group);
	}
	
	/**
	 * A repeated key replaces the earlier value, so one contact holds at most one value per code.
	 */
	public void addContactElement(String key, String value) {
		if (contactElement == null) {
			contactElement = new HashMap<String, String>();
		}
		contactElement.put(key, value);
	}
	
	/**
	 * Returns null both when no map exists and when the code is absent.
	 */
	public String getElement(String key) {
		if (contactElement == null) {
			return null;
		}
		return contactElement.get(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("account=").append(this.account).append(", contact=").append(this.contactName);
		sb.append(", contact_id=").append(this.contactID);
		sb.append(", group={");
		// A null list is iterated as an empty one, so toString does not throw on missing groups.
		for (String group: contactGroups == null ? new LinkedList<String>() : contactGroups) {
			sb.append(group).append(", ");
		}
		// After at least one group has been appended, this drops the trailing ", " before the
		// closing brace.
		sb.delete(sb.length()-2, sb.length()).append("}");
		
		sb.append(", element={");
		for (Map.Entry<String, String> element : (this.contactElement == null ? new HashMap<String, String>() : this.contactElement).entrySet()) {
			sb.append("[");
			sb.append("\"").append(element.getKey()).append("\", ");
			sb.append("\"").append(element.getValue()).append("\"");
			sb.append("], ");
		}
		sb.delete(sb.length()-2, sb.length()).append("}");
		
		return sb.toString();
	}
	
	/**
	 * Builds a sample contact and prints it and its JSON. It then parses a JSON string by hand,
	 * reading groups through parseArray and elements through a TypeReference for Map<String,
	 * String>.
	 */
	public static void main(String[] args) {
		EYouContact contact = new EYouContact();
		contact.setAccount("2@test.example");
		contact.setContactName("王五");
		contact.setContactID(1);
		contact.addContactGroups("同学");
		contact.addContactGroups("朋友");
		contact.addContactGroups("同事");
		contact.addContactElement("ei", "user1@mail.example");
		contact.addContactElement("ti", "13800000000");
		contact.addContactElement("ad", "zhejiang,hangzhou");
		System.out.println(contact);
		String str =  JSON.toJSONString(contact);
		System.out.println(str);
		String info = "{\"account\":\"2@test.example\",\"contactElement\":{\"ad\":\"zhejiang,hangzhou\",\"ei\":\"user1@mail.example\",\"ti\":\"13800000000\"},\"contactGroups\":[\"同学\",\"朋友\",\"同事\"],\"contactName\":\"王五\"}";
		JSONObject jsonObj = JSON.parseObject(info);
		String infoGroup = jsonObj.getString("contactGroups");
		List<String> groups = JSONObject.parseArray(infoGroup, String.class);
		for (String group : groups) {
			System.out.println(group);
		}
		
		String eleInfo = jsonObj.getString("contactElement");
		Map<String, String> elements = JSON.parseObject(eleInfo, new TypeReference<Map<String, String>>(){}, new Feature[0]);
		for (Map.Entry<String, String> e : elements.entrySet()) {
			System.out.println("[" + e.getKey()+":"+e.getValue()+"]");
		}
	}
}
