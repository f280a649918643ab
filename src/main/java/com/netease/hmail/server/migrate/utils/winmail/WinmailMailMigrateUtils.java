/*
 * Writes a tab-separated mail index for a Winmail store, one file per domain, with one line per
 * entry in each user folder. start opens the per-domain writers with init and lists user
 * directories with scanMailStoreFolder. For each account, getAccountMailMigrateIndex walks its
 * folder directories and hands each entry to flushMailIndex, which writes to the writer of the
 * account's domain. close runs in start's finally block. Listed system folder names map to fixed
 * ids; every other folder gets id 120 and a name decoded from IMAP UTF-7.
 */
package com.netease.hmail.server.migrate.utils.winmail;

import com.netease.hmail.server.migrate.utils.extmail.ImapUTF7;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinmailMailMigrateUtils{
    private static final Logger LOG = LoggerFactory.getLogger(WinmailMailMigrateUtils.class);
    /**
     * Set true by either constructor that takes domains, so with them every index file name gets a
     * '.domain' suffix even for a single domain. init can only turn it on, never off.
     */
    private boolean isMultiDomain = false;
    //总共有那些domain需要迁移
    private Set<String> migratedDomains = new HashSet<String>();
    private String defaultDomain = null;
    private static String migrateIndexFileName = "mail.migrate.index";
    //每个domain 对应一个 writer
    private Map<String, BufferedWriter> bws = new HashMap<String, BufferedWriter>();

    /**
     * Folder directory names matched exactly, case included, to fixed folder ids. Any other name
     * is treated as a user folder.
     */
    private static Map<String, Integer> systemFolder = null;
    static {
        systemFolder = new HashMap<String, Integer>();
        systemFolder.put("INBOX", new Integer(1));
        systemFolder.put("Draft", new Integer(2));
        systemFolder.put("Sent", new Integer(3));
        systemFolder.put("Trash", new Integer(4)); // 废纸篓
        systemFolder.put("Spam", new Integer(5)); // 垃圾邮件
    }

    /**
     * 遍历目录，获取备份的用户账户
     * 主要需要处理账户的domain信息
     * @param mailStoreFolderPath
     * @return 用户账户
     */
    public Map<String, String> scanMailStoreFolder(String mailStoreFolderPath){
        //打开根路径
        File storeDir = new File(mailStoreFolderPath);
        if(!storeDir.exists() || !storeDir.isDirectory()){
            LOG.warn("mail store folder is wrong! {}", mailStoreFolderPath);
            return null;
        }else{
            Map<String, String> userStoresInfo = new HashMap<String, String>();
            for(File userDir : storeDir.listFiles()){
                if(userDir.isDirectory()){
                    String user = userDir.getName();
                    if(!userDir.getName().contains("@")){
                        user = user +"@"+ defaultDomain;
                    }
                    userStoresInfo.put(user, userDir.getAbsolutePath());
                }
            }
            return userStoresInfo;
        }
    }

    /**
     * 处理一个用户
     * 获取用户所有文件夹，写入索引文件
     * @param accountWithDomain
     * @param accountStorePath
     * @throws Exception
     */
    private void getAccountMailMigrateIndex(String accountWithDomain, String accountStorePath) throws Exception{
        int pos = accountWithDomain.indexOf("@");
        if(pos <=0){
            LOG.warn("account need with domain, {}", accountWithDomain);
            return;
        }
        String account = accountWithDomain.substring(0, pos);
        String domain = accountWithDomain.substring(pos+1);
        // Accounts of a domain with no open writer are skipped with a warning rather than failing.
        BufferedWriter bw = this.bws.get(domain);
        if(bw == null){
            LOG.warn("domain has not bw! account={}", accountWithDomain);
            return;
        }
        File storeDir = new File(accountStorePath);
        if(!storeDir.isDirectory()){
            LOG.warn("account store path is not a directory, {}, {}",accountWithDomain, accountStorePath);
            return;
        }
        for(File mailDir : storeDir.listFiles()){
            if(mailDir.isDirectory()){
                String folderName = null;
                // 120 is the id for every user-defined folder. System folders get their fixed id
                // and the literal folder name NULL.
                int folderID = 120;
                if(systemFolder.keySet().contains(mailDir.getName())){
                    folderName = "NULL";
                    folderID = systemFolder.get(mailDir.getName()).intValue();
                }else{
                    folderID = 120;
                    //由于中文编码问题，需要进行编解码操作
                    Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);
                    // The directory name is taken as ASCII bytes and decoded with the IMAP UTF-7
                    // charset to get the folder's display name.
                    CharBuffer result = imapUTF7.decode(ByteBuffer.wrap(mailDir.getName().getBytes("US-ASCII")));
                    folderName = result.toString();
                    LOG.debug("user define folder, folder={}, user={}", folderName, accountWithDomain);
                }
                // Every entry of the folder gets a line, whether it is a file or not. The folder
                // name and path are URL-encoded as UTF-8, so spaces become '+', tabs %09 and
                // non-ASCII characters escapes, and none of them can break the tab-separated
                // fields.
                for(File eml : mailDir.listFiles()){
                    //写索引文件
                    flushMailIndex(account, folderID, URLEncoder.encode(folderName, "UTF-8"), URLEncoder.encode(eml.getAbsolutePath(), "UTF-8"), bw);
                }
            }
        }
    }

    private void flushMailIndex(String accountName, int folderID, String folderName, String filePath, BufferedWriter bw) throws IOException{
        StringBuilder sb = new StringBuilder();
        // Twelve tab-separated fields: account, 0, folder id, folder name, path (both URL-encoded
        // by the caller), -1, 3, 1, 0, 0, draft flag, 0. Example:
        // "alice\t0\t120\tWork\t%2Fs%2Falice%2FWork%2F1.eml\t-1\t3\t1\t0\t0\t0\t0" followed by CRLF.
        sb.append(accountName).append("\t0\t");
        sb.append(folderID).append("\t").append(folderName).append("\t");
        sb.append(filePath).append("\t");
        sb.append(-1).append("\t").append(3).append("\t");
        //文件类型
        sb.append(1).append("\t");
        sb.append("0\t0\t");
        //草稿
        if(folderID == 2){
            sb.append("1\t");
        }else{
            sb.append("0\t");
        }
        //flag
        sb.append("0").append("\r\n");
        bw.write(sb.toString());
        bw.flush();
    }

    public void init(Set<String> domains, String defaultDomain){
        this.defaultDomain = defaultDomain;
        // The default domain is recorded even when no domains are given; in that case no writers
        // are opened and every account is later skipped.
        if(domains ==null || domains.size()<1)
            return;
        if(domains.size()>1)
            isMultiDomain = true;
        for(String domain : domains){
            migratedDomains.add(domain);
            try{
                String filename = migrateIndexFileName;
                // If isMultiDomain is still false, as after the no-argument constructor with one
                // domain, the file is mail.migrate.index. Otherwise, for a.com, it is
                // mail.migrate.index.a.com.
                if(isMultiDomain)
                    filename += "." + domain;
                File indexFile = new File(filename);
                // FileWriter truncates any existing file and uses the platform default charset.
                // Open failures are logged, and that domain gets no writer.
                BufferedWriter bw = new BufferedWriter(new FileWriter(indexFile));
                bws.put(domain, bw);
            }catch(Exception ex){
                LOG.warn(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Each writer is flushed and closed on its own with errors ignored, so the remaining writers
     * still close.
     */
    public void close(){
        if(bws == null || bws.isEmpty())
            return;
        for(String domain : bws.keySet()){
            BufferedWriter bw = bws.get(domain);
            try{
                if(bw != null){
                    bw.flush();
                    bw.close();
                }
            }catch(Exception ex){

            }
        }
    }

    public void start(String winmailStoreFolder) throws Exception{
        try{
            // init re-adds the stored domains to the same set, which changes nothing, and opens
            // one writer per domain.
            init(migratedDomains, defaultDomain);
            String storeFolder = winmailStoreFolder;

            //获取所有备份的起始路径
            Map<String, String> winmailUserInfo = scanMailStoreFolder(storeFolder);
            if(winmailUserInfo == null || winmailUserInfo.isEmpty()){
                LOG.warn("get winmail user info failed, {}", storeFolder);
                return;
            }
            for(String account : winmailUserInfo.keySet()){
                // An exception from one account is not caught here, so it ends the loop and the
                // remaining accounts are not indexed. The finally block still closes the writers.
                getAccountMailMigrateIndex(account, winmailUserInfo.get(account));
            }
        }finally{
            close();
        }
    }

    /**
     *
     * @param defaultDomain 默认用户域名
     * @param domains 所有迁移域名，包括默认域名和其余域名
     */
    public WinmailMailMigrateUtils(String defaultDomain, String[] domains) {
        super();
        this.defaultDomain = defaultDomain;
        this.migratedDomains.add(defaultDomain);
        for(String domain : domains){
            this.migratedDomains.add(domain);
        }
        this.isMultiDomain = true;
    }

    public WinmailMailMigrateUtils(String defaultDomain, Set<String> domains) {
        super();
        this.defaultDomain = defaultDomain;
        // Keeps the caller's set and adds the default domain to it, so the caller sees the change.
        this.migratedDomains = domains;
        this.migratedDomains.add(defaultDomain);
        this.isMultiDomain = true;
    }

    /**
     * Leaves defaultDomain null and the domain set empty. setDefaultDomain and setMigratedDomains
     * must be called before start, or init opens no writers.
     */
    public WinmailMailMigrateUtils() {
        super();
        LOG.warn("no default domain!");
    }

    public boolean isMultiDomain() {
        return isMultiDomain;
    }

    public void setMultiDomain(boolean isMultiDomain) {
        this.isMultiDomain = isMultiDomain;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public Set<String> getMigratedDomains() {
        return migratedDomains;
    }

    public void setMigratedDomains(Set<String> migratedDomains) {
        this.migratedDomains = migratedDomains;
    }

    /**
     * args[0] is the store path, args[1] the default domain, and any further arguments are extra
     * domains. With fewer than two arguments it exits without a message.
     */
    public static void main(String[] args) throws Exception{
        //data 邮件存放路径  domain 邮件迁移的域名
        if(args.length < 2)
            return;
        System.out.println("data path:" + args[0] + ", origin domain:" + args[1]);
        String winmailFolder = args[0];
        String defalutDomain = args[1];
        Set<String> domains = new HashSet<String>();
        if(args.length > 2){
            for(int i= 2; i< args.length; i++){
                domains.add(args[i]);
            }
        }
        WinmailMailMigrateUtils utils = new WinmailMailMigrateUtils(defalutDomain, domains);
        utils.start(winmailFolder);
    }
}
