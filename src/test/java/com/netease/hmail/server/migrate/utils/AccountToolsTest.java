package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.tag.Tag;
import com.netease.hmail.dao.tag.TagAssistAttrSet;
import com.netease.hmail.server.migrate.TargetStoreRule;

/**
 * utils.ReMigrateAccountUtils and utils.CheckMigrateResultUtils on the example source store, whose
 * domain has moved (the tools log in to <address>.move), and a target store with its accounts.
 */
public class AccountToolsTest {
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com", "bob@example.com");
    private File source;

    @Before
    public void moveSourceDomain() throws Exception {
        source = target.newFolder("source");
        TargetStoreRule.copyTree(new File("examples/source/example.com").toPath(),
                new File(source, "example.com.move").toPath());
    }

    private String run(Class<?> main, String... args) throws Exception {
        return TargetStoreRule.runMainIn(null, Arrays.asList("-Dstub.source=" + source.getPath(),
                "-Dstub.target=" + target.store().getPath()), main, args);
    }

    private File list(String... lines) throws Exception {
        File f = target.newFile();
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void signaturesAreRewrittenAndTheCheckShowsBothSides() throws Exception {
        String out = run(ReMigrateAccountUtils.class, "signature", "account", "alice@example.com");
        Account alice = ServiceFactory.getAccountService().getAccount("alice@example.com");
        List<Signature> sigs = ((AccountServiceImpl) ServiceFactory.getAccountService()).getSignatures(alice.getId());
        assertEquals(out, 1, sigs.size());
        assertEquals("<pre>Alice, Example Ltd.</pre>", sigs.get(0).getContent());
        String box = new String(Files.readAllBytes(new File(target.store(), "mailboxes/" + alice.getMainAccountId()
                + "/mailbox.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(sigs.get(0).getId(), JSON.parseObject(box).getJSONObject("mailSettings").getLong("signatureId"));

        out = run(CheckMigrateResultUtils.class, "signature", "alice@example.com");
        assertTrue(out, out.contains("get CM signature for account alice@example.com.move")
                && out.contains("name: work, isHtml: false, content: <pre>Alice, Example Ltd.</pre>."));
    }

    @Test
    public void theFolderCheckLogsBothSides() throws Exception {
        String out = run(CheckMigrateResultUtils.class, "folder", "alice@example.com");
        assertTrue(out, out.contains("get 5 CM folders")
                && out.contains("folder_name=Projects, folder_id=101, isSys=false, isPop3=false, subFolderSize=1"));
        assertTrue(out, out.contains("get 5 HM folders") && out.contains("folder_name=Spam, folder_id=5"));
    }

    @Test
    public void tagsMarkTheMigratedMailsOfTheListedAccounts() throws Exception {
        long bob = ServiceFactory.getAccountService().getAccount("bob@example.com").getMainAccountId();
        Tag work = ServiceFactory.getTagService().createTag(bob, "work", new TagAssistAttrSet());
        Mail mail = MailHelper.createEmptyIncomingMail(false);
        mail.setMailboxId(bob);
        mail.setFolderId(1);
        mail.getMessageDescriptor().setContent(Files.readAllBytes(
                new File(source, "example.com.move/bob/mails/1tbsBBBB01.eml").toPath()));
        long mailId = new MailboxServiceImpl().addMailForMigrate(mail, null, "1tbsBBBB01", null);

        String out = run(ReMigrateAccountUtils.class, "tag", "file_account", list("bob@example.com").getPath());
        Tag marked = ServiceFactory.getTagService().getTagList(bob).get(0);
        assertEquals(out, work.getTagId(), marked.getTagId());
        assertEquals(Arrays.asList(mailId), marked.getMailIds());

        out = run(CheckMigrateResultUtils.class, "tag", "bob@example.com");
        assertTrue(out, out.contains("name=work, color=3, show=true") && out.contains("recheck tag work message_count=1"));
    }

    @Test
    public void markFromCmSetsTheFlagOfTheListedDomains() throws Exception {
        ServiceFactory.getDomainService().createDomainForMigrate("example.com");
        run(ReMigrateAccountUtils.class, "markfromcm", "file_domain", list("example.com").getPath());
        assertTrue(ServiceFactory.getDomainService().getAvailableDomain("example.com", true).getFlags()
                .isMigrateFromCoremail());
    }
}
