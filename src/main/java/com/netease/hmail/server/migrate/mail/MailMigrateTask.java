/*
 * Migrates mail into local mailboxes from an index file whose non-empty lines each describe one
 * message as whitespace-separated fields. For each line the task finds the account from field 0
 * and the configured domain, locates the message file from field 4, and finds or creates the
 * target folder from fields 2 and 3. It then parses the message, stores it through the mailbox
 * service and deletes the source file. call() must run initialize() before parseFile, since the
 * account and mailbox services and the capacity notifiers are set there. Before each mail is
 * stored, a quota check may send capacity notices through the notifier list held in an atomic
 * reference. Each line's outcome is written to a success, skip or error log, and a volatile stop
 * flag lets another thread end the loop between lines.
 */
package com.netease.hmail.server.migrate.mail;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MigrateMessageDescriptor;
import com.netease.hmail.common.parser.MimeFieldName;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.common.parser.io.IMessageIOHandler;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.AccountService;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.cache.ILocalService;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;
import com.netease.hmail.server.delivery.GlobalDeliverConfig;
import com.netease.hmail.server.delivery.utils.push.IMailboxCapacityNotifier;
import com.netease.hmail.server.migrate.IMigrateTask;
import com.netease.hmail.server.migrate.utils.anning.SplitUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as an IMigrateTask; call() processes one index file and returns a completion string, or
 * null when initialization or opening the file throws.
 */
public class MailMigrateTask implements IMigrateTask
{

    static final Logger LOG = LoggerFactory.getLogger(MailMigrateTask.class);
    // 账户服务类
    private AccountService accountService;

    /**
     * Assigned in initialize(); parseFile uses it to list and create folders, while the store step
     * fetches the service from ServiceFactory again and casts it to MailboxServiceImpl.
     */
    private MailboxService mailboxService;

    /**
     * The index file read by call() and named in the stop warning.
     */
    private String indexPath;
    /**
     * Joined with "/" to the parsed path and to the raw field 4 when searching for the message
     * file. If it is left null, string concatenation makes both candidates start with "null/", so
     * only the raw-field and slice lookups can match.
     */
    private String emlPrefix = null;

    // 总导入封数
    private int lineCount = 0;

    /**
     * Volatile so that a setStop(true) from another thread is seen by the reading loop, which
     * checks it once per non-empty line.
     */
    private volatile boolean stop = false;

    /**
     * Appended after "@" to the local part of field 0 to form the account name that is looked up.
     */
    private String migrateDomainName = null;

    private String migrateToFolderName = null;

    /**
     * Maps source folder ids to target folder ids for converFidToHMail; ids with no entry pass
     * through unchanged.
     */
    private Map<Integer, Integer> folderMapping = new HashMap<Integer, Integer>();

    // 迁移模式 true 测试 false 迁移
    private boolean inTestMode = false;

    /**
     * Running fallback arrival time for mails that have neither a positive index time nor a usable
     * Date header. It starts at 0 and grows by 0 to 49 for each such mail, so these mails get
     * small, non-decreasing timestamps.
     */
    private Long virtualDate = 0L;

    /**
     * Directory for slices cut out of container files; it ends in "/" because file names are
     * appended to it directly.
     */
    private String tempFileRoot = "/home/hmail/campus/tempsplit/";

    /**
     * When true, field 4 is reduced by parseEyouFile before the prefixed lookup.
     */
    private boolean parseEmlPath = true;

    /**
     * When true, field 3 is URL-decoded as UTF-8 before folders are matched or created.
     */
    private boolean folderEncoded = false;

    /**
     * When true, the path taken from field 4 is URL-decoded as UTF-8 before the file lookup.
     */
    private boolean filePathEncoded = false;

    /**
     * The whole list is replaced by getAndSet on reload, so sendOverQuotaNotify always iterates
     * one complete list. It starts empty, so no notices are sent until a configuration with
     * notifiers has been loaded.
     */
    private AtomicReference<List<IMailboxCapacityNotifier>> notifiersRef = new AtomicReference<List<IMailboxCapacityNotifier>>(
            new ArrayList<IMailboxCapacityNotifier>());

    /**
     * When non-null, it remembers per mailbox id that a notice has been sent, so later mails for
     * that mailbox skip notifying; while it is null, every over-quota mail notifies again.
     */
    private ILocalService notifiedCache = null;

    /**
     * Fraction of the mailbox size limit above which a capacity notice is sent. It can be
     * overridden by the mailbox-size-threshold config key.
     */
    private double mailboxSizeThreshold = 0.80;

    public boolean isStop()
    {
        return stop;
    }

    /**
     * Takes effect at the next non-empty line; the line already being processed finishes.
     */
    public void setStop(boolean stop)
    {
        this.stop = stop;
    }

    /**
     * Reads the index as UTF-8, one record per line. Field 0 is the user name, 2 the folder id, 3
     * the folder name or NULL, 4 the file locator, 5 the arrival time, 6 the priority, 7 to 11 the
     * flags, and 12 an optional unique id. Failures on a single line are logged and never end the
     * loop; only an IOException from opening or reading the file leaves this method.
     */
    public void parseFile(String path) throws IOException
    {
        FileInputStream fin = null;
        BufferedReader br = null;
        try
        {
            fin = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null)
            {
                // Empty lines are skipped before the stop check and do not advance lineCount.
                if (line.isEmpty())
                    continue;

                // Returning here still runs the outer finally, which closes the streams.
                if (stop)
                {
                    LOG.warn("force stop index-path[{}]", indexPath);
                    return;
                }

                String userName = null;
                Mail mail = null;
                boolean skiped = false;
                try
                {
                    // Splits on runs of whitespace; a line with leading whitespace yields an empty
                    // first field, and a line with too few fields throws
                    // ArrayIndexOutOfBoundsException, which the Throwable catch turns into an
                    // error-log entry.
                    String[] mailRecord = line.split("\\s+");

                    // In test mode nothing is delivered, so mail stays null and skiped stays
                    // false. The finally block therefore writes every line that reaches this
                    // branch to the error log, including lines passed over by the continue below.
                    if (inTestMode == true)
                    {
                        String folder_id = mailRecord[2].trim();
                        String folder_name = mailRecord[3].trim();

                        if (folder_id.equals("1") && folder_name.equalsIgnoreCase("NULL"))
                            continue;

                        LOG.info("name={}, folder_id={}, folder_name={}", mailRecord[0], folder_id, folder_name);
                    } else
                    {

                        Account account = null;
                        String name = mailRecord[0].trim();
                        if (name.contains("@"))
                            name = name.split("@")[0];
                        String nameWithDomain = name + "@" + migrateDomainName;

                        try
                        {
                            // A lookup exception is only logged; account stays null and the line
                            // is skipped below as NOT-ACCOUNT.
                            account = accountService.getMainAccount(nameWithDomain.trim());
                        } catch (DaoException e)
                        {
                            LOG.warn("{},{}", nameWithDomain, e);
                        }

                        // A continue inside the try still runs the finally block, which counts the
                        // line but writes nothing more because skiped is true.
                        if (account == null)
                        {
                            SKIP_LOG.info("[NOT-ACCOUNT] {}", line);
                            skiped = true;
                            continue;
                        }

                        String eyouPath = mailRecord[4].trim();
                        if (parseEmlPath)
                            eyouPath = parseEyouFile(mailRecord[4].trim());

                        if (filePathEncoded)
                            eyouPath = URLDecoder.decode(eyouPath, "UTF-8");

                        // Yields an absolute path to an existing file, a temp slice path, or null
                        // when nothing matches.
                        String emlFilePath = tryGetEmlFilePath(eyouPath, emlPrefix, mailRecord[4].trim());

                        if (emlFilePath == null)
                        {
                            SKIP_LOG.info("[FILE-NOT-EXIST] {}", line);
                            skiped = true;
                            continue;
                        }

                        if (emlFilePath.equals("migrated"))
                        {
                            SKIP_LOG.info("[FILE-HAS_MIGRATED] {}", line);
                            skiped = true;
                            continue;
                        }

                        // A non-numeric field 2 throws NumberFormatException here, and the line
                        // goes to the error log.
                        Integer folderID = Integer.valueOf(mailRecord[2].trim());
                        folderID = converFidToHMail(folderID);

                        String foldername = mailRecord[3].trim();
                        if (folderEncoded)
                            foldername = URLDecoder.decode(foldername, "UTF-8");

                        // With a folder name of NULL, a folder matches by its mapped id; otherwise
                        // it matches by case-insensitive name and the id is ignored. The first
                        // match in the map's iteration order is used.
                        Folder destFolder = null;
                        Map<Integer, Folder> folders = mailboxService.getAllFolder(account.getMainAccountId());
                        for (Map.Entry<Integer, Folder> entry : folders.entrySet())
                        {
                            if (foldername.equalsIgnoreCase("NULL"))
                            {
                                if (!entry.getKey().equals(folderID))
                                    continue;
                                destFolder = entry.getValue();
                            } else
                            {
                                if (!entry.getValue().getName().equalsIgnoreCase(foldername))
                                    continue;
                                destFolder = entry.getValue();
                            }
                            break;
                        }
                        // A named folder that does not exist yet is created with 0 as the third
                        // argument; if creation fails, the line is skipped.
                        if (destFolder == null && !foldername.equalsIgnoreCase("NULL"))
                        {
                            try
                            {
                                destFolder = mailboxService.createFolder(account.getMainAccountId(), foldername, 0);
                            } catch (DaoException ex)
                            {
                                SKIP_LOG.info("[CREATE_FOLDER] {}", line);
                                skiped = true;
                                continue;
                            }

                        } else if (destFolder == null)
                        {
                            // A NULL name whose mapped id matches no existing folder cannot be
                            // created, so the line is skipped.
                            SKIP_LOG.info("[NO_SYSFOLDER] {}", line);
                            skiped = true;
                            continue;
                        }

                        // The folder's actual id replaces the mapped one, which matters when the
                        // folder was matched by name or newly created.
                        folderID = destFolder.getFolderId();
                        // userName is set only after delivery returns, so only successful lines
                        // carry it into the success log.
                        mail = deliverByOffset(emlFilePath, folderID, account, mailRecord);
                        userName = nameWithDomain;
                    }
                } catch (Throwable th)
                {
                    // Catching Throwable keeps one bad line from ending the file; mail stays null,
                    // so the line goes to the error log.
                    LOG.info("deliver failed:", th);
                } finally
                {
                    // Each line counted here ends up in exactly one place: success when a mail was
                    // stored, nothing extra when skipped (the skip log already has it), otherwise
                    // the error log. lineCount is logged before being incremented, so it is the
                    // zero-based count of lines processed so far.
                    if (mail != null)
                        SUCCESS_LOG.info("name={}, mailbox_id={}, mail_id={}, lineCount={}, line={}", userName,
                                mail.getMailboxId(), mail.getMailId(), lineCount, line);
                    else if (!skiped)
                        ERROR_LOG.info("{}", line);
                    lineCount++;
                }
            }
        } finally
        {
            if (fin != null)
                fin.close();
            if (br != null)
                br.close();
        }
    }

    /**
     * Candidates are tried in order: prefix/eyouPath, prefix/indexNode, then indexNode as given,
     * returning the absolute path of the first that exists. Only when all three are missing is
     * indexNode treated as a three-part container reference.
     */
    private String tryGetEmlFilePath(String eyouPath, String prefix, String indexNode)
            throws NumberFormatException, Exception
    {

        File tmp = null;
        String emlFilePath = null;

        emlFilePath = prefix + "/" + eyouPath;
        tmp = new File(emlFilePath);
        if (tmp.exists())
        {
            return tmp.getAbsolutePath();
        }

        emlFilePath = prefix + "/" + indexNode;
        tmp = new File(emlFilePath);
        if (tmp.exists())
        {
            return tmp.getAbsolutePath();
        }

        tmp = new File(indexNode);
        if (tmp.exists())
        {
            return tmp.getAbsolutePath();
        }

        // 索引形如 文件:数字:数字 时，从该文件切出邮件到临时文件
        String[] arr = indexNode.split(":");
        // For example, "/data/box/inbox:1024:2048" gives boxName "inbox" and the temp file
        // tempFileRoot + "inbox_1024_2048". SplitUtils.split then receives the source
        // "/data/box/inbox" and the two numbers. Non-numeric parts throw NumberFormatException,
        // which reaches parseFile's catch. The slice path is returned without an existence check.
        if (arr.length == 3)
        {
            int index = arr[0].lastIndexOf("/");
            String boxName = arr[0].substring(index + 1);
            String tempFileName = tempFileRoot + boxName + "_" + arr[1] + "_" + arr[2];
            String p = "";
            String tempFile = p + arr[0];
            SplitUtils.split(tempFile, Long.parseLong(arr[1]), Long.parseLong(arr[2]), tempFileName);
            return tempFileName;
        }
        return null;
    }

    /**
     * Returns null unless the record contains exactly one "-". For the sample above, the two parts
     * are "011006" and "./97/551/3912715_1587_303", and the part before the first "_" gives
     * "./97/551/3912715". A second part made only of underscores splits to an empty array, and the
     * catch returns null.
     */
    private String parseEyouFile(String record)
    {
        // 011006-./97/551/3912715_1587_303

        String path = null;
        String[] args = record.split("-");
        if (args.length != 2)
            return null;

        try
        {
            path = args[1].split("_")[0];
            return path;
        } catch (Exception ex)
        {
            return null;
        }

    }

    /**
     * Runs the same parse, field and time steps as deliverByOffset, but scales small index times
     * to milliseconds and leaves the source file in place.
     */
    private Mail deliver(String filePath, Integer folderId, Account account, String[] record) throws Exception
    {

        IMessageIOHandler ioHandler = new StoredIOHandler();

        Mail mail = MailHelper.createEmptyIncomingMail(false);
        Date currDate = new Date(System.currentTimeMillis());
        IMimeSplitter splitter = null;

        FileInputStream fin = null;

        try
        {
            fin = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fin, 256 * 1024);
            StoredMessageDescriptor msgDesc = mail.getMessageDescriptor();

            msgDesc.putInterestedHeader(MimeFieldName.DATE, MigrateMessageDescriptor.ZSTU_DATE_HEADER_PARSER);
            splitter = MimeParserFactory.createStreamSplitter(bis, msgDesc, ioHandler);
            splitter.setDotLineExist(true);

            if (!splitter.split(true))
            {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "split mail stream fail");
            }

            ioHandler.endOutput(mail.getMessageDescriptor());
            mail.dataStored();
        } catch (Exception ex)
        {
            throw ex;
        } finally
        {
            if (fin != null)
                fin.close();
            if (splitter != null)
                splitter.close();
        }

        mail.setMailId(null);
        mail.setFolderId(folderId);
        mail.setMailboxId(account.getMainAccountId());
        mail.setOrgId(account.getOrgId());
        mail.getMessageDescriptor().setDotLineExist(true);

        String uniqueID = null;

        try
        {

            // Values below 10^12 are taken as seconds: 1500000000 becomes 1500000000000. Zero
            // stays 0, and a negative value is scaled and then replaced by 0.
            Long index_time = Long.valueOf(record[5]);
            double p = Math.pow(10, 12);
            if (index_time / p < 1)
                index_time *= 1000;
            if (index_time > 0)
                mail.setArrivalTime(index_time);
            else
                mail.setArrivalTime(0L);

            mail.setPriority(Integer.valueOf(record[6]));
            mail.setRead(record[7].trim().equalsIgnoreCase("1"));
            mail.setForwarded(record[8].trim().equalsIgnoreCase("1"));
            mail.setReplied(record[9].trim().equalsIgnoreCase("1"));
            mail.setDraft(record[10].trim().equalsIgnoreCase("1"));
            mail.setPop3Read(record[11].trim().equalsIgnoreCase("1"));
            if (record.length > 12)
                uniqueID = record[12];
        } catch (Exception ex)
        {
            LOG.warn("get record failed,  size={}. ", record.length, ex);
        }

        Date zeroDate = new Date(0L);
        if (mail.getMessageDescriptor().getSendDate() == null)
        {
            mail.getMessageDescriptor().setSendDate(zeroDate);
        } else
        {
            if (mail.getMessageDescriptor().getSendDate().after(currDate)
                    || mail.getMessageDescriptor().getSendDate().equals(currDate))
            {
                mail.getMessageDescriptor().setSendDate(zeroDate);
            }
        }
        if (mail.getSendTime() == null)
        {
            mail.setSendTime(mail.getArrivalTime());
        }

        Date arrivalDate = null;
        Date sentDate = mail.getMessageDescriptor().getSendDate();
        if (mail.getArrivalTime() == null || mail.getArrivalTime().equals(0L))
        {
            if (sentDate != null && (!sentDate.equals(zeroDate)))
            {
                mail.setArrivalTime(sentDate.getTime());
            } else
            {
                Random rand = new Random();
                virtualDate += rand.nextInt(50);
                mail.setArrivalTime(virtualDate);
            }
        }
        if (mail.getArrivalTime() == null)
        {
            mail.setModifyTime(0L);
            mail.setModifyFolderTime(System.currentTimeMillis());

        } else
        {
            mail.setModifyTime(mail.getArrivalTime());
            mail.setModifyFolderTime(mail.getArrivalTime());

        }

        checkOverQuota(account, mail.getSize());

        ((MailboxServiceImpl) ServiceFactory.getMailboxService()).addMailForMigrate(mail, arrivalDate, uniqueID, null);

        return mail;
    }

    /**
     * The limits are the class-of-service values plus the account's extras. The size check adds
     * this mail's size to the current total, while the count check compares only the existing
     * count, so with a count limit of 500 a mailbox already holding 500 mails triggers a notice.
     * It only notifies and never rejects the mail; a DaoException can come only from the two
     * service lookups.
     */
    private void checkOverQuota(Account account, Long mailSize) throws DaoException
    {

        Cos cos = ServiceFactory.getCosService().getCosByAccount(account.getMainAccountId());
        Mailbox mb = ServiceFactory.getMailboxService().getMailbox(account.getMainAccountId());

        long mailBoxSizeLimit = cos.getMailBoxSizeLimit() + account.getExtraMailboxSizeLimit();
        int mailCountLimit = (int) (cos.getMailCountLimit() + account.getExtraMailCountLimit());

        // With limit 1000 and threshold 0.80, a notice goes out once the current total plus this
        // mail exceeds 800. A negative threshold makes this true for any non-negative size. The
        // count check runs only when the size check is false.
        if (mailBoxSizeLimit * mailboxSizeThreshold < (mb.getTotalMailSize() + mailSize))
        {
            LOG.debug("[over size quato] mb_id={}", mb.getMailboxId());
            sendOverQuotaNotify(mb, account, mailCountLimit, mailBoxSizeLimit);
        } else if (mailCountLimit <= mb.getTotalMailCount())
        {
            LOG.debug("[over count quato] mb_id={}", mb.getMailboxId());

            sendOverQuotaNotify(mb, account, mailCountLimit, mailBoxSizeLimit);
        }
    }

    /**
     * Always returns true. A cached TRUE for the mailbox id suppresses the notice. Otherwise each
     * non-null notifier receives the mailbox's current totals, taken before this mail is stored. A
     * notifier that throws is logged and the rest still run, and the cache is marked only if at
     * least one notifier succeeded.
     */
    private boolean sendOverQuotaNotify(Mailbox mb, Account account, int mailCountLimit, long mailBoxSizeLimit)
    {
        Long mbId = mb == null ? null : mb.getMailboxId();
        try
        {
            if (notifiedCache != null)
            {
                Object obj = notifiedCache.get(mbId);
                if (Boolean.TRUE.equals(obj))
                {
                    LOG.info("ignore notice, mbid={}", mbId);
                    return true;
                }
            }

            boolean notified = false;
            List<IMailboxCapacityNotifier> notifiers = notifiersRef.get();
            for (IMailboxCapacityNotifier notifier : notifiers)
            {
                if (notifier != null)
                {
                    try
                    {
                        notifier.notify(account, mb.getTotalMailCount(), mb.getTotalMailSize(), mailCountLimit,
                                mailBoxSizeLimit);
                        notified = true;
                    } catch (Throwable e)
                    {
                        LOG.warn(account.getName() + " " + e.getLocalizedMessage(), e);
                    }
                }
            }

            if (notified && notifiedCache != null)
            {
                notifiedCache.set(mbId, Boolean.TRUE, (Long) null);
            }
        } catch (Exception ex)
        {
            LOG.warn("send mailbox-capacity notice failed. mbid=" + mbId, ex);
        }

        return true;
    }

    /**
     * A missing config section is replaced by an empty "fake" node, so the threshold lookup and
     * the notifier checks below run the same way. If no notifier entries exist, the method returns
     * early and keeps the current list.
     */
    private void loadMailBoxCapacityNotifier(ConfigNode root)
    {
        ConfigNode node = root == null ? null : root.getChild("mailbox-capacity-notifiers");
        if (node == null)
        {
            node = new ConfigNode("fake", null);
        }

        // The key is read again on every load. When it is absent the field keeps its current
        // value, initially 0.80.
        this.mailboxSizeThreshold = node.getDouble("mailbox-size-threshold", this.mailboxSizeThreshold);

        List<ConfigNode> childList = node.getChildList("notifier");
        if (childList == null || childList.size() == 0)
        {
            LOG.warn("notifier-count is 0");
            return;

        }

        String clazzName;

        // A new list is built rather than added to the live one, so readers never see it half
        // filled.
        List<IMailboxCapacityNotifier> notifiers = new ArrayList<>();

        for (ConfigNode cn : childList)
        {
            // Entries with no class name are skipped. A class that fails to load or to initialize
            // is logged and left out, so the new list can end up empty and silence all notices.
            clazzName = cn.getNonEmptyString("class", StringUtils.EMPTY).trim();

            if (clazzName.isEmpty())
            {
                continue;
            }

            try
            {
                IMailboxCapacityNotifier notifier = newNotifier(clazzName);
                if (notifier != null)
                {
                    notifier.initialize(cn);
                    notifiers.add(notifier);
                }
                LOG.info("add <{}>:{}", "class", clazzName);
            } catch (Exception ex)
            {
                LOG.info("reload <{}>:{} failed. cause={}", "class", clazzName, ex);
            }
        }

        // The swap happens before old notifiers are disposed, so sendOverQuotaNotify never picks
        // up a list whose members are being disposed. A dispose failure is only logged at debug
        // level and does not stop the other disposals.
        List<IMailboxCapacityNotifier> oldList = notifiersRef.getAndSet(notifiers);

        if (oldList != null)
        {
            for (IMailboxCapacityNotifier notifier : oldList)
            {
                try
                {
                    notifier.dispose();
                } catch (Exception ex)
                {
                    LOG.debug("dispose notifier failed. notifier={}", notifier);
                }
            }
        }
    }

    /**
     * Creates the notifier through its no-argument constructor. Any failure, including a class
     * that does not implement IMailboxCapacityNotifier, is logged and yields null.
     */
    private IMailboxCapacityNotifier newNotifier(String clazzName)
    {
        try
        {
            IMailboxCapacityNotifier notifier = (IMailboxCapacityNotifier) Class.forName(clazzName).newInstance();
            return notifier;
        } catch (Exception e)
        {
            LOG.warn("instance clazz fail.clazz={},cause={}", clazzName, e.toString());
            return null;
        }
    }

    // 投递完成后删除源文件
    private Mail deliverByOffset(String filePath, Integer folderId, Account account, String[] record) throws Exception
    {

        // Parses the file into a stored mail, applies the record fields and time fallbacks, checks
        // quota, stores the mail and then removes the file. Any parse or store exception
        // propagates to parseFile and leaves the file in place.
        IMessageIOHandler ioHandler = new StoredIOHandler();

        Mail mail = MailHelper.createEmptyIncomingMail(false);
        Date currDate = new Date(System.currentTimeMillis());
        IMimeSplitter splitter = null;
        FileInputStream fin = null;

        try
        {
            fin = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fin, 256 * 1024);
            StoredMessageDescriptor msgDesc = mail.getMessageDescriptor();
            // The Date header parser is registered on the descriptor before the splitter is built
            // from it; the send-date checks below read what this parse produced.
            msgDesc.putInterestedHeader(MimeFieldName.DATE, MigrateMessageDescriptor.ZSTU_DATE_HEADER_PARSER);
            splitter = MimeParserFactory.createStreamSplitter(bis, msgDesc, ioHandler);
            splitter.setDotLineExist(true);
            // A split that reports failure becomes a DaoException, so the line is logged as an
            // error and nothing is stored.
            if (!splitter.split(true))
            {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "split mail stream fail");
            }

            // The output is finished and marked stored only after a successful split.
            ioHandler.endOutput(mail.getMessageDescriptor());
            mail.dataStored();
        } catch (Exception ex)
        {
            throw ex;
        } finally
        {
            // Runs whether or not the split succeeded, releasing both the file handle and the
            // splitter.
            if (fin != null)
                fin.close();
            if (splitter != null)
                splitter.close();
        }

        mail.setMailId(null);
        mail.setFolderId(folderId);
        mail.setMailboxId(account.getMainAccountId());
        mail.setOrgId(account.getOrgId());
        mail.getMessageDescriptor().setDotLineExist(true);

        String uniqueID = null;
        try
        {

            // A missing or non-numeric field stops the assignments at that point: fields set
            // before it keep their values, later ones stay at their defaults, and delivery
            // continues. Flags are true only for "1", and uniqueID is read only when there are at
            // least 13 fields.
            Long index_time = Long.valueOf(record[5]);
            if (index_time > 0)
                mail.setArrivalTime(index_time);
            else
                mail.setArrivalTime(0L);

            mail.setPriority(Integer.valueOf(record[6]));
            mail.setRead(record[7].trim().equalsIgnoreCase("1"));
            mail.setForwarded(record[8].trim().equalsIgnoreCase("1"));
            mail.setReplied(record[9].trim().equalsIgnoreCase("1"));
            mail.setDraft(record[10].trim().equalsIgnoreCase("1"));
            mail.setPop3Read(record[11].trim().equalsIgnoreCase("1"));
            if (record.length > 12)
                uniqueID = record[12];
        } catch (Exception ex)
        {
            LOG.warn("get record failed,  size={}. ", record.length, ex);
        }

        // A missing send date, or one equal to or later than currDate (captured before parsing),
        // is replaced by the epoch, which then marks it as unusable.
        Date zeroDate = new Date(0L);
        if (mail.getMessageDescriptor().getSendDate() == null)
        {
            mail.getMessageDescriptor().setSendDate(zeroDate);
        } else
        {
            if (mail.getMessageDescriptor().getSendDate().after(currDate)
                    || mail.getMessageDescriptor().getSendDate().equals(currDate))
            {
                mail.getMessageDescriptor().setSendDate(zeroDate);
            }
        }
        // This runs before the arrival-time fallback, so a non-positive index time leaves sendTime
        // at 0 here.
        if (mail.getSendTime() == null)
        {
            mail.setSendTime(mail.getArrivalTime());
        }

        Date arrivalDate = null;
        Date sentDate = mail.getMessageDescriptor().getSendDate();
        // The fallback order is the send date if it is not the epoch, otherwise virtualDate.
        // Starting from 0, three such mails that draw 12, 0 and 37 get arrival times 12, 12 and
        // 49.
        if (mail.getArrivalTime() == null || mail.getArrivalTime().equals(0L))
        {
            if (sentDate != null && (!sentDate.equals(zeroDate)))
            {
                mail.setArrivalTime(sentDate.getTime());
            } else
            {
                Random rand = new Random();
                virtualDate += rand.nextInt(50);
                mail.setArrivalTime(virtualDate);
            }
        }
        // Both modify times copy the arrival time.
        if (mail.getArrivalTime() == null)
        {
            mail.setModifyTime(0L);
            mail.setModifyFolderTime(System.currentTimeMillis());

        } else
        {
            mail.setModifyTime(mail.getArrivalTime());
            mail.setModifyFolderTime(mail.getArrivalTime());

        }

        // Runs before storing, so the totals passed to notifiers exclude this mail.
        checkOverQuota(account, mail.getSize());

        ((MailboxServiceImpl) ServiceFactory.getMailboxService()).addMailForMigrate(mail, arrivalDate, uniqueID, null);

        // The file is removed only after the store call returns, and the delete result is ignored.
        // For a three-part index this removes the temp slice, not the container. A directly found
        // message file is removed too, so a rerun logs that line as FILE-NOT-EXIST.
        File file = new File(filePath);
        if (file.exists())
            file.delete();

        return mail;
    }

    /**
     * Parses the file and fills in the fields and times exactly like deliverByOffset, including
     * advancing virtualDate, but stops before the quota check and the store step and keeps the
     * file.
     */
    private Mail deliverByTest(String filePath, Integer folderId, Account account, String[] record) throws Exception
    {

        IMessageIOHandler ioHandler = new StoredIOHandler();

        Mail mail = MailHelper.createEmptyIncomingMail(false);
        Date currDate = new Date(System.currentTimeMillis());
        IMimeSplitter splitter = null;

        FileInputStream fin = null;

        try
        {
            fin = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fin, 256 * 1024);
            StoredMessageDescriptor msgDesc = mail.getMessageDescriptor();

            msgDesc.putInterestedHeader(MimeFieldName.DATE, MigrateMessageDescriptor.ZSTU_DATE_HEADER_PARSER);
            splitter = MimeParserFactory.createStreamSplitter(bis, msgDesc, ioHandler);
            splitter.setDotLineExist(true);

            if (!splitter.split(true))
            {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "split mail stream fail");
            }

            ioHandler.endOutput(mail.getMessageDescriptor());
            mail.dataStored();
        } catch (Exception ex)
        {
            throw ex;
        } finally
        {
            if (fin != null)
                fin.close();
            if (splitter != null)
                splitter.close();
        }

        mail.setMailId(null);
        mail.setFolderId(folderId);
        mail.setMailboxId(account.getMainAccountId());
        mail.setOrgId(account.getOrgId());
        mail.getMessageDescriptor().setDotLineExist(true);

        String uniqueID = null;

        try
        {

            Long index_time = Long.valueOf(record[5]);
            if (index_time > 0)
                mail.setArrivalTime(index_time);
            else
                mail.setArrivalTime(0L);

            mail.setPriority(Integer.valueOf(record[6]));
            mail.setRead(record[7].trim().equalsIgnoreCase("1"));
            mail.setForwarded(record[8].trim().equalsIgnoreCase("1"));
            mail.setReplied(record[9].trim().equalsIgnoreCase("1"));
            mail.setDraft(record[10].trim().equalsIgnoreCase("1"));
            mail.setPop3Read(record[11].trim().equalsIgnoreCase("1"));
            if (record.length > 12)
                uniqueID = record[12];
        } catch (Exception ex)
        {
            LOG.warn("get record failed,  size={}. ", record.length, ex);
        }

        Date zeroDate = new Date(0L);
        if (mail.getMessageDescriptor().getSendDate() == null)
        {
            mail.getMessageDescriptor().setSendDate(zeroDate);
        } else
        {
            if (mail.getMessageDescriptor().getSendDate().after(currDate)
                    || mail.getMessageDescriptor().getSendDate().equals(currDate))
            {
                mail.getMessageDescriptor().setSendDate(zeroDate);
            }
        }
        if (mail.getSendTime() == null)
        {
            mail.setSendTime(mail.getArrivalTime());
        }

        Date arrivalDate = null;
        Date sentDate = mail.getMessageDescriptor().getSendDate();
        if (mail.getArrivalTime() == null || mail.getArrivalTime().equals(0L))
        {
            if (sentDate != null && (!sentDate.equals(zeroDate)))
            {
                mail.setArrivalTime(sentDate.getTime());
            } else
            {
                Random rand = new Random();
                virtualDate += rand.nextInt(50);
                mail.setArrivalTime(virtualDate);
            }
        }
        if (mail.getArrivalTime() == null)
        {
            mail.setModifyTime(0L);
            mail.setModifyFolderTime(System.currentTimeMillis());

        } else
        {
            mail.setModifyTime(mail.getArrivalTime());
            mail.setModifyFolderTime(mail.getArrivalTime());

        }
        return mail;
    }

    /**
     * With the mapping {1→5}, id 1 becomes 5 and id 2 stays 2; a null or empty mapping returns the
     * input.
     */
    private Integer converFidToHMail(Integer folderId)
    {
        if (folderMapping == null || folderMapping.isEmpty())
            return folderId;
        Integer hmailFID = folderMapping.get(folderId);
        if (hmailFID == null)
            return folderId;
        return hmailFID;
    }

    /**
     * ServiceFactory must be initialized before any service is fetched. The notifier section is
     * read from the delivery config's mailtes node, and a null node is handled by
     * loadMailBoxCapacityNotifier.
     */
    private void initialize() throws Exception
    {
        ServiceFactory.initialize();

        ConfigNode config = GlobalDeliverConfig.getInstance().getMailtesNode();

        loadMailBoxCapacityNotifier(config);

        accountService = ServiceFactory.getAccountService();

        mailboxService = ServiceFactory.getMailboxService();

    }

    /**
     * Only records the path; services and notifiers are set up later, in call().
     */
    public MailMigrateTask(String indexPath)
    {
        this.indexPath = indexPath;
    }

    /**
     * Per-line failures are absorbed inside parseFile, so only initialization or file-level IO
     * failures return null here; a stopped run still returns the "done" string.
     */
    @Override
    public String call()
    {
        try
        {
            initialize();
            parseFile(indexPath);
            LOG.info("index file {" + indexPath + "} migrate done.");

            return "file " + indexPath + " done";
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public String getMigrateDomainName()
    {
        return migrateDomainName;
    }

    public void setMigrateDomainName(String migrateDomainName)
    {
        this.migrateDomainName = migrateDomainName;
    }

    public String getMigrateToFolderName()
    {
        return migrateToFolderName;
    }

    public void setMigrateToFolderName(String migrateToFolderName)
    {
        this.migrateToFolderName = migrateToFolderName;
    }

    public Map<Integer, Integer> getFolderMapping()
    {
        return folderMapping;
    }

    /**
     * A null mapping is accepted; converFidToHMail then leaves every id unchanged.
     */
    public void setFolderMapping(Map<Integer, Integer> folderMapping)
    {
        this.folderMapping = folderMapping;
    }

    public boolean isInTestMode()
    {
        return inTestMode;
    }

    public void setInTestMode(boolean inTestMode)
    {
        this.inTestMode = inTestMode;
    }

    public String getEmlPrefix()
    {
        return emlPrefix;
    }

    public void setEmlPrefix(String emlPrefix)
    {
        this.emlPrefix = emlPrefix;
    }

    public boolean isFolderEncoded()
    {
        return folderEncoded;
    }

    public void setFolderEncoded(boolean folderEncoded)
    {
        this.folderEncoded = folderEncoded;
    }

    public boolean isFilePathEncoded()
    {
        return filePathEncoded;
    }

    public void setFilePathEncoded(boolean filePathEncoded)
    {
        this.filePathEncoded = filePathEncoded;
    }

    /**
     * Disable this when field 4 already holds a path relative to emlPrefix.
     */
    public void setParseEmlPath(boolean parseEmlPath)
    {
        this.parseEmlPath = parseEmlPath;
    }
}
