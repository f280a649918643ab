/*
 * Prepares shared configuration on construction: it loads an RPC XML file into SysConfig and
 * initialises OrgDBUtil from SysConfig's location. Failures are logged, not thrown.
 * getDoaminsFromFile reads one domain per line and skips blank lines. It resolves each domain to
 * an organisation id and adds all of that organisation's effective domains to a HashSet. The
 * result is therefore the de-duplicated union of the domains of every listed organisation.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.SysConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainUtils {
    
    private static final Logger LOG = LoggerFactory.getLogger(DomainUtils.class);
    
    public DomainUtils() {
        try {
            init();
        } 
        catch (Exception e) {
            LOG.error("init DomainUtils fail, exception : {}", e);
        }
    }
    
    /**
     * The order matters: SysConfig has to be populated before SysConfig.getLocation() is read to
     * initialise OrgDBUtil.
     */
    private void init() throws Exception {
        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        
        SysConfig.init(conf);
        
        OrgDBUtil orgdbInstance = OrgDBUtil.getInstance();
        orgdbInstance.init(SysConfig.getLocation());
    }
    
    private Configuration parseConfig(String filePath) {
        Configuration webmailConf;
        try {

            // Falls back to the same default file when given a null or empty path.
            if(StringUtils.isEmpty(filePath)) {
                filePath = "conf/hmail_rpc.xml";
            }
            webmailConf = ConfigurationHelper.loadConfiguration(filePath);
            LOG.info("load \"{}\" success......", filePath);

        } catch (Exception e) {
            // This RuntimeException reaches the constructor's catch and is only logged there.
            throw new RuntimeException("Config parser fail", e);
        }
        return webmailConf;
    }
    
    
    public Set<String> getDoaminsFromFile(String fileName) throws IOException, InterruptedException {
        Set<String> domainToMigrate  = new HashSet<String>();
        
        File domainFile = new File(fileName);
        // A missing file yields an empty set rather than an exception, so the caller simply
        // processes no domains.
        if(! domainFile.exists()) {
            LOG.error("get domains from file error, file not exists: {}", fileName);
            return domainToMigrate;
        }
        
        FileReader fr        = null;
        BufferedReader br    = null;
        try {
            fr = new FileReader(domainFile);
            br = new BufferedReader(fr);
            String line;
            while( (line = br.readLine()) != null) {
                String domain = line.trim();
                if( domain.isEmpty() ) {
                    continue;
                }
                try {
                    // For example, if a.com and b.com belong to one organisation, a.com's lookup
                    // already adds b.com, so the later b.com line is skipped without a database
                    // query.
                    if(domainToMigrate.contains(domain)) {
                        continue;
                    }
                    Long org_id = OrgDBUtil.getInstance().getOrg_id(domain);
                    if (org_id == null) {
                        LOG.warn("get domains from file, cannot get org_id of domain {}", domain);
                        continue;
                    }
                    List<String> domainList = OrgDBUtil.getInstance().getEffectiveDomain(org_id);
                     
                    // A listed domain ends up in the result only if getEffectiveDomain returns it
                    // for its organisation.
                    domainToMigrate.addAll(domainList);
                } catch (SQLException sqlex) {
                    LOG.error("get domains from file error, database exception while searching domain {}" , domain);
                    LOG.error("database exception {}", sqlex);
                    continue;
                }
            }

            LOG.info("Found {} domain(s)", domainToMigrate.size());
        } catch(Exception e) {
            LOG.error("get domains from file failed.", e);
            throw new IOException("get domains from file failed: " + fileName, e);
        } finally {
            // Both readers are closed, and close errors are ignored so they cannot hide the result
            // or the rethrown exception.
            if(fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    //ignore this exception
                }
            }
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    //ignore this exception
                }
            }
        }
        
        return domainToMigrate;
    }
}
