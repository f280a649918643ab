/*
 * Builds a mail index file by joining several text dumps read relative to currentPath. User,
 * folder, box and mail-info files are loaded into maps first; then a_all_mailidlist is streamed
 * and each row is resolved through the maps. Each resolved row becomes one line of mail.index. A
 * row is skipped with a log entry when its user, folder, mail info or box path cannot be resolved.
 * main must set domainName before executeExport runs, because initUserMap keeps only addresses in
 * that domain.
 */
package com.netease.hmail.server.migrate.utils.anning;

import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.IMigrateTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateIndex implements IMigrateTask {
    
    private final static Logger LOG = LoggerFactory.getLogger(GenerateIndex.class);

    /**
     * Maps the system folder names to fixed ids 1 to 5; executeExport gives any other folder name
     * the id 101.
     */
    private static final Map<String,Integer> folderId = new HashMap<String, Integer>();

    private static String currentPath = "";
    /**
     * Like the other dump names, these paths are resolved relative to currentPath by plain string
     * concatenation.
     */
    private static String pathOfMailInfo = "a_all_mailinfo";
    private static String boxFilePrefix = "";
    // mail domain
    private static String domainName = "mail.example";
    /**
     * Output index file name, also relative to currentPath.
     */
    private static String pathOfExport = "mail.index";
    
    private static Map<String, String> pathMap = new HashMap<String, String>();
    
    static {
        folderId.put("Inbox", 1);
        folderId.put("Drafts", 2);
        folderId.put("Sent", 3);
        folderId.put("Delbox", 4);
        folderId.put("Trash",5);
        
        pathMap.put("box", "/data/2/203.0.113.15/box/");
        pathMap.put("att", "/data/3/203.0.113.15/att/");
        pathMap.put("body", "/data/3/203.0.113.15/body/");
    }
    
    /**
     * args[0] is required and becomes the mail domain; with no arguments this throws before any
     * file is read.
     */
    public static void main(String[] args)throws Exception {
        domainName = args[0];
           executeExport();

    }
    
    /**
     * Columns of a_all_mailidlist used here are: 1 user id, 2 mail id, 3 folder id, 4 time in
     * seconds. All four lookup maps are held in memory for the whole run, so their size limits how
     * large the dumps can be.
     */
    public static void executeExport() throws Exception {
        Map<String, Item> userMap = initUserMap();
        Map<String, String> dirMap = initMailDirMap();
        Map<String, String> boxsMap = initBoxsMap();

        LOG.debug("begin init mail info map..");
        Map<String, String> mailInfoMap = initMailInfoMap();
        LOG.debug("init successfully..");
        // The reader is opened before the try, so if creating the writer fails, the finally block
        // still closes it because bw stays null.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "a_all_mailidlist")), "UTF-8")); 
        BufferedWriter bw = null;
        try {
        bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + pathOfExport), "UTF-8"));
        String line = null;
        // just for debug
        int subCount = 0;
        while((line = br.readLine()) != null) {
            String[] arr = line.split("\t");
            if (arr.length >= 5) {
                Item item = userMap.get(arr[1].trim());
                if(item == null) {
                    LOG.warn("no found user, userid={}", arr[1]);
                    continue;
                }
                
                String fname = dirMap.get(arr[3].trim());
                if(fname == null) {
                    LOG.warn("cannot find register folder , maildirid={}", arr[3]);
                    continue;
                }
                // system folders are written by id only, custom folders by name
                Integer fid = folderId.get(fname);
                // Example: a folder named "Work" gets fid 101 and its name is written; "Sent" gets
                // fid 3 and its name becomes "NULL", which flushMailIndex URL-encodes unchanged.
                if(fid == null) {
                    fid = 101;
                } else {
                    fname = "NULL";
                }
                // mailinfo
                String mailinfo = mailInfoMap.get(arr[2].trim());
                // A mail id with no entry, or an empty one, in the mail-info map is dropped
                // without a log line, unlike the other skips.
                if(StringUtils.isEmpty(mailinfo))
                    continue;
                // infos holds the three fields rejoined by initMailInfoMap: two location values,
                // then the box id used to look up the box path.
                String[] infos = mailinfo.split("\t");
                LOG.info("mailinfo:{},length={}", mailinfo, infos.length);
                
                String path = boxsMap.get(infos[2].trim());
                if(path == null || "".equals(path)) {
                    LOG.warn("can not find box path, boxId={}", infos[2]);
                    continue;
                }
                
                LOG.info("item: {} {} {} {} {} {} {} ", item.mailprefix, fid, fname, path, infos[0], infos[1], arr[4]);
                
                // Example: box path "/b/7" with infos "100" and "2048" gives "/b/7:100:2048" after
                // boxFilePrefix, the box:offset:length form that SplitUtils.main parses.
                flushMailIndex(item.mailprefix, fid, fname, boxFilePrefix + path + ":" + infos[0] + ":" + infos[1], arr[4], bw);
            } else {
                LOG.warn("db record format not correct:{}", line);
            }
            // just for debug
            subCount ++;
            // Debug counter that logs and resets every 20001 rows; it does not affect output.
            if(subCount > 20000) {
                LOG.debug("initMailids, count={}", subCount);
                subCount = 0;
            }
        }
        } finally {
            // The nested finally closes the reader even when closing the writer throws.
            try {
                if (bw != null) {
                    bw.close();
                }
            } finally {
                br.close();
            }
        }
    }
    
    /**
     * Reads whitespace-separated lines of user id and address. Only addresses ending in "@" plus
     * domainName are kept, and only their local part is stored. Example: "42 alice@d" with domain
     * "d" maps "42" to mailprefix "alice". A repeated id overwrites the earlier one.
     */
    private static Map<String, Item> initUserMap() throws Exception {
        String mailsPath = currentPath + "all_user.csv";
        Map<String, Item> map = new HashMap<String, Item>();
        BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( new File( mailsPath ) ) ) );
        String line = null;
        while ( ( line = br.readLine() ) != null ) {
            String[] arr = line.split("\\s+");
            if ( arr.length >= 2 ) {
                Item item = new Item();
                String mail = arr[1].trim();
                if ( mail.endsWith( "@" + domainName ) ) {
                    int index = mail.indexOf( "@" + domainName );
                    item.mailprefix = mail.substring( 0, index );
                    map.put( arr[0].trim(), item );
                }
            } else {
                LOG.warn( "initUserMap: line format not correct:{}", line );
            }
        }
        br.close();
        LOG.info( "initUserMap account size: {}", map.keySet().size() );
        return map;
    }

    /**
     * Maps a folder id to its folder name from tab-separated lines; a later duplicate id replaces
     * the earlier name.
     */
    private static Map<String, String> initMailDirMap() throws Exception {
        String mailsPath = currentPath + "a_all_maildir";
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
        String line = null;
        while ((line = br.readLine()) != null) {
            String[] arr = line.split("\t");
            if (arr.length >= 2) {
                map.put(arr[0].trim(), arr[1].trim());
            } else {
                LOG.warn("initMailDirMap: line format not correct:{}", line);
            }
        }
        br.close();
        return map;
    }
    
    /**
     * Maps a box id to its storage path; lines with fewer than two tab fields are logged and
     * ignored.
     */
    private static Map<String, String> initBoxsMap() throws Exception {
        String mailsPath = currentPath + "a_all_boxs";
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
        String line = null;
        String path = null;
        while ((line = br.readLine()) != null) {
            String[] arr = line.split("\t");
            if (arr.length >= 2) {
                path = arr[1].trim();
                map.put(arr[0].trim(), path);
            } else {
                LOG.warn("initBoxsMap: line format not correct:{}", line);
            }
        }
        br.close();
        return map;
    }

    /**
     * Maps a mail id to its next three fields rejoined with tabs, so executeExport can split them
     * again. Lines with fewer than four fields are skipped but still counted.
     */
    private static Map<String, String> initMailInfoMap() throws Exception {
        String mailsPath = currentPath + pathOfMailInfo;
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
        String line = null;
        long count = 0;
        // only debug
        long subCount = 0;
        while((line = br.readLine()) != null) {
            String[] arr = line.split("\t");
            if (arr.length >= 4) {
                map.put(arr[0].trim(), arr[1].trim() + "\t" + arr[2].trim() + "\t" + arr[3].trim());
            } else {
                LOG.warn("initMailInfoMap format not correct:{}", line);
            }
            count++;
            // only debug
            subCount ++;
            if(subCount > 20000) {
                subCount = 0;
                LOG.debug("initMailInfoMap, count={}", count);
            }
        }
        br.close();
        return map;
    }
    
    /**
     * Writes one tab-separated index line ending in CRLF: account, 0, folder id, URL-encoded
     * folder name, box path:offset:length, time in ms, 3, 1, 0, 0, draft flag, 0. The writer is
     * flushed after every line.
     */
    private static void flushMailIndex(String accountName, int folderID, String folderName
            , String filePath, String indexTime
            , BufferedWriter bw) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(accountName).append("\t").append(0).append("\t");
        sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
        sb.append(filePath).append("\t");
        // A present time is seconds multiplied by 1000, e.g. "12" becomes 12000. A non-numeric
        // value throws NumberFormatException, which aborts the whole export.
        if(indexTime == null) {
            sb.append(-1).append("\t");
            LOG.debug("indexTime is null,userName={}", accountName);
        } else {
            sb.append( Long.parseLong(indexTime)*1000).append("\t");
        }
        sb.append(3).append("\t");//Status.SENT.value()
        sb.append(1).append("\t");//state
        sb.append("0\t0\t");
        // Only folder id 2 (Drafts) sets the draft column to 1.
        if(folderID == 2) {
            sb.append("1\t");
        } else {
            sb.append("0\t");
        }
        sb.append("0").append("\r\n");//version
        bw.write(sb.toString());
        // Flushing after each line means rows already written stay in the file if a later row
        // fails.
        bw.flush();
    }
    
	@Override
	public String call() throws Exception {
		return null;
	}

}
