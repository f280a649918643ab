/*
 * Holds a directory node that extends NFDirectoryInfo with a list of child nodes, so a whole
 * directory tree can be built in memory or read from JSON through fastjson. main builds a small
 * root → a → c tree by hand and prints it two ways. It then parses the "dir" field of a response
 * file into a tree and prints that too. printfDirStruct walks any such tree depth first.
 */
package com.netease.hmail.server.migrate.netfs.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class DirectoryStructure extends NFDirectoryInfo {

	/**
	 * Null means no children, and printfDirStruct treats a null list as a leaf; fastjson fills it
	 * through setSubdirs when parsing.
	 */
	List<DirectoryStructure> subdirs = null;

	public List<DirectoryStructure> getSubdirs() {
		return subdirs;
	}

	public void setSubdirs(List<DirectoryStructure> subdirs) {
		this.subdirs = subdirs;
	}
	
	public static void main(String args[]) {
		
		DirectoryStructure root = new DirectoryStructure();
		root.setId(1195964L);
		root.setOwnerId(176562L);
		root.setOwner("testuser@mail.example");
		root.setParentId(-1L);
		root.setDirName("root");
		
		DirectoryStructure a = new DirectoryStructure();
		a.setId(11951234L);
		a.setOwnerId(176562L);
		a.setOwner("testuser@mail.example");
		a.setParentId(1195964L);
		a.setDirName("a");
		
		DirectoryStructure b = new DirectoryStructure();
		b.setId(1112341234L);
		b.setOwnerId(176562L);
		b.setOwner("testuser@mail.example");
		b.setParentId(1195964L);
		b.setDirName("b");
		
		DirectoryStructure c = new DirectoryStructure();
		c.setId(119175234L);
		c.setOwnerId(176562L);
		c.setOwner("testuser@mail.example");
		c.setParentId(11951234L);
		c.setDirName("c");
		
		List<DirectoryStructure> asub = new LinkedList<DirectoryStructure>();
		asub.add(c);
		a.setSubdirs(asub);
		
		List<DirectoryStructure> rootsub = new LinkedList<DirectoryStructure>();
		rootsub.add(a);
		root.setSubdirs(rootsub);
		
		// Serializes rootsub rather than root, so the JSON is the list of root's children (a, with
		// c nested) and not the root node itself.
		System.out.println(JSON.toJSONString(rootsub));
		printfDirStruct(root, "");
		BufferedReader rd = null;
		try {
			// The relative path is resolved against the working directory; a missing file ends in
			// the printed stack trace from the catch, and nothing is thrown.
			rd = new BufferedReader(new InputStreamReader(new FileInputStream(new File("getDirStruct.response"))));
			// Only the first line is read, so the response must be a single JSON object on one
			// line.
			String line = rd.readLine();
			JSONObject response = JSON.parseObject(line);
			
			// The "dir" value is parsed a second time as a DirectoryStructure, so nested subdirs
			// arrays become child nodes.
			DirectoryStructure ds = JSON.parseObject(response.getString("dir"), DirectoryStructure.class);
			printfDirStruct(ds, "");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Prints in preorder and adds one tab to deli per level, so for the demo tree root prints
	 * unindented, a with one tab and c with two.
	 */
	private static void printfDirStruct(DirectoryStructure ds, String deli) {
		System.out.println(deli + "dir: name=" + ds.getDirName() + ", id=" + ds.getId() + ", parent=" + ds.getParentId());
		if(ds.getSubdirs() != null) {
			for(DirectoryStructure subds : ds.getSubdirs()) {
				printfDirStruct(subds, deli + "\t");
			}
		}
	}
	
}
