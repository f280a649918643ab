package com.netease.hmail.server.migrate.utils.tool;

public class MailIndexRecord {    
    private String accountName;
    private int folderID;
    private String folderName;    
    private String filePath;
    private long indexTime;
    
    public static MailIndexRecord createSystemRecord(String accountName, int folderID, String filePath, long indexTime) {
       // System folders carry the literal string "NULL" as their name, matching the generators.
       return new MailIndexRecord(accountName, folderID, "NULL", filePath, indexTime);
    }
    
    /**
     * Custom folders always get ID 101. The name is passed through Tool.processFolderName first.
     */
    public static MailIndexRecord createCustomRecord(String accountName, String folderName, String filePath, long indexTime) {
        folderName = Tool.processFolderName(folderName);
        return new MailIndexRecord(accountName, 101, folderName, filePath, indexTime);
    }
    
    /**
     * Stores the values exactly as given. Neither ID nor name is checked.
     */
    public MailIndexRecord(String accountName, int folderID, String folderName, String filePath, long indexTime) {
        this.accountName = accountName;
        this.folderID = folderID;
        this.folderName = folderName;
        this.filePath = filePath;
        this.indexTime = indexTime;     
    }    

    /**
     * @return the accountName
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * @param accountName the accountName to set
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * @return the folderID
     */
    public int getFolderID() {
        return folderID;
    }

    /**
     * @param folderID the folderID to set
     */
    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    /**
     * @return the folderName
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * @param folderName the folderName to set
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the indexTime
     */
    public long getIndexTime() {
        return indexTime;
    }

    /**
     * @param indexTime the indexTime to set
     */
    public void setIndexTime(long indexTime) {
        this.indexTime = indexTime;
    }
    
    
      
    
}
