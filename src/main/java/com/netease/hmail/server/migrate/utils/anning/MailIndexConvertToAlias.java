/*
 * Rewrites a mail index file so that its first column holds an alias instead of the account name.
 * main reads a comma-separated account-to-alias file named by args[0], then converts the index
 * file named by args[1] into a file with the same name plus ".alias". Lines whose account has no
 * alias are logged and left out of the output.
 */
package com.netease.hmail.server.migrate.utils.anning;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailIndexConvertToAlias {
    private final static Logger LOG = LoggerFactory.getLogger(MailIndexConvertToAlias.class);
    /**
     * Each line must be "account,alias"; a line without a comma throws
     * ArrayIndexOutOfBoundsException, and a repeated account keeps the last alias.
     */
    private static Map<String, String> initUserMap(String aliasAccountFile) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File( aliasAccountFile ) ) ) );
        String line = null;
        while ((line = br.readLine()) != null) {
            String[] arr = line.split(",");
            map.put(arr[0].trim(), arr[1].trim());
        }
        br.close();
        LOG.info("initUserMap account size: {}", map.keySet().size());
        return map;
    }
    
    private static void convert( String mailIndexFile, Map<String, String> users ) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream( new File( mailIndexFile ) ), "UTF-8"));
        try {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mailIndexFile + ".alias"), "UTF-8"));
        try {
        String line = null;
        while ((line = br.readLine()) != null) {
            // Splitting on whitespace and rejoining with single tabs collapses runs of whitespace.
            // The rewritten lines end in "\n" rather than CRLF. URL-encoded folder names contain
            // no spaces, so they stay one field.
            String[] arr = line.split("\\s+");
            if ( users.get(arr[0]) != null ) { 
                bw.write( users.get(arr[0] ) );
                for(int i=1; i<arr.length; i++) {
                        bw.write("\t" + arr[i]);
                }
                bw.write("\n");
            } else {
                LOG.warn("line account not find:{}", line);
            }
        } 
        } finally {
            bw.close();
        }
        } finally {
            br.close();
        }
    }
    
    public static void main( String[] args ) throws Exception{
        Map<String, String> users = initUserMap(args[0]);
        convert(args[1], users);
    }

}
