/*
 * Loads migration settings into static fields that the whole process shares, after first running
 * the base SysConfig.init on the same configuration. From the root node it reads a folder-encoded
 * flag, a folder id mapping and a list of eml prefixes. init adds to the existing map and list and
 * never clears them, so calling it twice repeats the prefixes.
 */
package com.netease.hmail.server.migrate.search;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.SysConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcMigrateConfig extends SysConfig {
	private static final Logger LOG = LoggerFactory
			.getLogger(RpcMigrateConfig.class);

	public static final String EML_PREFIX = "eml.prefix";

	public static final String MIGRATE_FOLDERS = "folders.folder";
	public static final String FOLDER_ENCODED = "folder-encoded";

	private static List<String> emlPrefixList = new ArrayList<String>();
	private static Map<Integer, Integer> fidMapping = new HashMap<Integer, Integer>();
	/**
	 * Stays false when the folder-encoded key is absent, because init assigns it only on a
	 * non-null value.
	 */
	private static boolean folderEncoded = false;

	public static void init(Configuration conf) {
		SysConfig.init(conf);

		Boolean tempFolderEncoded = conf.getRootNode().getBoolean(
				FOLDER_ENCODED);
		if (tempFolderEncoded != null) {
			LOG.info("{}:{}", FOLDER_ENCODED, tempFolderEncoded);
			folderEncoded= tempFolderEncoded;
		}


		List<ConfigNode> folderConfigNodes = conf.getRootNode().getChildList(
				MIGRATE_FOLDERS);
		if (folderConfigNodes == null || folderConfigNodes.isEmpty()) {
		} else {
			LOG.info("{}:{}", MIGRATE_FOLDERS, folderConfigNodes.size());

			for (ConfigNode folderConfig : folderConfigNodes) {
				// Both attributes go through Integer.valueOf, so a missing or non-numeric id or
				// migrate attribute throws and stops init part way through.
				Integer hmailFid = Integer.valueOf(folderConfig
						.getAttribute("id"));
				Integer fid = Integer.valueOf(folderConfig
						.getAttribute("migrate"));
				// The map is keyed by the migrate id and points to the hmail id: id="5"
				// migrate="12" stores 12→5. A repeated migrate id keeps the last entry.
				fidMapping.put(fid, hmailFid);
			}
		}
		
		List<ConfigNode> tempEmlPrefixList = conf.getRootNode().getChildList(
				EML_PREFIX);
		if (tempEmlPrefixList == null || tempEmlPrefixList.isEmpty()) {
		} else {
			LOG.info("{}:{}", EML_PREFIX, tempEmlPrefixList.size());

			for (ConfigNode prefixConfigNode : tempEmlPrefixList) {
				String prefix = (String) prefixConfigNode.getValue();
				LOG.info("prefix:{}", prefix);
				// Each prefix is logged even if it is empty, but only non-empty ones are kept.
				if (StringUtils.isNotEmpty(prefix)) {
					emlPrefixList.add(prefix);
				}
			}
		}

	}

	public static boolean isFolderEncoded() {
		return folderEncoded;
	}

	/**
	 * The getters return the live static collections, so changes made by a caller are seen
	 * everywhere.
	 */
	public static Map<Integer, Integer> getFidMapping() {
		return fidMapping;
	}

	public static List<String> getEmlPrefixList() {
		return emlPrefixList;
	}
}
