/*
 * Migrates one mail, described by one line of an index file, into the target mailbox as a Runnable
 * task. The caller sets the index line before run. parseLine finds the eml file on disk and maps
 * the folder through the owning AccountMigrateWorker, migrateMail uploads the file through
 * HMailMigrateRpcService.addMail, and run records the result and wakes threads waiting on the
 * shared notifier. exportCoremailMail is a separate static helper that exports a mail into a file
 * through an external script.
 */
package com.netease.hmail.server.migrate.remote2;

import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.hmail.HMailMigrateRpcService;
import com.netease.hmail.server.migrate.remote.MigarateMailException;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo;
import com.netease.hmail.session.rpc.busi.misc.MigrateMailRespContent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailMigrateTask implements Runnable {
    static final Logger SKIP_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SKIP");
    // 失败的邮件记录日志
    static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.ERROR");
    // 成功的邮件记录日志
    static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SUCCESS");

    private Date fidMailDeadline;
    private Map<String, Object> mailMap;
    private AccountMigrateResult accountResult; //所属账户对应的任务对象

    private MailMigrateResult mailResult = null;

    /**
     * Goes from WAIT to RUNNING to FINISHED inside run. FINISHED is set in run's finally block, so
     * isFinished becomes true even when migration throws.
     */
    private int status = STATUS_WAIT;

    private final AccountMigrateWorker accountWorker;

    private final Object finishNotifier;

    private static final Logger LOG = LoggerFactory.getLogger(MailMigrateTask.class);

    private static final int STATUS_WAIT = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_FINISHED = 10;

    private Long virtualTime = 0L;

    /**
     * parseLine sets this as a side effect and migrateMail reads it afterwards, so parseLine must
     * run first on the same instance.
     */
    private String emlFullPath = null;
    private String indexLine = null;

    public MailMigrateTask(AccountMigrateWorker accountWorker, final Object finishNotifier) {
        if (accountWorker == null) {
            throw new NullPointerException("accountWorker is null");
        }
        this.accountWorker = accountWorker;
        this.finishNotifier = finishNotifier;
    }

    public boolean isFinished() {
        return status == STATUS_FINISHED;
    }

    public Date getFidMailDeadline() {
        return fidMailDeadline;
    }

    public void setFidMailDeadline(Date fidMailDeadline) {
        this.fidMailDeadline = fidMailDeadline;
    }

    public Map<String, Object> getMailMap() {
        return mailMap;
    }

    public void setMailMap(Map<String, Object> mailMap) {
        this.mailMap = mailMap;
    }

    public AccountMigrateResult getAccountResult() {
        return accountResult;
    }

    public void setAccountResult(AccountMigrateResult accountResult) {
        this.accountResult = accountResult;
    }

    public void setIndexLine(String indexLine) {
        this.indexLine = indexLine;
    }

    public MailMigrateResult getMailResult() {
        return mailResult;
    }

    //拼接eml的绝对路径
    private String tryGetEmlFilePath(String eyouPath, String indexNode) {
        // With no prefixes configured the path is tried under the empty prefix, which roots it at
        // "/". Otherwise the prefixes are tried in list order, the first existing file wins, and
        // null means no prefix matched.
        if (RpcMigrateConfig.getEmlPrefixList().isEmpty()) {
            return checkEmlPath(eyouPath, indexNode, "");
        } else {
            for (String prefix : RpcMigrateConfig.getEmlPrefixList()) {
                String fullPath = checkEmlPath(eyouPath, indexNode, prefix);
                if (fullPath != null) {
                    return fullPath;
                }
            }
            return null;
        }
    }

    /**
     * Builds prefix + "/" + path, using eyouPath when it is non-null and the raw index field
     * otherwise, and returns the absolute path only if that file exists. For example, prefix
     * "/data" with path "a/b.eml" gives "/data/a/b.eml".
     */
    private String checkEmlPath(String eyouPath, String indexNode, String prefix) {
        File tmp = null;
        String emlFilePath = null;
        if (eyouPath != null) {
            emlFilePath = prefix + "/" + eyouPath;
            tmp = new File(emlFilePath);
            if (tmp.exists()) {
                return tmp.getAbsolutePath();
            } else {
                LOG.trace("file not exist:{}", emlFilePath);
            }
        } else {
            emlFilePath = prefix + "/" + indexNode;
            tmp = new File(emlFilePath);
            if (tmp.exists()) {
                return tmp.getAbsolutePath();
            } else {
                LOG.trace("file not exist:{}", emlFilePath);
            }
        }
        return null;
    }

    /**
     * Splits on "-", requires exactly two pieces, and keeps the second piece up to its first "_".
     * So "x-y_z" yields "y", while "x-y-z" yields null, which makes checkEmlPath fall back to the
     * raw field.
     */
    private String parseEyouFile(String record) {
        String path = null;
        String[] args = record.split("-");
        if (args.length != 2) {
            return null;
        }

        try {
            path = args[1].split("_")[0];
        } catch (Exception ex) {
            return null;
        }
        return path;
    }

    /**
     * Ids with no mapping entry pass through unchanged, and so does every id when the mapping is
     * null or empty. With the mapping {3=5}, 3 becomes 5 and 4 stays 4.
     */
    private Integer converFidToHMail(Integer folderId) {
        if (RpcMigrateConfig.getFidMapping() != null && !RpcMigrateConfig.getFidMapping().isEmpty()) {
            Integer hmailFID = RpcMigrateConfig.getFidMapping().get(folderId);
            if (hmailFID == null) {
                return folderId;
            } else {
                return hmailFID;
            }
        } else {
            return folderId;
        }
    }

    /**
     * Returns null for an empty line or when no eml file is found. The whitespace-split line needs
     * at least twelve fields, or an ArrayIndexOutOfBoundsException is thrown. Field 2 is the
     * folder id, 3 the folder name, 4 the file path, 6 the priority, and 7 to 11 are flags that
     * are set only when the field is "1".
     */
    public MessageMetaInfo parseLine(String line) throws IOException {
        if (line.isEmpty()) {
            return null;
        }
        String[] mailRecord = line.split("\\s+");

        String eyouPath = mailRecord[4].trim();
        if (RpcMigrateConfig.isFilePathEncoded()) {
            eyouPath = URLDecoder.decode(eyouPath, "UTF-8");
        }

        // When path parsing is on, its result replaces the decoded path and is taken from the raw
        // field, so URL decoding does not apply to it.
        if (RpcMigrateConfig.isParseEmlPath()) {
            eyouPath = parseEyouFile(mailRecord[4].trim());
        }
        this.emlFullPath = tryGetEmlFilePath(eyouPath, mailRecord[4].trim());
        if (this.emlFullPath == null) {
            return null;
        }
        MessageMetaInfo metaInfo = new MessageMetaInfo();
        Long index_time = Long.valueOf(mailRecord[5]);
        // Received and sent times both come from the file's last-modified time. Field 5 is still
        // parsed, so a non-numeric value there throws NumberFormatException.
        index_time = new File(emlFullPath).lastModified();
        metaInfo.setReceivedTime(index_time);
        metaInfo.setSentTime(index_time);
        metaInfo.setPriority(Integer.valueOf(mailRecord[6]));


        // The mail is used only to combine the five flags into the single value copied into the
        // metadata.
        Mail mail = MailHelper.createEmptyIncomingMail(false);

        mail.setRead(mailRecord[7].trim().equalsIgnoreCase("1"));

        mail.setForwarded(mailRecord[8].trim().equalsIgnoreCase("1"));
        mail.setReplied(mailRecord[9].trim().equalsIgnoreCase("1"));

        mail.setDraft(mailRecord[10].trim().equalsIgnoreCase("1"));
        mail.setPop3Read(mailRecord[11].trim().equalsIgnoreCase("1"));

        metaInfo.setFlags(mail.getFlagsValue());

        String mid = mailRecord[0].trim();
        Integer folderID = Integer.valueOf(mailRecord[2].trim());
        String foldername = mailRecord[3].trim();
        if (RpcMigrateConfig.isFolderEncoded()) {
            foldername = URLDecoder.decode(foldername, "UTF-8");
        }
        FolderInfo folder = null;
        // A folder named "null" with an id below 100 is looked up by its id mapped through
        // folders/folder (source id to target id), and everything else by name. An unknown folder
        // goes to fid 1.
        if ("null".equalsIgnoreCase(foldername) && folderID < 100) {
            folder = accountWorker.cmFid2hmFolder.get(converFidToHMail(folderID));
        } else {
            folder = accountWorker.userFolderMap.get(foldername);
        }
        metaInfo.setFid(folder == null ? 1 : folder.getFolderId());
        return metaInfo;
    }

    /**
     * MigarateMailException is rethrown unchanged and any other exception is wrapped in
     * IOException, after the line is logged to ERROR_LOG. The file is closed in either case.
     * mailResult gets the new mail id and the success flag only after addMail returns.
     */
    private void migrateMail(final MailMigrateResult mailResult) throws Exception {

        MessageMetaInfo metaInfo = parseLine(this.indexLine);
        // A null path here means the line is skipped, and the task still ends without a failure
        // cause.
        if (this.emlFullPath == null) {
            SKIP_LOG.info("[FILE-NOT-EXIST] {}", this.indexLine);
            return;
        }

        MigrateMailRespContent ct = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(emlFullPath);
            InputStream is = new BufferedInputStream(fin, 256 * 1024);
            HMailMigrateRpcService migrateRpcService = new HMailMigrateRpcService();
            ct = migrateRpcService.addMail(accountWorker.apiOperator, metaInfo, null, is);
            if (accountResult != null) {
            }
            SUCCESS_LOG.info("name={}, mailbox_id={}, mail_id={}, line={}",
                    accountWorker.getAccountName(), accountWorker.apiOperator.getMailBoxId(), ct.getMailId(), this.indexLine);
        } catch (Exception e) {
            ERROR_LOG.info(this.indexLine, e);
            LOG.error("add mail failed, ac=" + accountWorker.cmAccountName, e);
            if (e instanceof MigarateMailException) {
                throw e;
            } else {
                throw new IOException(e);
            }
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
        mailResult.setHmailMailId(ct.getMailId());
        mailResult.setMigrateSuccess(true);

    }

    /**
     * Any Throwable from migrateMail is stored as the failure cause instead of being propagated.
     * The finally block then marks the task finished and calls notifyAll on finishNotifier while
     * holding its monitor, as notifyAll requires.
     */
    @SuppressWarnings("unused")
    @Override
    public void run() {
        status = STATUS_RUNNING;
        try {
            mailResult = new MailMigrateResult();
            migrateMail(mailResult);
            status = STATUS_FINISHED;
        } catch (Throwable e) {
            mailResult.setFailedCause(e);
            status = STATUS_FINISHED;
        } finally {
            status = STATUS_FINISHED;
            if (finishNotifier != null) {
                try {
                    synchronized (finishNotifier) {
                        finishNotifier.notifyAll();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //执行导出邮件操作
    public static String exportCoremailMail(String accountName, String mid, long expectSize) throws Exception {
        // The file name combines the mid with System.nanoTime, so repeated exports of one mid get
        // separate files.
        File file = new File(BaseConfigDocument.getSystemHmailHome(), "var/migrate/mail/" + mid + "." + System.nanoTime() + ".eml");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        ProcessBuilder pb = new ProcessBuilder(BaseConfigDocument.getSystemHmailHome() + "/bin/exportcmmail.sh", accountName, mid, file.getAbsolutePath());
        // Merging stderr into stdout lets a single drain loop empty both streams. The process is
        // waited for only after its output is drained.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        InputStream in = null;
        try {
            in = process.getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
                // discard the script's output so it cannot block on a full pipe
            }
            int ret = process.waitFor();
            if (ret != 0) {
                throw new IOException("call exportcmmail failed. exit_value=" + process.exitValue() + ",mid=" + mid + ", account=" + accountName);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ignore) {
                }
            }
        }
        // The file must exist and its length must be within 50 bytes of expectSize. With
        // expectSize 1000, a 1040-byte file passes and a 1051-byte file throws.
        if (!file.exists()) {
            throw new IOException("call exportcmmail failed. mid=" + mid + ", account=" + accountName);
        } else if (Math.abs(file.length() - expectSize) > 50) {
            throw new IOException("call exportcmmail size not match. mid=" + mid + ", account=" + accountName);
        }
        return file.getAbsolutePath();
    }

    public Long getVirtualTime() {
        return virtualTime;
    }

    public void setVirtualTime(Long virtualTime) {
        this.virtualTime = virtualTime;
    }


}
