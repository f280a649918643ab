package com.netease.hmail.server.migrate.utils.tool;

public abstract class AbstractSqlGenerator {
    public String user;
    public String password;
    public String ip;
    public String port;
    public String db;    
    
    
    public void setDBConfig(String user, String password, String ip,
            String port, String db) {
        this.user = user;
        this.password = password;
        this.ip = ip;
        this.port = port;
        this.db = db;
    }

    public String getUrl() {
        // characterEncoding=utf8 makes the driver exchange text as UTF-8. Nothing in the URL is
        // escaped.
        return "jdbc:mysql://" + ip + ":" + port + "/" + db + "?characterEncoding=utf8" ;
    }
    
        
}
