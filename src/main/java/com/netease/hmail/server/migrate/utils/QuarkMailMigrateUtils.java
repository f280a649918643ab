/*
 * Builds a tab-separated mail import index from a list of file paths produced by find over an
 * rsync copy of mail folders. generateQuarkMailMigrateIndex first fills the system-folder id map
 * and reads the path list, prefix, start and end times from its arguments. It then derives the
 * account list, cached in user.name.list, and finally writes mail.migrate.index. That file gets
 * one row per mail file whose account is in the list and whose modification time lies in the
 * window. System folders get their mapped id, while other folders have their URL-encoded names
 * decoded and all get id 120.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功 能 类 名: QuarkMailMigrateUtils
 */
public class QuarkMailMigrateUtils {

    private static final Logger LOG                       = LoggerFactory
                                                                  .getLogger(QuarkMailMigrateUtils.class);

    private boolean             inited                    = false;

    private static final String INDEX_FILE_NAME           = "mail.migrate.index";
    protected static final String USER_NAME_LIST          = "user.name.list";                         // 用于保存账号列表的文件名

    /**
     * Set from the arguments. Every indexed path must start with it, and it is cut off before the
     * relative path is split.
     */
    private String              prefix                    = null;

    private static final String folders[]                 = new String[] { "inbox", "sent", "draft",
            "trash", "antispam", "bookmark", "DaTa" };

    /**
     * A half-open window on file modification time in milliseconds, with start included and end
     * excluded; the defaults admit any time from 0 up.
     */
    private long                start                     = 0;
    private long                end                       = Long.MAX_VALUE;

    /**
     * Filled by init. Paths in a known system folder whose name is missing here are skipped.
     */
    private Map<String, Integer> sysMap                   = new HashMap<String, Integer>();

    /**
     * 根据归档列表, 判断可以获得邮件地址的文件和账号列表.
     * 
     * @param findpath
     * @param usernames
     */
    private void createMigrageIndexFile(String findpath, List<String> usernames) {
        BufferedReader br = null;
        BufferedWriter bw = null;

        Set<String> foldernames = new HashSet<String>();
        for (String folder : folders) {
            foldernames.add(folder);
        }

        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(findpath)), "UTF-8"));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(
                    INDEX_FILE_NAME)), "UTF-8"));

            String line = null;
            while ((line = br.readLine()) != null) {
                try {
                    // 过滤不满足前缀的途径
                    // 排除data, 排除antispam, 排除bookmark
                    if ((!line.startsWith(prefix)) || line.contains("DaTa")
                            || line.contains("antispam")
                            || line.contains("bookmark")) {
                        // These exclusions are substring tests over the whole path, so a path with
                        // any of those words anywhere, even in an account or file name, is
                        // skipped.
                        LOG.debug("[skip-line] {}", line);
                        continue;
                    }

                    // Example: with prefix "/mnt/fs/1/school.example/" and a line of that prefix
                    // followed by "a/b/alice/inbox/1.eml", the relative path splits into five
                    // parts. The account is alice (index 2) and the folder is inbox (index 3).
                    String emlPath = line.substring(prefix.length(), line.length());

                    String[] args = emlPath.split("/");
                    if (args.length < 5) { // 不包含邮箱账号, 直接丢弃
                        LOG.info("[no-account-line] {}", line);
                        continue;
                    }

                    String user = args[2];
                    if (!usernames.contains(user)) { // 账号不在列表中，丢弃
                        LOG.info("[skip-no-eml-line] {}", line);
                        continue;
                    }

                    String folder_name = args[3];
                    LOG.info("folder name:" + folder_name);
                    Integer folder_id = -1;
                    
                    // A custom folder name is URL-decoded through ISO-8859-1 to recover its raw
                    // bytes. Those bytes are read as UTF-8 only when the guess says UTF-8, and as
                    // GBK otherwise.
                    if(!foldernames.contains(folder_name)){ /*自定义文件夹, 解码文件夹名*/
                        byte[] ba1 = URLDecoder.decode(folder_name,
                                StringUtils.CHARSET_ISO_8859_1.name()).getBytes(
                                StringUtils.CHARSET_ISO_8859_1);
                        Charset cs1 = StringUtils.guessCharset(ba1, 0, ba1.length,
                                StringUtils.CHARSET_GBK.name());
                        if (!cs1.equals(StringUtils.CHARSET_UTF8))
                            cs1 = StringUtils.CHARSET_GBK;
                        folder_name = new String(ba1, cs1);
                        folder_id = 120;
                    } else { /*记录系统文件夹映射关系*/
                        folder_id = sysMap.get(folder_name);
                        if(folder_id == null){
                            LOG.info("[Not-SysFolder] {}", line);
                            continue;
                        }
                        // System folder rows carry the literal name NULL; the id alone identifies
                        // the folder.
                        folder_name = "NULL";
                    }
                    
                    // File.lastModified gives 0 for a path it cannot read, so such a file is
                    // indexed only when start is 0 or less.
                    long t = new File(line).lastModified();
                    if (t >= start && t < end) {
                        // Each row has twelve tab-separated fields ending in CRLF. Only the
                        // account, folder id, encoded folder name, relative path and the draft
                        // flag vary; the rest are fixed values.
                        StringBuilder sb = new StringBuilder();
                        sb.append(user).append("\t"); // 邮箱账号
                        sb.append(0).append("\t"); // 心跳信号
                        sb.append(folder_id).append("\t"); // 原始文件夹Fid
                        sb.append(URLEncoder.encode(folder_name, "UTF-8")).append("\t"); // 原始文件夹名
                        sb.append(emlPath).append("\t"); // 要导入的eml邮件地址
                        sb.append(-1).append("\t"); // 原始邮件UID, 暂时考虑前缀.
                        sb.append(3).append("\t"); // 邮件重要性

                        sb.append(1).append("\t"); // 是否已读(默认全部设置为已读)
                        sb.append("0\t").append("0\t"); // 邮件是否有标记, 邮件是否有附件
                        if (folder_id == 2) {
                            sb.append("1\t"); // 草稿标记为未发送
                        } else {
                            sb.append("0\t"); // 非草稿标记为已发送
                        }
                        sb.append("0").append("\r\n"); // 邮件标记

                        bw.write(sb.toString());
                        // Flushing after every row keeps the rows written so far in the file even
                        // if the run stops later.
                        bw.flush();
                    }

                } catch (Exception e) {
                    // A failure on one path is logged, and the scan goes on with the next line.
                    e.printStackTrace();
                    LOG.warn("[LINE] {}, cause={}", line, e);
                }
            }
        } catch (Exception ex) {
            LOG.error("{}", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException ex) {
                }
            }

        }
    }

    /**
     * 根据用户要导入的文件列表, 抽取所有账号以便后续增量导入.
     * 
     * @param findpath
     * @return
     */
    public static List<String> createUserNameList(String findpath) {
        // The first four names match in any case, and DaTa matches only exactly.
        String inbox = "inbox", draft = "draft", send = "sent", trash = "trash",  data = "DaTa";
        BufferedReader br = null;
        BufferedWriter bw = null;
        List<String> names = new LinkedList<String>();
        String line = null;

        // 之前曾经创建过用户账号列表文件, 此时直接读取返回
        if (new File(USER_NAME_LIST).exists()) {
            // An existing list is reused as is, without reading findpath, so the file must be
            // deleted to rebuild the list. If reading it fails, the list is rebuilt from findpath,
            // keeping any names already read.
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                        USER_NAME_LIST)), "UTF-8"));

                while ((line = br.readLine()) != null) {
                    names.add(line);
                }
                br.close();
                return names;
            } catch (Exception e) {
            }
        }

        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(findpath)), "UTF-8"));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(USER_NAME_LIST),
                    "UTF-8"));
            String username = null;
            while ((line = br.readLine()) != null) {
                String[] args = line.split("/");
                int i;
                // 账号为系统文件夹的上一级目录
                for (i = 0; i < args.length && !args[i].equalsIgnoreCase(inbox)
                        && !args[i].equalsIgnoreCase(send) && !args[i].equalsIgnoreCase(draft)
                        && !args[i].equalsIgnoreCase(trash) && !args[i].equals(data); i++) {
                }

                // The account is the segment just before the first system-folder segment; for
                // example, "x/alice/inbox/1.eml" gives alice. Paths with no such segment are
                // skipped here.
                if (i == args.length) {
                    continue;
                }

                username = args[i - 1];
                // Each account is written once, in the order it is first seen.
                if (names.contains(username)) {
                    continue;
                }
                bw.write(username + "\r\n");
                bw.flush();
                names.add(username);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException ex) {
                }
            }
        }

        return names;
    }

    /**
     * 快马邮件导入索引生成
     * 
     * @param args
     *            find命令生成的文件列表, rsync目录, 起始时间, 结束时间
     */
    public void generateQuarkMailMigrateIndex(String []args) throws Exception {
        // Arguments are the find list path, the rsync prefix, and the start and end times as
        // longs. A missing or non-numeric argument throws out of this method.
        this.init();
        String findpath = args[0];
        prefix = args[1];                             // rsync得到的文件的目录的最后一级目录
        start = Long.parseLong(args[2]);
        end = Long.parseLong(args[3]);


        // A missing rsync directory stops the run before either output file is touched.
        if (!new File(prefix).exists()) {
            LOG.error("rsync directory is not exists! path={}", prefix);
            return;
        }

        try {
            List<String> accounts = createUserNameList(findpath);
            LOG.info("detect user account success,  file={}, account_size={}", USER_NAME_LIST,
                    accounts.size());

            // The account list has to come first, because it decides which paths get index rows.
            createMigrageIndexFile(findpath, accounts);
            LOG.info("create mail migrate index success, file={}", INDEX_FILE_NAME);

        } catch (Exception e) {
            LOG.error("{}", e);
        }
    }
    
    public void useage(){
        System.out.println("generateQuarkMailMigrateIndex path_to_findlist  rsync_prefix");
        System.out.println("path_to_findlist: find命令获取的文件路径");
        System.out.println("rsync_prefix: 数据rsync目录(到学校域名一级, 如/mnt/fs/1/school.example/)");
    }
    
    /**
     * Only these four names get index rows as system folders, and draft's id 2 also marks its rows
     * as unsent. Calling this again only rewrites the same entries.
     */
    public void init() throws Exception{
        /*以下要与原始目录文件夹的名字一致*/
        sysMap.put("inbox", 1);
        sysMap.put("draft", 2);
        sysMap.put("sent", 3);
        sysMap.put("trash", 4);
    }

    public static void main(String[] args) throws Exception {
        /**
         * 用来迁移增量数据, 此处仅是生成增量索引.
         */
        new QuarkMailMigrateUtils().generateQuarkMailMigrateIndex(args);
        // Exit runs only when index generation returns normally.
        System.exit(0);
    }
}
