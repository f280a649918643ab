/*
 * Loads migration settings on top of the shared SysConfig values. It builds a folder-id mapping
 * and a list of path prefixes used to locate mail files, both kept in static fields that the
 * migration tasks read. init must run before the getters return anything, and each call appends to
 * the same static collections instead of replacing them.
 */
package com.netease.hmail.server.migrate.remote2;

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

    private static final Logger LOG = LoggerFactory.getLogger(RpcMigrateConfig.class);

    public static final String EML_PREFIX = "eml.prefix";
    public static final String MIGRATE_FOLDERS="folders.folder";

    /**
     * Kept in config order, and tasks try the prefixes in this order. Blank values are dropped.
     */
    private static List<String> emlPrefixList = new ArrayList<String>();
    /**
     * Keyed by each folder node's "migrate" attribute and valued by its "id" attribute. A later
     * node with the same migrate id overwrites an earlier one.
     */
    private static Map<Integer, Integer> fidMapping = new HashMap<Integer, Integer>();

    public static void init(Configuration conf) {
        SysConfig.init(conf);

        List<ConfigNode> folderConfigNodes =conf.getRootNode().getChildList(MIGRATE_FOLDERS);
        if(folderConfigNodes!=null && !folderConfigNodes.isEmpty()) {
            LOG.info("{}:{}", MIGRATE_FOLDERS,folderConfigNodes.size());
            for (ConfigNode folderConfig : folderConfigNodes) {
                // A non-numeric attribute makes Integer.valueOf throw NumberFormatException, which
                // stops init part way through.
                Integer hmailFid = Integer.valueOf(folderConfig.getAttribute("id"));
                Integer fid= Integer.valueOf(folderConfig.getAttribute("migrate"));
                fidMapping.put(fid,hmailFid);
            }
        }

        List<ConfigNode> tempEmlPrefixList =conf.getRootNode().getChildList(EML_PREFIX);
        if(tempEmlPrefixList!=null && !tempEmlPrefixList.isEmpty()) {
            LOG.info("{}:{}", EML_PREFIX,tempEmlPrefixList.size());
            for (ConfigNode prefixConfigNode : tempEmlPrefixList) {
                String prefix=(String)prefixConfigNode.getValue();
                LOG.info("prefix:{}",prefix);
                if(StringUtils.isNotEmpty(prefix)) {
                    emlPrefixList.add(prefix);
                }
            }
        }
    }

    public static Map<Integer, Integer> getFidMapping() {
        return fidMapping;
    }

    public static List<String> getEmlPrefixList() {
        return emlPrefixList;
    }


}
