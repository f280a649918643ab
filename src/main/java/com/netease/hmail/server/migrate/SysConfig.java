/*
 * Holds the migration settings in static fields, which init(Configuration) fills from an XML
 * configuration and the static getters read. init() and init(String) load the file through
 * ConfigurationHelper and turn any load failure into a RuntimeException before passing the result
 * to init(Configuration). Most string and flag settings keep their current value when a lookup
 * returns null. Pool sizes, the night window, the list file names and the migrated path are
 * reassigned on every call, using built-in defaults. scheduleReload repeats init() on a timer, and
 * getSetting reads any key from the last loaded configuration.
 */
package com.netease.hmail.server.migrate;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration encapsulation.
 */
public class SysConfig {
    private static final Logger LOG = LoggerFactory.getLogger(SysConfig.class);

    // Name of configuration node.
    public static final String SCHEDULE_TASK_ENBALED = "schedule-task-enabled";
    /**
     * Node names that init(Configuration) looks up under the root node; a value in the file only
     * takes effect when its element name matches these strings exactly, spelling included.
     */
    public static final String DELIVER_HISTORY_ENABLED = "deliver-history-enabled";
    public static final String MIGRATED_MAIL_INFO_LOG_DIR = "migrated-mail-log-dir";
    public static final String MIGRATED_NETFILE_INFO_LOG_DIR = "migrated-netfile-log-dir";
    public static final String ACCOUNT_LIST_FILE = "account-list-file";

    public static final String WORKER_THRAD_POOL_SIZE = "worker-thread-pool-size";
    public static final String MAIL_THRAD_POOL_SIZE = "mail-thread-pool-size";
    public static final String POPAGENT_ENABLED = "popagent-enabled";
    public static final String MAIL_FILTER_ENABLED = "mail-filter-enbaled";
    /**
     * Both time keys are parsed with the pattern "yyyy-MM-dd HH:mm:ss" in the JVM's default time
     * zone.
     */
    public static final String END_EXCUTE_TIME = "end-execute-time";
    public static final String TAG_MIGRATE_ENABLED = "tag-migrate-enabled";
    public static final String START_EXCUTE_TIME = "start-execute-time";
    public static final String AUDIT_MIGRATE_ENABLE = "audit-migrate-enabled";
    public static final String CONVERT_MAIL_SYSTEM = "convert-mail-system";
    public static final String MIGRATE_DELTA_MAIL = "migrate-delta-mail";
    /**
     * Dotted names; the source database credentials are read from these three nodes into dbUrl,
     * dbUser and dbPass.
     */
    public static final String COREMAIL_DB_URL = "db.url";
    public static final String COREMAIL_DB_USER = "db.user";
    public static final String COREMAIL_DB_PASSWORD = "db.password";
    public static final String MIGRATE_DOMAIN = "migrate-domain";

    public static final String HTTP_CALLER_URL = "http-caller-url";

    public static final String SECURITY_FOLDER_MIGRATE_ENABLED = "security-folder-migrate-enbale";

    public static final String PARSE_EML_PATH = "parse-eml-path";
    public static final String FOLDER_ENCODED = "folder-encoded";
    public static final String FILE_PATH_ENCODED = "file-path-encoded";
    public static final String HMAIL_DOMAIN = "hmail-domain";
    public static final String MOVECOREMAIL_URL = "movecoremail-url";
    public static final String RDMAILQUERY_URL = "rdmailquery-url";
    public static final String UNLOCKUSER_URL = "unlockuser-url";
    public static final String LOCKDOMAIN_URL = "lockdomain-url";
    /** JDBC URL of the domain admin DB that the maintenance tools (MigrateTools, CheckTools) open. */
    public static final String ADMIN_DB_URL = "admin-db-url";

    public static final String LOCATION = "location";

    /**
     * Filled from the MIGRATED_MAIL_INFO_LOG_DIR node ("migrated-mail-log-dir") and reset to
     * "migrated/" whenever that node is absent.
     */
    private static String migratedPath = "migrated/";

    /**
     * Stays null until a configuration supplies a location node; a later configuration without the
     * node keeps the old value.
     */
    private static String location = null;

    /**
     * These size keys are read with getInteger, so a missing node reverts the field to its default
     * on every init instead of keeping the previous value.
     */
    public static final String ORG_POOL_SIZE = "org-pool-size";
    public static final String DOMAIN_POOL_SIZE = "domain-pool-size";
    public static final String ACCOUNT_POOL_SIZE = "account-pool-size";
    public static final String MAIL_POOL_SIZE = "mail-pool-size";
    public static final String MAIL_POOL_SIZE_HIGH = "mail-pool-size-high";
    public static final String NIGHT_START = "night-start";
    public static final String NIGHT_END = "night-end";
    public static final String NEED_CONVERT = "need-convert";
    public static final String USE_AUTO_CONVERT_LIST = "use-auto-convert-list";
    public static final String CONVERT_NUM = "convert-num";
    public static final String MIGRATE_LIST = "migrate-list";
    public static final String AUTO_CONVERT_LIST = "auto-convert-list";
    public static final String MANUAL_CONVERT_LIST = "manual-convert-list";
    public static final String MAIL_REPORT_LIST = "mail-report-list";

    /**
     * Initial values match the defaults passed to getInteger, so getters return the same numbers
     * before and after an init without these nodes.
     */
    private static int orgPoolSize = 10;
    private static int domainPoolSize = 10;
    private static int accountPoolSize = 10;
    private static int mailPoolSize = 10;
    private static int mailPoolSize_high = 15;
    /**
     * Null until the first init, after which a missing node gives "18:30" and "06:00"; the strings
     * are stored as-is and never parsed here.
     */
    private static String night_start = null;
    private static String night_end = null;

    private static boolean needConvert = false;
    private static boolean useAutoConvertList = false;

    /**
     * Starts at 0 but becomes 30 after any init whose configuration lacks convert-num, so the
     * value before init differs from the configured default.
     */
    private static int convertNum = 0;
    private static String migrateList = "migrate.list";
    private static String autoConvertList = "auto_convert.list";
    private static String manualConvertList = "manual_convert.list";
    private static String mailReportList = "mail_report.list";

    public static String getLocation() {
        return location;
    }

    public static int getOrgPoolSize() {
        return orgPoolSize;
    }

    public static int getDomainPoolSize() {
        return domainPoolSize;
    }

    public static int getAccountPoolSize(){
        return accountPoolSize;
    }

    public static int getMailPoolSize() {
        return mailPoolSize;
    }

    public static int getHighMailPoolSize() {
        return mailPoolSize_high;
    }

    /**
     * Null before init; after init it holds epoch milliseconds, or Long.MAX_VALUE when no usable
     * end time is configured.
     */
    public static Long getEndExecuteTime(){
        return endExecuteTime;
    }

    public static String getNightStart() {
        return night_start;
    }

    public static String getNightEnd() {
        return night_end;
    }

    public static boolean getNeedConvert() { return needConvert; }

    public static boolean isUseAutoConvertList() {
        return useAutoConvertList;
    }

    public static int getConvertNum() { return convertNum; }

    public static String getMigrateList() { return migrateList; }

    public static String getAutoConvertList() { return autoConvertList; }

    public static String getManualConvertList() { return manualConvertList; }

    public static String getMailReportList() { return mailReportList; }

    public static String getMigratedPath() { return migratedPath; }

    /**
     * Feature flags start false and change only when their node is present, so removing a node
     * from the file does not turn a flag back off.
     */
    private static boolean scheduleTaskEnabled = false;
    private static boolean deliverHistoryEnabled = false;
    private static boolean popagentEnabled = false;
    private static boolean mailFilterEnabled = false;
    private static boolean migrateDeltaMail = false;
    private static boolean tagMigrateEnabled = false;
    private static boolean secFolderMigratEnabled = false;

    private static String accountListFile = null;
    private static String migrateDomain = null;

    private static String httpCallerUrl = null;

    /**
     * The only flag field that starts true; an absent parse-eml-path node leaves it enabled.
     */
    private static boolean parseEmlPath = true;

    private static boolean folderEncoded = false;

    private static boolean filePathEncoded = false;

    public static boolean isFilePathEncoded() {
        return filePathEncoded;
    }

    public static boolean isParseEmlPath() {
        return parseEmlPath;
    }

    public static String getHttpCallerUrl() {
        return httpCallerUrl;
    }

    private static String hmailDomain = null;
    /** Address of the move service, which cm.MoveCoremailAbstractRequest calls. */
    private static String moveCoremailUrl = "http://203.0.113.10:8080/movecoremail/api?";
    /** Address of the mail log search, which cm.RdMailQueryAbstractRequest calls. */
    private static String rdMailQueryUrl = "http://logsearch.example/rdmailquery/log/call.do?";
    /** The source's unlock page, followed by the URL-encoded account address. */
    private static String unlockUserUrl = "http://app.example/ym/tmp/unlockuser.jsp?password=PASSWORD_PLACEHOLDER&uid=";
    /** The source's domain lock page, followed by the action (disable or enable). */
    private static String lockDomainUrl = "http://app.mailhost.example/ym/tmp/lockdomain.jsp?action=";
    private static boolean convertMailSys = false;
    private static boolean auditMigrateEnabled = false;

    public static boolean isConvertMailSys() {
        return convertMailSys;
    }

    /**
     * Null until the matching db.* nodes are present; callers get null if the file never sets
     * them.
     */
    private static String dbUrl = null;
    private static String dbUser = null;
    private static String dbPass = null;

    /**
     * Epoch milliseconds once init has run; end defaults to Long.MAX_VALUE and start to 0, so an
     * unset window covers all time.
     */
    private static Long endExecuteTime = null;
    private static Long startExecuteTime = null;

    public static boolean isScheduleTaskEnabled() {
        return scheduleTaskEnabled;
    }

    public static boolean isDeliveryHistoryEnabled() {
        return deliverHistoryEnabled;
    }

    public static boolean isPopagentEnabled() {
        return popagentEnabled;
    }

    public static boolean isMailFilterEnbled() {
        return mailFilterEnabled;
    }

    public static String getAccountListFile() {
        return accountListFile;
    }

    public static String getDbUrl() {
        return dbUrl;
    }

    public static String getDbUser() {
        return dbUser;
    }

    public static String getDbPass() {
        return dbPass;
    }

    public static String getMigrateDomain() {
        return migrateDomain;
    }

    /**
     * Read from admin-db-url; while null, getAdminDbUrl returns the caller's fallback.
     */
    private static String adminDbUrl = null;

    /** The admin-db-url setting, or defaultUrl when it is not set. */
    public static String getAdminDbUrl(String defaultUrl) {
        return adminDbUrl == null ? defaultUrl : adminDbUrl;
    }

    public static String getMoveCoremailUrl() {
        return moveCoremailUrl;
    }

    public static String getRdMailQueryUrl() {
        return rdMailQueryUrl;
    }

    public static String getUnlockUserUrl() {
        return unlockUserUrl;
    }

    public static String getLockDomainUrl() {
        return lockDomainUrl;
    }

    public static String getHmailDomain() {
        return hmailDomain;
    }

    public static Long getStartExecuteTime() {
        return startExecuteTime;
    }

    public static boolean isMigrateDeltaMail() {
        return migrateDeltaMail;
    }

    public static boolean isTagMigrateEnabled() {
        return tagMigrateEnabled;
    }

    public static boolean isSecFolderMigratEnabled() {
        return secFolderMigratEnabled;
    }

    public static boolean isAuditMigrateEnabled() {
        return auditMigrateEnabled;
    }

    public static boolean isFolderEncoded() {
        return folderEncoded;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Default.
    ////////////////////////////////////////////////////////////////////////////
    public static final String CONFIG_FILE = "conf/hmail_rpc.xml";
    /**
     * Milliseconds; the reload task first runs 5 s after scheduleReload and then every 5 s.
     */
    private static final long START_DELAY = 5000;
    private static final long RELOAD_PERIOD = 5000;
    /**
     * Holds the last configuration loaded from a file or applied through init(Configuration). It is
     * replaced only when a load succeeds.
     */
    private static Configuration conf = null;
    /**
     * Created on the first scheduleReload call and reused by later calls; new Timer() runs a
     * non-daemon thread, which keeps the JVM alive until the timer is cancelled.
     */
    private static Timer reloadTimer;

    public static void init() {
        init(CONFIG_FILE);
    }

    /**
     * A null or empty path falls back to CONFIG_FILE, so init("") and init() load the same file.
     */
    public static void init(String configPath) {
        try {
            if (StringUtils.isEmpty(configPath)) {
                configPath = CONFIG_FILE;
            }
            // Assigned to the static field before parsing the nodes, so getSetting sees the new
            // file even while init(conf) is still copying values.
            conf = ConfigurationHelper.loadConfiguration(configPath);
            LOG.debug("load \"{}\" success......", configPath);
        } catch (Exception e) {
            // Any loader failure becomes unchecked; the fields keep the values from the previous
            // successful init because init(conf) is never reached.
            throw new RuntimeException("Config parser fail", e);
        }
        init(conf);
    }

    /**
     * Copies each known node into its field in a fixed order without clearing earlier values.
     * Fields are written one at a time, so a thread reading during a reload can see a mix of old
     * and new values.
     */
    public static void init(Configuration conf) {
        SysConfig.conf = conf;
        String temp;
        // Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" sets the
        // flag to false rather than leaving it unchanged.
        temp = conf.getRootNode().getString(SCHEDULE_TASK_ENBALED);
        if (temp != null) {
            scheduleTaskEnabled = Boolean.valueOf(temp);
        }
        temp = conf.getRootNode().getString(DELIVER_HISTORY_ENABLED);
        if (temp != null) {
            deliverHistoryEnabled = Boolean.valueOf(temp);
        }
        temp = conf.getRootNode().getString(ACCOUNT_LIST_FILE);
        if (temp != null) {
            accountListFile = temp;
        }
        temp = conf.getRootNode().getString(POPAGENT_ENABLED);
        if (temp != null) {
            popagentEnabled = Boolean.valueOf(temp);
        }
        temp = conf.getRootNode().getString(MAIL_FILTER_ENABLED);
        if (temp != null) {
            mailFilterEnabled = Boolean.valueOf(temp);
        }
        temp = conf.getRootNode().getString(COREMAIL_DB_URL);
        if (temp != null) {
            dbUrl = temp;
        }
        temp = conf.getRootNode().getString(COREMAIL_DB_USER);
        if (temp != null) {
            dbUser = temp;
        }
        temp = conf.getRootNode().getString(COREMAIL_DB_PASSWORD);
        if (temp != null) {
            dbPass = temp;
        }
        temp = conf.getRootNode().getString(MIGRATE_DOMAIN);
        if (temp != null) {
            migrateDomain = temp;
        }
        temp = conf.getRootNode().getString(HTTP_CALLER_URL, null);
        if (temp != null) {
            httpCallerUrl = temp;
        }
        temp = conf.getRootNode().getString(HMAIL_DOMAIN);
        if (temp != null) {
            hmailDomain = temp;
        }
        temp = conf.getRootNode().getString(MOVECOREMAIL_URL);
        if (temp != null) {
            moveCoremailUrl = temp;
        }
        temp = conf.getRootNode().getString(RDMAILQUERY_URL);
        if (temp != null) {
            rdMailQueryUrl = temp;
        }
        temp = conf.getRootNode().getString(UNLOCKUSER_URL);
        if (temp != null) {
            unlockUserUrl = temp;
        }
        temp = conf.getRootNode().getString(LOCKDOMAIN_URL);
        if (temp != null) {
            lockDomainUrl = temp;
        }
        temp = conf.getRootNode().getString(ADMIN_DB_URL);
        if (temp != null) {
            adminDbUrl = temp;
        }
        // A missing node, "0" or an empty string all mean no end limit and give Long.MAX_VALUE.
        temp = conf.getRootNode().getString(END_EXCUTE_TIME);
        if (temp == null || temp.equals("0") || temp.isEmpty()) {
            endExecuteTime = Long.MAX_VALUE;
        } else {
            // A fresh formatter per call means no formatter instance is shared between threads
            // during concurrent reloads.
            DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH);
            try {
                // SimpleDateFormat is lenient by default and parse(String) may stop before the end
                // of the text, so a month of 13 rolls into the next year and trailing text is
                // ignored.
                Date date = formater.parse(temp.trim());
                endExecuteTime = date.getTime();
            } catch (ParseException e) {
                endExecuteTime = Long.MAX_VALUE;
            }
        }
        temp = conf.getRootNode().getString(MIGRATE_DELTA_MAIL);
        if (temp != null) {
            migrateDeltaMail = Boolean.parseBoolean(temp);
        }
        temp = conf.getRootNode().getString(TAG_MIGRATE_ENABLED);
        if (temp != null) {
            tagMigrateEnabled = Boolean.parseBoolean(temp);
        }
        temp = conf.getRootNode().getString(SECURITY_FOLDER_MIGRATE_ENABLED);
        if (temp != null) {
            secFolderMigratEnabled = Boolean.parseBoolean(temp);
        }
        temp = conf.getRootNode().getString(CONVERT_MAIL_SYSTEM);
        if (temp != null) {
            convertMailSys = Boolean.valueOf(temp);
        }

        //start execute time
        temp = conf.getRootNode().getString(START_EXCUTE_TIME, "0");
        if (temp == null || temp.equals("0") || temp.isEmpty()) {
            startExecuteTime = 0L;
        } else {
            DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH);
            try {
                Date date = formater.parse(temp.trim());
                startExecuteTime = date.getTime();
            } catch (ParseException e) {
                // An unparseable start time also becomes 0L, so a malformed value lets migration
                // start at once.
                startExecuteTime = 0L;
            }
        }
        //audit-migrate
        temp = conf.getRootNode().getString(AUDIT_MIGRATE_ENABLE);
        if (temp != null) {
            auditMigrateEnabled = Boolean.valueOf(temp);
        }

        // Logs the raw value before parsing, so a misspelt value such as "ture" shows in the log
        // even though it sets the flag false.
        temp = conf.getRootNode().getString(FOLDER_ENCODED, null);
        if (temp != null) {
            LOG.info("sysconfig {} {}", FOLDER_ENCODED, temp);
            folderEncoded = Boolean.parseBoolean(temp);
        }

        temp = conf.getRootNode().getString(FILE_PATH_ENCODED, null);
        if (temp != null) {
            LOG.info("sysconfig {} {}", FILE_PATH_ENCODED, temp);
            filePathEncoded = Boolean.parseBoolean(temp);
        }

        temp = conf.getRootNode().getString(PARSE_EML_PATH, null);
        if (temp != null) {
            parseEmlPath = Boolean.parseBoolean(temp);
            LOG.info("sysconfig {} {},", PARSE_EML_PATH, parseEmlPath);
        }

        temp = conf.getRootNode().getString(LOCATION, null);
        if (temp != null){
            location = temp;
        }

        // getInteger supplies 10 when the node is missing; a configured value replaces the default
        // even if it is 0 or negative, because no range is checked.
        mailPoolSize = conf.getRootNode().getInteger(MAIL_POOL_SIZE,10);
        orgPoolSize = conf.getRootNode().getInteger(ORG_POOL_SIZE,10);
        domainPoolSize = conf.getRootNode().getInteger(DOMAIN_POOL_SIZE,10);
        accountPoolSize = conf.getRootNode().getInteger(ACCOUNT_POOL_SIZE,10);
        mailPoolSize = conf.getRootNode().getInteger(MAIL_POOL_SIZE,10);
        mailPoolSize_high = conf.getRootNode().getInteger(MAIL_POOL_SIZE_HIGH,15);

        // A missing convert-num gives 30, not the field's initial 0.
        convertNum = conf.getRootNode().getInteger(CONVERT_NUM,30);


        // Because a default is supplied, a missing node resets the value to "18:30" on every
        // reload rather than keeping a previous setting.
        temp = conf.getRootNode().getString(NIGHT_START, "18:30");
        if (temp != null){
            night_start = temp;
        }

        temp = conf.getRootNode().getString(NIGHT_END, "06:00");
        if (temp != null){
            night_end = temp;
        }

        // parseBoolean treats anything but "true" (any case) as false, and a missing node resets
        // the value to false on each init.
        temp = conf.getRootNode().getString(NEED_CONVERT, "false");
        if (temp != null){
            needConvert = Boolean.parseBoolean(temp);
        }

        temp = conf.getRootNode().getString(USE_AUTO_CONVERT_LIST, "false");
        if (temp != null){
            useAutoConvertList = Boolean.parseBoolean(temp);
        }

        // These four list file names revert to their built-in names whenever the node is missing
        // from the reloaded file.
        temp = conf.getRootNode().getString(MIGRATE_LIST, "migrate.list");
        if (temp != null){
            migrateList = temp;
        }

        temp = conf.getRootNode().getString(AUTO_CONVERT_LIST, "auto_convert.list");
        if (temp != null){
            autoConvertList = temp;
        }

        temp = conf.getRootNode().getString(MANUAL_CONVERT_LIST, "manual_convert.list");
        if (temp != null){
            manualConvertList = temp;
        }

        temp = conf.getRootNode().getString(MAIL_REPORT_LIST, "mail_report.list");
        if (temp != null){
            mailReportList = temp;
        }

        // The migrated path comes from the migrated-mail-log-dir node; no node in init sets it
        // from migrated-netfile-log-dir.
        temp = conf.getRootNode().getString(MIGRATED_MAIL_INFO_LOG_DIR, "migrated/");
        if (temp != null){
            migratedPath = temp;
        }

    }

    /**
     * Each call adds another repeating task to the same timer, so calling it twice reloads the
     * file twice per period.
     */
    public static void scheduleReload() {
        if (reloadTimer == null) {
            reloadTimer = new Timer();
        }
        reloadTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Reloads CONFIG_FILE, not a path earlier passed to init(String). If init throws,
                // the exception ends the Timer thread, which stops all later reloads, and later
                // schedule calls on that timer fail with IllegalStateException.
                init();
            }
        }, START_DELAY, RELOAD_PERIOD);
    }

    /** The setting named key in the loaded configuration file, or defaultValue when it is not set. */
    public static String getSetting(String key, String defaultValue) {
        // Before any init, conf is null and the default is returned; afterwards any node in the
        // loaded file can be read, including nodes that have no field of their own.
        String value = conf == null ? null : conf.getRootNode().getString(key);
        return value == null ? defaultValue : value;
    }
}
