/*
 * Migrates one mail described by one line of an index file. It parses the whitespace-separated
 * fields into message metadata, finds the matching mail file on disk, and uploads it through
 * HMailMigrateRpcService with the worker's apiOperator. Callers set the index line before handing
 * the task to an executor. run records the outcome in a MailMigrateResult, marks the task finished
 * and wakes any thread waiting on the shared finishNotifier monitor. parseLine stores the located
 * file path in a field that migrateMail reads afterwards, so both must run in that order on the
 * same instance.
 */
package com.netease.hmail.server.migrate.search;

import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.hmail.HMailMigrateRpcService;
import com.netease.hmail.server.migrate.remote.MigarateMailException;
import com.netease.hmail.server.migrate.remote2.RpcMigrateConfig;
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

/**
 * 单个邮件迁移任务
 */
public class MailMigrateTask implements Runnable {
    /**
     * Outcome logs by logger name: one for mails skipped because no file was found, one for lines
     * that failed to upload, and one for uploaded mails with their new mail id.
     */
    static final Logger SKIP_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SKIP");
    static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.ERROR");
    static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SUCCESS");


    private Date fidMailDeadline;
    private Map<String, Object> mailMap;
    private AccountMigrateResult accountResult;
    private MailMigrateResult mailResult = null;
    private int status = STATUS_WAIT;

    private final AccountMigrateWorker accountWorker;
    private final Object finishNotifier;

    private static final Logger LOG = LoggerFactory.getLogger(MailMigrateTask.class);
    private static final int STATUS_WAIT = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_FINISHED = 10;
    private Long virtualTime = 0L;
    /**
     * Set by parseLine to the first candidate path that exists, or null when none does.
     * migrateMail treats null as a skip.
     */
    private String emlFullPath = null;
    private String indexLine = null;

    public MailMigrateTask(AccountMigrateWorker accountWorker, Object finishNotifier) {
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

    public void setIndexLine(String indexLine){
       this.indexLine=indexLine;
    }

    public MailMigrateResult getMailResult() {
        return mailResult;
    }


    /**
     * Returns the first existing candidate, trying configured prefixes in order, or null. With no
     * prefixes the prefix is empty, so the candidate becomes "/" plus the path, that is, a path
     * from the filesystem root.
     */
    private String tryGetEmlFilePath(String eyouPath,String indexNode) {
        if(RpcMigrateConfig.getEmlPrefixList().isEmpty()) {
            return checkEmlPath(eyouPath , indexNode,"");
        }else {
            for (String prefix : RpcMigrateConfig.getEmlPrefixList()) {
                String fullPath = checkEmlPath(eyouPath , indexNode,prefix);
                if (fullPath != null) {
                    return fullPath;
                }
            }
        }
        return null;
    }

    /**
     * When eyouPath is null because the record lacked the expected shape, the raw index field is
     * probed instead. Example: prefix "/data" and path "u1/m2" give "/data/u1/m2", returned as an
     * absolute path if that file exists.
     */
    private String checkEmlPath(String eyouPath,String indexNode , String prefix) {
       //check full path
        File tmp = null;
        String emlFilePath=null;
        if(eyouPath!=null) {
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
     * Takes the text after the single "-" up to the first "_". Example: "a-b_c" gives "b" and
     * "a-b" gives "b". A record with no "-", or with more than one, gives null.
     */
    private String parseEyouFile(String record) {
        String path = null;
        String[] args = record.split("-");
        if (args.length != 2) {
            //invalid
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
     * Folder ids with no entry, or an empty mapping, pass through unchanged. Example: with mapping
     * {5→12}, 5 becomes 12 and 7 stays 7.
     */
    private Integer converFidToHMail(Integer folderId) {
        //文件夹映射
        if(RpcMigrateConfig.getFidMapping()==null||RpcMigrateConfig.getFidMapping().isEmpty()) {
            return folderId;
        } else {
            Integer hmailFID = RpcMigrateConfig.getFidMapping().get(folderId);
            if(hmailFID==null) {
                return folderId;
            } else {
                return hmailFID;
            }
        }
    }

    /**
     * Needs at least twelve whitespace-separated fields. Field 2 is the folder id, 3 the folder
     * name, 4 the file record, 5 a numeric time and 6 the priority. Fields 7 to 11 set the read,
     * forwarded, replied, draft and POP3-read flags, each only when the field is exactly "1".
     * Fewer fields throw ArrayIndexOutOfBoundsException, and non-numeric numbers throw
     * NumberFormatException. An empty line or a missing file gives null.
     */
    public MessageMetaInfo parseLine(String line) throws IOException {

        if(line.isEmpty()) {
            return null;
        }

        //parse line
        String[] mailRecord = line.split("\\s+");

        String eyouPath=parseEyouFile(mailRecord[4].trim());
        // When the config marks folder names as URL-encoded, the path is decoded as UTF-8 before
        // probing the disk, so "%20" becomes a space.
        if(eyouPath != null && RpcMigrateConfig.isFolderEncoded()) {
            eyouPath = URLDecoder.decode(eyouPath, "UTF-8");
        }

        this.emlFullPath=tryGetEmlFilePath(eyouPath,mailRecord[4].trim());
        if(emlFullPath==null) {
            return null;
        }

        MessageMetaInfo metaInfo = new MessageMetaInfo();
        Long index_time=Long.valueOf(mailRecord[5]);
        // Received and sent time both come from the file's last-modified time in milliseconds.
        // Field 5 is still parsed, so it must be numeric.
        index_time =  new File(this.emlFullPath).lastModified();
        metaInfo.setReceivedTime(index_time);
        metaInfo.setSentTime(index_time);
        metaInfo.setPriority(Integer.valueOf(mailRecord[6]));
        // A fresh incoming Mail serves only to combine the five booleans into the single flags
        // value carried by metaInfo.
        Mail mail = MailHelper.createEmptyIncomingMail(false);
        mail.setRead(mailRecord[7].trim().equalsIgnoreCase("1"));
        mail.setForwarded(mailRecord[8].trim().equalsIgnoreCase("1"));
        mail.setReplied(mailRecord[9].trim().equalsIgnoreCase("1"));
        mail.setDraft(mailRecord[10].trim().equalsIgnoreCase("1"));
        mail.setPop3Read(mailRecord[11].trim().equalsIgnoreCase("1"));
        metaInfo.setFlags(mail.getFlagsValue());

        String uidStr = mailRecord[0].trim();

        Integer folderID = Integer.valueOf(mailRecord[2].trim());
        String foldername=mailRecord[3].trim();
        if(RpcMigrateConfig.isFolderEncoded()) {
            foldername = URLDecoder.decode(foldername, "UTF-8");
        }
        FolderInfo folder=null;
        // The literal name "null" with an id below 100 is looked up by id in cmFid2hmFolder. Every
        // other folder is looked up by name in userFolderMap.
        if("null".equalsIgnoreCase(foldername)&&folderID<100){
            folder=this.accountWorker.cmFid2hmFolder.get(folderID);
        } else {
            folder=this.accountWorker.userFolderMap.get(foldername);
        }
        // An unknown folder falls back to fid 1. A found folder's id still goes through the
        // configured mapping.
        metaInfo.setFid(folder == null ? 1 : converFidToHMail(folder.getFolderId()));

        return metaInfo;
    }

    /**
     * Upload happens only when parseLine found a file. Otherwise the line goes to the skip log and
     * mailResult gets neither success nor a failure cause.
     */
    private void migrateMail(MailMigrateResult mailResult) throws Exception {

        MessageMetaInfo metaInfo = parseLine(indexLine);
        if(emlFullPath==null) {
            //skip
            SKIP_LOG.info("[FILE-NOT-EXIST] {}", indexLine);
            return;
        }
        MigrateMailRespContent ct = null;

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(emlFullPath);
            InputStream is = new BufferedInputStream(fin, 256 * 1024);
            HMailMigrateRpcService migrateRpcService = new HMailMigrateRpcService();
            ct = migrateRpcService.addMail(this.accountWorker.apiOperator, metaInfo, null, is);
            if(accountResult!=null) {

            }
            SUCCESS_LOG.info("name={}, mailbox_id={}, mail_id={}, line={}",
                    this.accountWorker.getAccountName(),
                    this.accountWorker.apiOperator.getMailBoxId(),
                    ct.getMailId(),
                    this.indexLine);

        } catch (Exception e) {
            // Logs the raw line before rethrowing. MigarateMailException passes through unchanged
            // and anything else is wrapped in IOException, so run records one of these as the
            // failure cause.
            ERROR_LOG.info(this.indexLine, e);
            LOG.error("add mail failed, ac=" + this.accountWorker.cmAccountName, e);
            if (e instanceof MigarateMailException) {
                throw e;
            } else {
                throw new IOException(e);
            }
        } finally {
            if (null != fin) {
                fin.close();
            }
        }
        // Reached only after addMail returned, so a failed upload never marks the result as
        // migrated.
        mailResult.setHmailMailId(ct.getMailId());
        mailResult.setMigrateSuccess(true);
    }


    /**
     * Ends in STATUS_FINISHED and notifies even on an Error, since waiters on finishNotifier
     * depend on that signal. A null indexLine makes parseLine throw NullPointerException, which is
     * recorded as the failure cause.
     */
    @Override
    public void run() {
        status = STATUS_RUNNING;
        try {
            mailResult = new MailMigrateResult();
            migrateMail(mailResult);
        } catch (Throwable e) {
            mailResult.setFailedCause(e);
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

    /**
     * Runs bin/exportcmmail.sh under the hmail home with the account, the mid and a unique target
     * file named from mid and System.nanoTime, then returns the target's absolute path. The
     * script's merged output is drained before waitFor so the child cannot block on a full pipe.
     * Failure means a non-zero exit, a missing file, or a size more than 50 bytes from expectSize;
     * for example, an expected 10000 accepts 9950 to 10050.
     */
    public static String exportCoremailMail(String accountName, String mid, long expectSize) throws Exception {

        File file = new File(BaseConfigDocument.getSystemHmailHome(), "var/migrate/mail/" + mid + "." + System.nanoTime() + ".eml");
        if (file.getParentFile().exists() == false) {
            file.getParentFile().mkdirs();
        }

        ProcessBuilder pb = new ProcessBuilder(BaseConfigDocument.getSystemHmailHome() + "/bin/exportcmmail.sh", accountName, mid, file.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process process = pb.start();

        InputStream in = null;
        try {
            in = process.getInputStream();
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // discard script output
            }
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                throw new IOException("call exportcmmail failed. exit_value="
                        + process.exitValue() + ",mid=" + mid + ", account=" + accountName);
            }

        } finally {
            if(in!=null) {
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

        if (!file.exists()) {
            throw new IOException("call exportcmmail failed. mid=" + mid + ", account=" + accountName);
        }

        if (Math.abs(file.length() - expectSize) > 50) {
            throw new IOException("call exportcmmail size not match. mid=" + mid + ", account=" + accountName);
        }
        
        return file.getAbsolutePath();
    }

    /**
     * 获取执行虚拟时间
     *
     * @return 虚拟时间
     */
    public Long getVirtualTime() {
        return virtualTime;
    }

    /**
     * 设置执行虚拟时间
     *
     * @param virtualTime 虚拟时间
     */
    public void setVirtualTime(Long virtualTime) {
        this.virtualTime = virtualTime;
    }
}
