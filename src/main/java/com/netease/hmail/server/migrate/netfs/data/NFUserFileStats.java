/*
 * Holds a user's file usage figures: space used and file counts for the live area and the recycle
 * bin, plus directory and incomplete-file counts. It has only getters and setters with no checks,
 * and every field starts at 0.
 */
package com.netease.hmail.server.migrate.netfs.data;

public class NFUserFileStats {

	/**
	 * Space figures are long while all counts are int, so a count cannot exceed Integer.MAX_VALUE.
	 */
	private long spaceUsed;
	
    private int filesCount;
    
    private int dirsCount;
    
    private int incompleteFilesCount;

	private long recycleSpaceUsed;
	
    private int recycleFilesCount;
    
    public long getSpaceUsed() {
		return spaceUsed;
	}

	public void setSpaceUsed(long spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

	public int getFilesCount() {
		return filesCount;
	}

	public void setFilesCount(int filesCount) {
		this.filesCount = filesCount;
	}

	public int getDirsCount() {
		return dirsCount;
	}

	public void setDirsCount(int dirsCount) {
		this.dirsCount = dirsCount;
	}

	public int getIncompleteFilesCount() {
		return incompleteFilesCount;
	}

	public void setIncompleteFilesCount(int incompleteFilesCount) {
		this.incompleteFilesCount = incompleteFilesCount;
	}

	public long getRecycleSpaceUsed() {
		return recycleSpaceUsed;
	}

	public void setRecycleSpaceUsed(long recycleSpaceUsed) {
		this.recycleSpaceUsed = recycleSpaceUsed;
	}

	public int getRecycleFilesCount() {
		return recycleFilesCount;
	}

	public void setRecycleFilesCount(int recycleFilesCount) {
		this.recycleFilesCount = recycleFilesCount;
	}
}
