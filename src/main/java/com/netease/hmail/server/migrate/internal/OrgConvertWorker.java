/*
 * Runs as a Callable that switches all domains of one organization to the new mail system
 * together. Callers register each domain's DomainMigrateWorker with addDomainWorker and its
 * pending migration Future with addMigratingDomain. call polls once a minute until exactly
 * domainNum futures are registered and all are done, or until Migrate reports a timeout. It then
 * requires every result to be ready, calls changeMailSystemToHmail for each domain, and on any
 * failure rolls back every domain attempted so far. The outcome is returned in an OrgConvertResult
 * rather than thrown, together with any failure cause and the start and end times.
 */
package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.server.migrate.DomainMigrateResult;
import com.netease.hmail.server.migrate.OrgConvertResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class OrgConvertWorker implements Callable<OrgConvertResult> {

    private Long org_id;
    private int domainNum;

    private Map<String, DomainMigrateWorker> domains;
    private List<Future<DomainMigrateResult>> futures;

    public Long getOrg_id() {
        return org_id;
    }

    public int getDomainNum() {
        return domainNum;
    }
    
    public void addDomainWorker(String domain, DomainMigrateWorker worker) {
        LOG.info("[orgConvert] domain {} added to convert thread", domain);
        domains.put(domain, worker);
    }

    public void addMigratingDomain(Future<DomainMigrateResult> future) {
        futures.add(future);
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(OrgConvertWorker.class);

    public OrgConvertWorker(Long org_id, int domainNum) {
        this.org_id = org_id;
        this.domainNum = domainNum;
        domains = new HashMap<String, DomainMigrateWorker>();
        futures = new ArrayList<Future<DomainMigrateResult>>();
    }

    /**
     * Registering more workers or futures than domainNum throws, and call records that exception
     * as the result's cause.
     */
    private boolean isAllAdded() throws Exception {
        if (domains.size() > domainNum || futures.size() > domainNum) {
            throw new Exception("migrated domain more than expect");
        }
        return futures.size() == domainNum;
    }

    /**
     * An empty futures list counts as finished; the size check in isAllAdded keeps this from
     * ending the wait early unless domainNum is zero.
     */
    private boolean isAllFinished() {
        boolean allFinished = true;
        Iterator<Future<DomainMigrateResult>> it = futures.iterator();
        while (it.hasNext()) {
            Future<DomainMigrateResult> ft = it.next();
            if (!ft.isDone()) {
                allFinished = false;
                break;
            }
        }
        return allFinished;
    }

    @Override
    public OrgConvertResult call() {
        // Tags this thread's log lines with the org id; the finally block resets the key to an
        // empty string.
        MDC.put("KEY", org_id.toString());

        long startTime = System.currentTimeMillis();

        OrgConvertResult result = new OrgConvertResult();
        result.setOrg_id(org_id);
        result.setStartTime(startTime);

        LOG.info("[orgConvert] waiting to change {} domains of org {} to hmail", domains.size(), org_id);
        try {
            while (!isAllAdded() || !isAllFinished()) {
                if (Migrate.isTimeOut()) {
                    break;
                }
                Thread.sleep(1 * 60 * 1000);
            }
            // The timeout is checked again after the loop, so a timeout reached just as the last
            // domain finishes still aborts the conversion.
            if (Migrate.isTimeOut()) {
                LOG.error("[orgConvert] convert not start, time out");
                throw new Exception("stop convert org, time out");
            } else {
                LOG.info("[orgConvert] start converting domains");
                Map<String, DomainMigrateResult> domainResults = new HashMap<String, DomainMigrateResult>();
                for (Future<DomainMigrateResult> domainFuture : futures) {
                    // Every future is done at this point, so get does not wait; an execution
                    // failure propagates to the outer catch. A single unready domain stops the
                    // whole organization before any domain is changed.
                    DomainMigrateResult res = domainFuture.get();
                    if (res.getIfReadyToChangeSystem()) {
                        domainResults.put(res.getDomainName(), res);
                    } else {
                        LOG.error("[orgConvert] domain {} not prepared to convert", res.getDomainName());
                        throw new Exception("stop convert org, domain not prepared");
                    }
                }
                List<String> changedDomain = new ArrayList<String>();
                try {
                    Iterator<String> it = domains.keySet().iterator();
                    while (it.hasNext()) {
                        String d = it.next();
                        // The domain is recorded before its change is attempted, so the domain
                        // whose change threw is rolled back too.
                        changedDomain.add(d);
                        DomainMigrateResult dr = domainResults.get(d);
                        DomainMigrateWorker dw = domains.get(d);
                        dw.changeMailSystemToHmail(dr);
                        result.addDomain(d);
                        result.addMigrateMails(dr.getMailMigratedCount());
                        result.addMigrateMailsSize(dr.getTotalMailMigratedByteSize());
                        LOG.info("[orgConvert] domain {} of org {} changed mail system successfully", d, org_id);
                    }
                    result.setSuccess(true);
                } catch (Exception e) {
                    LOG.error("[orgConvert] change domain to hmail failed, excpetion: {}", e.getMessage());
                    for (String d : changedDomain) {
                        DomainMigrateWorker dw = domains.get(d);
                        try {
                            dw.rollbackMailSystemToCoremail();
                            LOG.info("[orgConvert] change mail system to hmail failed, rollback domain {} of org {}", d, org_id);
                        } catch (Exception re) {
                            LOG.error("[orgConvert] rollback domain {} of org {} failed, exception: {}", d, org_id, re.getMessage());
                        }
                    }
                    // Rollback failures are only logged; this exception becomes the result's
                    // cause, and setSuccess(true) is never reached.
                    throw new Exception("convert domain failed, roolback");
                }
            }
        } catch (Throwable th) {
            result.setCause(th);
        } finally {
            long endTime = System.currentTimeMillis();
            result.setEndTime(endTime);
            MDC.put("KEY", "");
        }
        return result;
    }
}
