/*
 * Turns each entry of the var list in a successful result into a CMDataContact and collects the
 * ones that read without error.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import com.netease.hmail.server.migrate.cm.data.CMDataContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetAllContactsResponse extends AbstractHttpResponse {
	private List<CMDataContact> contactList = new ArrayList<CMDataContact>();

	@Override
	public void parse(Map<String, Object> result) {
		@SuppressWarnings("unchecked")
		List<Object> varArray = (List<Object>) result.get("var");
		// Entries are cast to maps without a check, and the list is never cleared, so a second
		// parse appends to the first.
		for(Object obj : varArray) {
			Map<String,Object> varMap = (Map<String,Object>)obj;
			CMDataContact contact = new CMDataContact();
			// A contact that fails to read is skipped.
			try {
				contact.readFromApiResult(varMap);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			contactList.add(contact);
		}
		
	}
	
	public List<CMDataContact> getContactList() {
		return contactList;
	}
}
