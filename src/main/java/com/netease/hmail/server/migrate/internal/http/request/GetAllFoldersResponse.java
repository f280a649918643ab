/*
 * Builds a CMDataFolderInfo for each map in the var list of a successful result, keeping only the
 * folders that parse.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAllFoldersResponse extends AbstractHttpResponse {
	private static final Logger LOG = LoggerFactory.getLogger(GetAllFoldersResponse.class);
	
	private List<CMDataFolderInfo> folderList = new ArrayList<CMDataFolderInfo>();

	@SuppressWarnings("rawtypes")
	@Override
	public void parse(Map<String, Object> result) {
		List<Map> fList = (List<Map>)result.get("var");
		for(Map map : fList) {
			CMDataFolderInfo folder = new CMDataFolderInfo();
			try {
				folder.parseApiJsonObject(map);
				// The add sits inside the try, so a folder whose parse throws is logged as a
				// warning and left out, and the loop goes on.
				folderList.add(folder);
			} catch (Exception e) {
				LOG.warn("{}",e);
			}
			
		}
	}
	
	public List<CMDataFolderInfo> getFolderList() {
		return folderList;
	}
}
