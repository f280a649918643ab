/*
 * Exports each Winmail user's address book as JSON contact lines, with one index file per domain.
 * start checks that a store path and at least one domain are set, then opens a UTF-8 writer per
 * domain through init. It asks WinmailMailMigrateUtils to map each account to its store directory,
 * parses that directory's address.dat with getUserContacts, and writes each contact through
 * flushIndex to the writer of the account's domain. The writers in bws are shared state: init
 * opens them, and close shuts them in start's finally block, so init must run before any
 * flushIndex.
 */
package com.netease.hmail.server.migrate.utils.winmail;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.server.migrate.contacts.EYouContact;
import com.netease.hmail.server.migrate.contacts.EYouContactElementKey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinmailContactsMigrateUtils {
    private static final Logger LOG = LoggerFactory.getLogger(WinmailContactsMigrateUtils.class);

    private static final String ADDRESS_BOOK_ITEM = "addressbook.item";
    private static final String ADDRESS_GROUP_ITEM = "addressgroup.item";

    /**
     * Maps each domain to the writer of that domain's index file. init fills it, start looks
     * writers up by the part of each account after '@', and close flushes and closes them.
     */
    private Map<String, BufferedWriter> bws = new HashMap<String, BufferedWriter>();
    /**
     * Base index file name, relative to the working directory. When more than one domain is
     * migrated, each file gets a '.domain' suffix.
     */
    private static String contactIndexFileName = "contact.migrate.index";

    private Set<String> migratedDomains = new HashSet<String>();
    private String defaultDomain = null;
    private String pathToWinmailStore = null;

    /**
     * 获取用户通讯录
     * @param accountWithDomain
     * @param addressDatPath
     * @return
     * @throws Exception
     */
    public List<EYouContact> getUserContacts(String accountWithDomain, String addressDatPath) throws Exception{
        // The path may name the file itself or its folder. Only the folder form is checked for
        // existence, and a missing file there returns null rather than an empty list; start treats
        // null as nothing to write.
        String addressDatFile = addressDatPath;
        if(!addressDatPath.trim().endsWith("address.dat")){
            addressDatFile = addressDatPath+"/address.dat";
            File file = new File(addressDatFile);
            if(!file.exists()){
                LOG.error("address dat path error, {}", addressDatPath);
                return null;
            }
        }
        Configuration address = ConfigurationHelper.loadConfiguration(addressDatFile);
        LOG.debug("{}", addressDatFile);
        ConfigNode addressRoot = address.getRootNode();
        List<EYouContact> userContacts = new LinkedList<EYouContact>();
        //首先获取所有联系人组
        List<ConfigNode> groupItems = addressRoot.getChildList(ADDRESS_GROUP_ITEM);
        //组id -> 组名
        Map<Integer, String> groupMapping = new HashMap<Integer, String>();
        //email -> 组id集合
        Map<String, Set<Integer>> emailGroups = new HashMap<String, Set<Integer>>();
        // Group ids are the 0-based positions of the addressgroup.item entries, not stored values.
        // With groups Friends (members a@x, b@x) then Work (member a@x), groupMapping is
        // {0:Friends, 1:Work} and emailGroups maps a@x to {0,1} and b@x to {0}.
        int gid = 0;
        if(groupItems != null && !groupItems.isEmpty()){
            for(ConfigNode item : groupItems){
                String gname = item.getString("name");
                groupMapping.put(new Integer(gid), gname);
                String[] emails = item.getStringArray("member");
                if(emails != null){
                    for(String email : emails){
                        //分组成员归类
                        Set<Integer> gids = emailGroups.get(email);
                        if(gids == null){
                            gids = new HashSet<Integer>();
                        }
                        gids.add(gid);
                        emailGroups.put(email, gids);
                    }
                }
                gid++;
            }
        }
        //获取所有联系人
        List<ConfigNode> addressItems = addressRoot.getChildList(ADDRESS_BOOK_ITEM);
        if(addressItems != null && !addressItems.isEmpty()){
            for(ConfigNode item : addressItems){
                EYouContact contact = new EYouContact();
                // The owner is taken from accountWithDomain, not from the item, so every contact
                // gets the same account. With no '@', or '@' as the first character, each item is
                // skipped and an empty list is returned.
                int pos = accountWithDomain.indexOf("@");
                if(pos <=0 ){
                    LOG.warn("account need with domain: {}", accountWithDomain);
                    continue;
                }
                String account = accountWithDomain.substring(0, pos);
                contact.setAccount(account);
                Map<String, String> contactElement = new HashMap<String, String>();

                if(item.getString("name") != null){
                    contact.setContactName(item.getString("name"));
                }

                if(item.getString("email") != null){
                    contactElement.put(EYouContactElementKey.EMAIL.getValue(), item.getString("email"));
                    //email 分组
                    Set<Integer> gids = emailGroups.get(item.getString("email"));
                    if(gids != null && !gids.isEmpty()){
                        List<String> contactGroups = new LinkedList<String>();
                        for(Integer id : gids){
                            String gname = groupMapping.get(id);
                            // A group entry with no name was stored under a null name, so it is
                            // dropped here with a warning.
                            if(gname == null){
                                LOG.warn("get contact group name failed, account={}, group_id={}", accountWithDomain, id);
                                continue;
                            }
                            contactGroups.add(gname);
                        }
                        contact.setContactGroups(contactGroups);
                    }
                }
                //移动电话
                if(item.getString("mobile", null) != null){
                    contactElement.put(EYouContactElementKey.TEL_MOBILE.getValue(), item.getString("mobile"));
                }
                //电话
                if(item.getString("phone", null) != null){
                    contactElement.put(EYouContactElementKey.TEL_CAREER.getValue(), item.getString("phone"));
                }
                //传真
                if(item.getString("fax", null) != null){
                    contactElement.put(EYouContactElementKey.TEL_FAX.getValue(), item.getString("fax"));
                }
                //单位地址
                if(item.getString("address", null) != null){
                    contactElement.put(EYouContactElementKey.ADDR_CAREER.getValue(), item.getString("address"));
                }
                //邮政编码
                if(item.getString("zipcode", null) != null){
                    contactElement.put(EYouContactElementKey.ZIP_CODE.getValue(), item.getString("zipcode"));
                }
                //公司
                if(item.getString("company", null) != null){
                    contactElement.put(EYouContactElementKey.COMPANY.getValue(), item.getString("company"));
                }
                //头衔
                StringBuilder sb = new StringBuilder();
                if(item.getString("depart", null) != null){
                    //部门
                    sb.append(item.getString("depart")).append(" ");
                }
                if(item.getString("jobtitle", null) != null){
                    //职位
                    sb.append(item.getString("jobtitle"));
                }
                if(sb.length()>0)
                    contactElement.put(EYouContactElementKey.TITLE.getValue(), sb.toString());
                //家庭电话
                if(item.getString("homephone", null) != null){
                    contactElement.put(EYouContactElementKey.TEL_HOME.getValue(), item.getString("homephone"));
                }
                //家庭地址
                if(item.getString("homeaddress", null) != null){
                    contactElement.put(EYouContactElementKey.ADDR_HOME.getValue(), item.getString("homeaddress"));
                }
                //即时通讯
                if(item.getString("im", null) != null){
                    contactElement.put(EYouContactElementKey.IM_OTHER.getValue(), item.getString("im"));
                }
                //个人主页
                if(item.getString("url", null) != null){
                    contactElement.put(EYouContactElementKey.SITE_HOME.getValue(), item.getString("url"));
                }
                //备用电子邮箱
                if(item.getString("email1", null) != null){
                    contactElement.put(EYouContactElementKey.EMAIL_OTHER.getValue(), item.getString("email1"));
                }
                //生日
                if(item.getString("birthday", null) != null){
                    contactElement.put(EYouContactElementKey.DATA_BIRTH.getValue(), item.getString("birthday"));
                }
                //备注
                if(item.getString("memo", null) != null){
                    contactElement.put(EYouContactElementKey.REMARK_INFO.getValue(), item.getString("memo"));
                }
                // Only fields that are present are put, so an item with just a name gets an empty
                // element map.
                contact.setContactElement(contactElement);
                userContacts.add(contact);
            }
        }
        return userContacts;
    }

    public void start(){
        LOG.debug("start to get winmail contacts.");
        try{
            // The constructor always adds the default domain, so an empty set here means it was
            // replaced through setMigratedDomains.
            if(migratedDomains.isEmpty() || pathToWinmailStore == null){
                LOG.error("migrate uitls arg error!");
                return;
            }
            //初始化
            init(migratedDomains);
            // The mail helper gets this same domain set and adds the default domain to it again,
            // which changes nothing. Only its directory scan is used here; it maps folders without
            // '@' to name@defaultDomain.
            WinmailMailMigrateUtils winmailUtils = new WinmailMailMigrateUtils(defaultDomain, migratedDomains);
            Map<String, String> userInfo = winmailUtils.scanMailStoreFolder(pathToWinmailStore);
            if(userInfo == null){
                return;
            }
            for(String account : userInfo.keySet()){
                // Each account is handled on its own: a failure reading one address book is logged
                // and the loop moves on to the next account.
                try{
                    int pos = account.indexOf("@");
                    if(pos <=0){
                        LOG.error("account is not with domain: {}", account);
                        continue;
                    }
                    // The domain chooses the writer. An account whose domain was not passed in, or
                    // whose file failed to open, finds no writer, and flushIndex skips its
                    // contacts with a warning.
                    String domain = account.substring(pos +1);
                    List<EYouContact> contacts = getUserContacts(account, userInfo.get(account));
                    if(contacts != null){
                        for(EYouContact contact : contacts){
                            flushIndex(contact, bws.get(domain));
                        }
                    }
                }catch(Exception e){
                    LOG.warn(e.getLocalizedMessage(), e);
                }
            }
        }finally{
            close();
        }
    }

    /**
     * Writes the contact as one fastjson line ended by CRLF and flushes after each contact, so
     * lines written before a later failure are on disk. Write errors go up to start's per-account
     * handler.
     */
    private void flushIndex(EYouContact contact, BufferedWriter bw) throws Exception{
        if(bw == null){
            LOG.warn("writer is not init.");
            return;
        }
        try{
            bw.write(JSON.toJSONString(contact));
            bw.write("\r\n");
        }catch(Exception ex){
            throw ex;
        }finally{
            bw.flush();
        }
    }

    public void init(Set<String> domains){
        // Whether to add a suffix is decided once from the set size. For {a.com} the file is
        // contact.migrate.index; for {a.com, b.com} the files are contact.migrate.index.a.com and
        // contact.migrate.index.b.com.
        boolean isMultiDomain = false;
        if(domains ==null || domains.size()<1)
            return;
        if(domains.size()>1)
            isMultiDomain = true;
        for(String domain : domains){
            try{
                String filename = contactIndexFileName;
                if(isMultiDomain)
                    filename += "." + domain;
                File indexFile = new File(filename);
                // FileOutputStream replaces any existing file of that name, so each run rewrites
                // the index. A domain whose file cannot be opened is logged and left out of bws.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFile), "UTF-8"));
                LOG.debug("domain={}, bw added.", domain);
                bws.put(domain, bw);
            }catch(Exception ex){
                LOG.warn(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Each writer is flushed and closed separately and its errors are ignored, so one bad writer
     * does not stop the rest. The map still holds the closed writers afterwards.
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

    public Set<String> getMigratedDomains() {
        return migratedDomains;
    }

    public void setMigratedDomains(Set<String> migratedDomains) {
        this.migratedDomains = migratedDomains;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public String getPathToWinmailStore() {
        return pathToWinmailStore;
    }

    public void setPathToWinmailStore(String pathToWinmailStore) {
        this.pathToWinmailStore = pathToWinmailStore;
    }

    public WinmailContactsMigrateUtils(Set<String> migratedDomains, String defaultDomain) {
        super();
        this.migratedDomains = migratedDomains;
        // The default domain is added to the caller's own set. So with at least one other domain
        // the set has more than one entry, and init adds domain suffixes to the file names.
        this.migratedDomains.add(defaultDomain);
        this.defaultDomain = defaultDomain;
    }

    public static void main(String[] args) {
        // Runs only when the first argument equals the literal checked here, or when there are no
        // arguments, in which case the length check prints usage. The store path is args[1], the
        // default domain is args[2], and any further arguments are extra domains.
        if(args.length == 0 || args[0].equals("zhongxi")){
            if(args.length < 3){
                LOG.warn("WinmailContactsMigrateUtils path_to_store default_domain [domain1 domain2 ...]");
                return;
            }
            String path = args[1];
            String defaultDomain = args[2];
            Set<String> migratedDomains = new HashSet<String>();
            if(args.length > 2){
                for(int i=3; i< args.length; i++){
                    migratedDomains.add(args[i]);
                }
            }
            WinmailContactsMigrateUtils utils = new WinmailContactsMigrateUtils(migratedDomains, defaultDomain);
            utils.setPathToWinmailStore(path);
            utils.start();
        }

    }

}
