/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.CosService;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;

import stub.TargetStore;

/** Every account has the class of service in cos.json of the store (2 GiB and 100000 mails when absent). */
public class CosServiceImpl implements CosService {
    @Override
    public Cos getCosByAccount(Long mainAccountId) throws DaoException {
        try {
            JSONObject json = TargetStore.readObject(new File(TargetStore.root(), "cos.json"));
            Cos cos = new Cos();
            cos.setMailBoxSizeLimit(json.containsKey("mailBoxSizeLimit") ? json.getLongValue("mailBoxSizeLimit")
                    : 2L << 30);
            cos.setMailCountLimit(json.containsKey("mailCountLimit") ? json.getLongValue("mailCountLimit") : 100000);
            cos.setEnableAutoReply(!json.containsKey("enableAutoReply") || json.getBooleanValue("enableAutoReply"));
            return cos;
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    /** The store has one class of service (cos.json), whatever the id. */
    public Cos getCos(Long cosId) throws DaoException {
        return getCosByAccount(null);
    }
}
