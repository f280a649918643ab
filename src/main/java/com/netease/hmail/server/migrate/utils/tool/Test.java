/*
 * Reads t.log.1 line by line and parses each line into a type and key=value fields. It prints the
 * domain of every line whose free allowance plus SMS count is positive.
 */
package com.netease.hmail.server.migrate.utils.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Test {
    public static void main(String[] args) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("t.log.1")), "utf8"));
        
        String line = null;
        
        while ((line = br.readLine()) != null) {
            String[] arr = line.split(",");
            
            String ent_type = arr[0];
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 1; i < arr.length; i++) {
                String[] t = arr[i].split("=");
                // A field without = is printed and ignored; for a=b=c only b is kept.
                if (t.length >= 2)
                    map.put(t[0], t[1]);
                else 
                    System.out.println("xxxxxxxxxxxxx" + arr[i]);
            }
            
            int free = 0;
            if ("101".equals(ent_type) || ent_type.startsWith("3")) { //免费企业
                // One free unit per started 50 accounts: 120 accounts give 119 / 50 + 1 = 3, 50
                // give 1, and 0 gives -1 / 50 + 1 = 1 because integer division truncates toward
                // zero.
                free = (getCosAccountCount(map) -1) / 50 + 1; 
            }
            int purchase  = getCosSmsCount(map);

            if(free  + purchase > 0)
                System.out.println(map.get("domain"));
        }
        
        br.close();
    } 
    
    /**
     * Returns 0 when the field is absent or the text null; other non-numeric text makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static int  getCosAccountCount(Map<String, String> map) {
        String value = map.get("ORG_COS_ID_COUNT" );
        if (value != null && !"null".equals(value)) {
            return Integer.valueOf(value);
        }
        
        return 0;
    }
    
    public static int getCosSmsCount(Map<String, String> map) {
        String value = map.get("ORG_SMS_COUNT" );
        if (value != null && !"null".equals(value)) {
            return Integer.valueOf(value);
        }
        
        return 0;
    }
}
