/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

public class DomainFlags {
    private boolean migrateFromCoremail;

    public boolean isMigrateFromCoremail() {
        return migrateFromCoremail;
    }

    public void setMigrateFromCoremail(boolean migrateFromCoremail) {
        this.migrateFromCoremail = migrateFromCoremail;
    }
}
