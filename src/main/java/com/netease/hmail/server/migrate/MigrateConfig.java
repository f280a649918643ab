/*
 * Loads the migration XML configuration in the constructor and copies its settings into fields in
 * init, so init must run after construction and before any getter is used. Until then the getters
 * return null, zero, false or an empty map, except isParseEmlPath, which starts true. init also
 * builds a map from source folder ids to target folder ids out of the folder nodes.
 */
package com.netease.hmail.server.migrate;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateConfig {
    
    private static final Logger LOG = LoggerFactory.getLogger(MigrateConfig.class);
    
    /**
     * Keys read from the configuration root; MIGRATE_FOLDERS names the repeated folder child
     * nodes.
     */
    public static final String MIGRATE_DOMAIN_NAME = "migrate-domain-name";
    public static final String MIGRATE_INDEX_DIR = "migrate-index-dir";
    public static final String MIGRATE_TO_FOLDER_NAME = "migrate-to-folder-name";
    public static final String WORKER_THRAD_POOL_SIZE = "worker-thread-pool-size";
    public static final String MIGRATE_FOLDERS = "folders.folder";
    public static final String MIGRATE_EML_DIR = "migrate-eml-dir";
    public static final String MIGRATE_NETFOLDER_INFO = "net-folder-id";
    public static final String IN_TEST_MODE = "in-test-mode";
    public static final String TEST_DOMAIN = "test-domain";
    public static final String PARSE_EML_PATH = "parse-eml-path";
    public static final String FOLDER_ENCODED = "folder-encoded";
    public static final String FILE_PATH_ENCODED = "file-path-encoded";
    
    private String migrateDomainName = null;
    private String indexPath = null;
    private String emlPath = null;
    private String migrateToFolderName = null;
    private int workerPoolSize = 0;
    private boolean isTest = false;
    private String netfolderInfoPath = null;
    private String testDomainName = null;
    private Configuration conf = null;
    private boolean folderEncoded = false;
    private boolean filePathEncoded = false;
    
    
    public boolean isParseEmlPath() {
		return parseEmlPath;
	}

	public boolean isFolderEncoded() {
		return folderEncoded;
	}

	public boolean isFilePathEncoded() {
		return filePathEncoded;
	}

	/**
	 * Starts true so that it matches init's fallback when the key is missing.
	 */
	private boolean parseEmlPath = true;//parse eml path flag
    
    // <cmFid, toFid>
    private Map<Integer, Integer> fidMapping = new HashMap<Integer, Integer>();
    
    /**
     * A path that StringUtils.isEmpty reports as empty falls back to conf/mailmigrate.xml. Any
     * load failure is rethrown as a RuntimeException that carries the original cause, so a bad
     * path stops construction.
     */
    public MigrateConfig(String configPath) {
        try {
        	if(StringUtils.isEmpty(configPath)){
        		configPath = "conf/mailmigrate.xml";
        	}
            conf = ConfigurationHelper.loadConfiguration(configPath);
            LOG.info("load \"{}\" success......", configPath);
        } catch (Exception e) {
            throw new RuntimeException("Config parser fail", e);
        }
    }

    public void init() {
        ConfigNode root = conf.getRootNode();
        migrateDomainName = root.getString(MIGRATE_DOMAIN_NAME);
        LOG.info("migrate domain: {}", migrateDomainName);
        indexPath = root.getString(MIGRATE_INDEX_DIR);
        LOG.info("migrate index files path: {}", indexPath);
        // Only emlPath is given an explicit empty-string fallback here; the other string settings
        // have no fallback passed.
        emlPath = root.getString(MIGRATE_EML_DIR, "");
        LOG.info("migrate eml file path: {}", emlPath);
        migrateToFolderName = root.getString(MIGRATE_TO_FOLDER_NAME);
        LOG.info("default folder name: {}", migrateToFolderName); 
        // 10 is passed as the fallback value.
        workerPoolSize = root.getInteger(WORKER_THRAD_POOL_SIZE, 10);
        LOG.info("worker thread pool size: {}", workerPoolSize); 
        netfolderInfoPath = root.getString(MIGRATE_NETFOLDER_INFO);
        LOG.info("net folder info file path: {}", netfolderInfoPath); 
        
        //读取config xml里的parse-eml-path，默认为true
        parseEmlPath = root.getBoolean(PARSE_EML_PATH, true);
        LOG.info("parseEmlPath: {}", parseEmlPath);
        
        folderEncoded = root.getBoolean(FOLDER_ENCODED, false);
        LOG.info("folderEncoded: {}", folderEncoded);
        
        filePathEncoded = root.getBoolean(FILE_PATH_ENCODED, false);
        LOG.info("filePathEncoded: {}", filePathEncoded);
        
        // Each folder node needs numeric id and migrate attributes; Integer.valueOf throws
        // NumberFormatException when either one is not a number, which ends init.
        List<ConfigNode> folderConfigNodes = root.getChildList(MIGRATE_FOLDERS);
        if(folderConfigNodes == null || folderConfigNodes.isEmpty()) {
            LOG.info("no folders config");
        } else {
            for(ConfigNode folderConfig : folderConfigNodes) {
                Integer hmailFid = Integer.valueOf(folderConfig.getAttribute("id"));
                Integer fid = Integer.valueOf(folderConfig.getAttribute("migrate"));
                // Keyed by the source id: a node with id="1" and migrate="3" maps 3 to 1. A
                // repeated migrate id keeps the later node's target, and calling init twice adds
                // into the same map.
                fidMapping.put(fid, hmailFid);
                LOG.info("Folder mapping: hmail_folder_id={}, migrate_folder_id={}, name={}", new Object[]{hmailFid, fid, folderConfig.getAttribute("name")});
            }
        }
        
        isTest = root.getBoolean(IN_TEST_MODE, false);
        LOG.debug("is in test mode: {}", isTest);
        // The test domain is read only in test mode, so it stays null otherwise.
        if(isTest) {
            testDomainName = root.getString(TEST_DOMAIN);
            LOG.debug("test domain: {}", testDomainName);
        }
    }

    public String getMigrateDomainName() {
        return migrateDomainName;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public String getMigrateToFolderName() {
        return migrateToFolderName;
    }

    public int getWorkerPoolSize() {
        return workerPoolSize;
    }

    public boolean isTest() {
        return isTest;
    }

    public String getTestDomainName() {
        return testDomainName;
    }

    /**
     * Returns the live map, so a change made by one caller is seen by everyone using this config.
     */
    public Map<Integer, Integer> getFidMapping() {
        return fidMapping;
    }

    public String getEmlPath() {
        return emlPath;
    }

    public String getNetfolderInfoPath() {
        return netfolderInfoPath;
    }

    /**
     * Overrides the value that init read; a later init call would replace it again.
     */
    public void setNetfolderInfoPath(String netfolderInfoPath) {
        this.netfolderInfoPath = netfolderInfoPath;
    }
    
}
