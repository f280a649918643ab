/*
 * Stand-in for the target mail server's audit migration (its library cannot be had here), which
 * copies a source domain's audit rules and audited mail to the target. The source's audit data
 * cannot be had, so it files each request as a line in audit.log at the root of the target store
 * of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.auditmigrate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import stub.TargetStore;

public class AuditMigrateService {
    private static final AuditMigrateService INSTANCE = new AuditMigrateService();

    public static AuditMigrateService getInstance() {
        return INSTANCE;
    }

    private static void record(String line) throws IOException {
        File log = new File(TargetStore.root(), "audit.log");
        log.getParentFile().mkdirs();
        synchronized (TargetStore.class) {
            Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                w.write(System.currentTimeMillis() + " " + line + "\n");
            } finally {
                w.close();
            }
        }
    }

    /** Drops the audit data of a target domain. */
    public void clean(String hmailDomain) throws IOException {
        record("clean hmailDomain=" + hmailDomain);
    }

    public void migrateAuditRules(String domain, String orgId, String hmailDomain) throws IOException {
        record("migrateAuditRules domain=" + domain + " orgId=" + orgId + " hmailDomain=" + hmailDomain);
    }

    public void migrateAuditedMail(String domain, String orgId, String hmailDomain) throws IOException {
        record("migrateAuditedMail domain=" + domain + " orgId=" + orgId + " hmailDomain=" + hmailDomain);
    }

    public void migrateAuditingMail(String domain, String orgId, String hmailDomain) throws IOException {
        record("migrateAuditingMail domain=" + domain + " orgId=" + orgId + " hmailDomain=" + hmailDomain);
    }
}
