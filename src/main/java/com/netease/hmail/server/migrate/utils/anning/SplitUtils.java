/*
 * Copies one message's byte range out of a box file into its own file. With arguments, main parses
 * a "boxFile:offset:length" spec from args[0] and writes the bytes into the directory args[1].
 * Without arguments it only logs fields from mails.txt in the working directory.
 */
package com.netease.hmail.server.migrate.utils.anning;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitUtils {
    
    private static final Logger LOG = LoggerFactory.getLogger(SplitUtils.class);

    private static String currentPath = null;
    
    static {
        currentPath = System.getProperty("user.dir");
    }
    
    public static void main(String[] args) throws Exception {
        // without arguments only the entries of mails.txt are logged
        if(args.length <= 0) {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath, "mails.txt")), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] arr = line.split("\t");
                if(arr.length >= 6) {
                    LOG.debug("{},{},{},{}", arr[3], Long.parseLong(arr[4]), Long.parseLong(arr[5]), arr[0] + "_" + arr[1] + ".eml");
                }
            }
            br.close();
        } else {
            // Prints the working directory before currentPath is replaced by the output directory.
            System.out.println(currentPath);
            currentPath = args[1] + "/";
            // boxFile:offset:length
            String filePath=args[0];
            String[] arr = filePath.split(":");
            // Example: "/x/b7:100:50" gives box name "b7" and output file "b7_100_50" in the
            // args[1] directory.
            String[] pathArr = arr[0].split("/");
            String boxName = pathArr[pathArr.length-1];
            String tempFileName = boxName +"_" + arr[1] + "_" + arr[2];
            split(arr[0], Long.parseLong(arr[1]), Long.parseLong(arr[2]), currentPath + tempFileName);
        }
    }
    
    /**
     * Seeks to spos and copies 1024-byte chunks until slen bytes are written or the file ends.
     * Example with slen 1500: the first chunk is written whole, then only 476 bytes of the second.
     * The loop reads once more before its totalRead check fails, and that last chunk is discarded.
     * A box shorter than the range yields a shorter file with no error.
     */
    public static void split(String boxFile, long spos, long slen, String exportedEmlPath) throws Exception {
        RandomAccessFile randomAccessFile = new RandomAccessFile(boxFile, "r");
        try {
            randomAccessFile.seek(spos);
            byte[] bytes = new byte[1024];
            int byteread = 0;
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(exportedEmlPath));
            try {
                for(long totalRead=0; (byteread = randomAccessFile.read(bytes)) != -1 && totalRead < slen; totalRead += byteread) {
                    if( totalRead + byteread <= slen) {
                        bos.write(bytes, 0, byteread);
                    } else {
                        bos.write(bytes, 0, (int)(slen-totalRead));
                    }
                }
            } finally {
                bos.close();
            }
        } finally {
            randomAccessFile.close();
        }
    }
}
