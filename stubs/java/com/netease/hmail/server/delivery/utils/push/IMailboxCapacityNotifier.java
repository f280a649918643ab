/*
 * Stand-in for the target mail server's mailbox-capacity notice interface (its library cannot be
 * had here).
 */
package com.netease.hmail.server.delivery.utils.push;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.dao.account.Account;

public interface IMailboxCapacityNotifier {
    void initialize(ConfigNode config) throws Exception;

    void notify(Account account, int mailCount, long mailSize, int mailCountLimit, long mailSizeLimit)
            throws Exception;

    void dispose();
}
