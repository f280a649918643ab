/*
 * Reads a set of domains from a file through DomainUtils and, for each domain, runs three
 * independent remote steps. It checks whether the domain exists in HM, deletes the domain with the
 * ".move" suffix when that exists, and clears movecoremail data. Each step has its own try block,
 * so an exception in one step skips neither the later steps nor the later domains. Counters tally
 * the outcomes for one summary log line with the elapsed time. The three request helpers share one
 * pattern: build a request, execute it, throw on a null or not-OK response, and otherwise return a
 * flag from the response.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.server.migrate.cm.CleanMovecoremailDataRequest;
import com.netease.hmail.server.migrate.cm.CleanMovecoremailDataResponse;
import com.netease.hmail.server.migrate.cm.DeleteHMDomainRequest;
import com.netease.hmail.server.migrate.cm.DeleteHMDomainResponse;
import com.netease.hmail.server.migrate.cm.GetHMDomainRequest;
import com.netease.hmail.server.migrate.cm.GetHMDomainResponse;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanHMBeforeMigrateUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CleanHMBeforeMigrateUtils.class);
    
    /**
     * Created with each instance. Its constructor loads the RPC configuration and initialises
     * OrgDBUtil, and it logs rather than throws if that fails.
     */
    DomainUtils domainUtils = new DomainUtils();
   
    /**
     * The file path comes from main's first argument. The returned set is already expanded to
     * every effective domain of each listed organisation, so one input line can yield several
     * iterations here.
     */
    private void cleanHMDoamins(String filename) throws IOException, InterruptedException {
        Set<String> domainList = domainUtils.getDoaminsFromFile(filename);
        LOG.info("[CLEAN_START] {} domain(s) ready to clean.", domainList.size());
        long start = System.currentTimeMillis();
        
        int exist               = 0;
        int notexist            = 0;
        
        int delet_on_hm_done            = 0;
        int delete_on_hm_failed         = 0;
        
        int clear_movecoremail_done     = 0;
        int clear_movecoremail_failed   = 0;

        for(String domain : domainList) {
            LOG.debug("Deal with domain : {} ", domain);
            String suffix   = ".move";
            //check if domain exist
            try {
                // The existence check passes a single space as the suffix. Its result only feeds
                // the counters and the log. If it throws, neither exist nor notexist is
                // incremented, so their sum can be lower than the domain count.
                if(getHMDomain(domain, " ")) {
                    exist++;
                    LOG.info("[CLEAN_RESULT] domain {} already exist in HM.", domain);
                }
                else {
                    notexist++;
                }
            } catch (Exception e) {
                LOG.error("[CLEAN_EXCEPTION] msg: {}", e.getMessage());
            }
            
            //delete domain_move in HM
            try {
                // The delete is attempted only when the suffixed domain exists. A domain without
                // it is counted in neither delete counter. An exception from either the check or
                // the delete counts as a delete failure.
                if(getHMDomain(domain, suffix)) {
                    if(deleteHMDoamin(domain, suffix)) {
                        LOG.info("[CLEAN_RESULT] domain {} deleted successfully from HM.", domain+suffix);
                        delet_on_hm_done++;
                    }
                    else {
                        LOG.error("[CLEAN_RESULT] domain {} delete failed from HM.", domain+suffix);
                        delete_on_hm_failed++;
                    }
                }
            } catch (Exception e) {
                delete_on_hm_failed++;
                LOG.error("[CLEAN_EXCEPTION] msg: {}", e.getMessage());
            }
            
           //clean movecoremail data
           try {
               // Runs for every domain, whatever the two earlier steps returned or threw.
               if(cleanMovecoremailData(domain)) {
                   LOG.info("[CLEAN_RESULT] clear movecoremail data for domain {}.", domain);
                   clear_movecoremail_done++;
               }
               else {
                   LOG.error("[CLEAN_RESULT] domain {} clear movecoremail data failed.", domain);
                   clear_movecoremail_failed++;
               }
           } catch (Exception e) {
               clear_movecoremail_failed++;
               LOG.error("[CLEAN_EXCEPTION] msg: {}", e.getMessage());
           }    

        }

        long end = System.currentTimeMillis();
        LOG.info("[CLEAN_END] clean has finished in {} milliseconds: {} domain exist in HM, {} domain not exist; {} domain_move deleted, {} domain_move delete fail.{} domain move_data clear, {} domain move_data clear fail.",
                (end - start), exist, notexist, delet_on_hm_done, delete_on_hm_failed, clear_movecoremail_done, clear_movecoremail_failed);
    }
    
    /**
     * A response that is not OK throws, so callers can tell "does not exist" (false) apart from
     * "could not ask" (exception). The suffix is sent separately and only joined to the name for
     * logging.
     */
    public boolean getHMDomain(String domainName,String suffix) throws Exception{
        LOG.info("begin to get domain in hmail, domainName={}", domainName+suffix);
        GetHMDomainRequest request = new GetHMDomainRequest();
        request.setDomain(domainName);
        request.setSuffix(suffix);
        GetHMDomainResponse response =  (GetHMDomainResponse) request.execute();
        if (response == null) {
            throw new Exception("get domain in hmail failed, response is null.");
        }
        if (! response.isResponseOk() ) {
            throw new Exception("get domain in hmail failed, msg='" + response.getMsg() + "'");
        }
        LOG.info("get domain in hmail done, domain {}exist", response.isExist() ? "" : "not ");
        return response.isExist();
    }
    
    /**
     * A response can be OK yet report isSuccess false. The caller counts that as a failed delete,
     * not an exception.
     */
    public boolean deleteHMDoamin(String domainName,String suffix) throws Exception{
        LOG.info("begin to delete domain in hmail, domainName={}", domainName+suffix);
        DeleteHMDomainRequest request = new DeleteHMDomainRequest();
        request.setDomain(domainName);
        request.setSuffix(suffix);
        DeleteHMDomainResponse response =  (DeleteHMDomainResponse) request.execute();
        if (response == null) {
            throw new Exception("delete domain in hmail failed, response is null.");
        }
        if (! response.isResponseOk() ) {
            throw new Exception("delete domain in hmail failed, msg='" + response.getMsg() + "'");
        }
        LOG.info("delete domain in hmail done, domain={}", domainName+suffix);
        return response.isSuccess();
    }
    
    /**
     * Same pattern as the delete, but with no suffix, so the data is addressed by the bare domain
     * name.
     */
    public boolean cleanMovecoremailData(String domainName) throws Exception{
        LOG.info("begin to clean movecoremail data, domainName={}", domainName);
        CleanMovecoremailDataRequest request = new CleanMovecoremailDataRequest();
        request.setDomain(domainName);
        CleanMovecoremailDataResponse response = (CleanMovecoremailDataResponse) request.execute();
        if (response == null) {
            throw new Exception("clean movecoremail data failed, response is null.");
        }
        if (! response.isResponseOk() ) {
            throw new Exception("clean movecoremail data failed, msg='" + response.getMsg() + "'");
        }
        LOG.info("clean movecoremail data {}, domain={}",(response.isSuccess() ? "success" : "failed"),domainName);
        return response.isSuccess();
    }

    /**
     * A missing argument throws inside the try and is only logged. System.exit(0) is reached only
     * when the clean finishes without a thrown exception.
     */
    public static void main(String[] args) {
        try {
            CleanHMBeforeMigrateUtils util = new CleanHMBeforeMigrateUtils();
            util.cleanHMDoamins(args[0]);
            System.exit(0);
        }
        catch (Exception e) {
            LOG.error("{}", e);
        }
    }

}
