/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.account.enums.DomainStatus;

import stub.TargetStore;

/** The target's domains, one file each: domains/<name>.json. */
public class DomainServiceImpl {

    static File file(String name) {
        return new File(TargetStore.root(), "domains/" + name.toLowerCase() + ".json");
    }

    static Domain read(File f) throws DaoException {
        try {
            return f.exists() ? JSON.parseObject(TargetStore.read(f), Domain.class) : null;
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    static void save(Domain domain) throws DaoException {
        try {
            TargetStore.write(file(domain.getName()), domain);
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    /** All domains of the store. */
    static Domain[] all() throws DaoException {
        File[] files = new File(TargetStore.root(), "domains").listFiles();
        Domain[] domains = new Domain[files == null ? 0 : files.length];
        for (int i = 0; i < domains.length; i++) {
            domains[i] = read(files[i]);
        }
        return domains;
    }

    /** The domain of that name, or null; a NEW one only when includeNew. */
    public Domain getAvailableDomain(String name, boolean includeNew) throws DaoException {
        Domain domain = read(file(name));
        return domain == null || (!includeNew && domain.getStatus() == DomainStatus.NEW) ? null : domain;
    }

    /** A NEW domain of no organization; the name must be free. */
    public Domain createDomainForMigrate(String name) throws DaoException {
        synchronized (TargetStore.class) {
            if (file(name).exists()) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "domain exists: " + name);
            }
            Domain domain = new Domain();
            try {
                domain.setId(TargetStore.nextId("domain"));
            } catch (IOException e) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
            }
            domain.setName(name.toLowerCase());
            domain.setOrgId(0L);
            domain.setStatus(DomainStatus.NEW);
            save(domain);
            return domain;
        }
    }

    /** Sets the domain's flags; operatorId (who changes them) is not kept. */
    public void modifyDomainFlags(String name, DomainFlags flags, Long operatorId) throws DaoException {
        synchronized (TargetStore.class) {
            Domain domain = read(file(name));
            if (domain == null) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no domain " + name);
            }
            domain.setFlags(flags);
            save(domain);
        }
    }
}
