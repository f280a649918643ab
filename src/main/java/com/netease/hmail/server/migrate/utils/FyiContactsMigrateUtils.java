/*
 * Turns per-account contact files into JSON lines, one contact per line. generateContactIndex
 * reads a list of file paths. It keeps candidate contact files in allFiles and collects this
 * domain's addr_groups indexes. Each group index yields group names mapped to nine-digit contact
 * file names, and parseContactIndexFile reads those fixed-size GBK records, merges contacts by
 * name and email and writes them to contact.index.<domain>. Every file it opens is removed from
 * allFiles, so parseRemainingFiles, called last, parses only files no group index reached and
 * writes their contacts without groups to contact.remaining.index.
 */
package com.netease.hmail.server.migrate.utils;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.contacts.EYouContact;
import com.netease.hmail.server.migrate.contacts.EYouContactElementKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FyiContactsMigrateUtils {

	private static final Logger LOG = LoggerFactory.getLogger(FyiContactsMigrateUtils.class);
	
	/**
	 * Name of the file holding contacts in no group. It is left out of the leftover set and is
	 * read under the pseudo-group "null" for each group index.
	 */
	private static final String NO_GROUP_CONTACT_INDEX = "000000001";
	private static final String GROUP_INDEX = "addr_groups";
	/**
	 * Group index records are 176 bytes. The first record is skipped, and a group name starts at
	 * byte 4 and runs to the first zero byte.
	 */
	private static final int GROUP_SEG_LEN = 176;
	private static final int CONTACT_GROUP_NAME_START = 4;
	/**
	 * Contact records are 2792 bytes. Each START below is the offset of a zero-terminated GBK
	 * field inside one record, in ascending order.
	 */
	private static final int CONTACT_SEG_LEN = 2792;
	private static final int CONTACT_NAME_START = 1604;
	private static final int CONTACT_EMAIL_START = 2117;
	private static final int CONTACT_TEL_START = 2246;
	private static final int CONTACT_MOBILE_START = 2263;
	private static final int CONTACT_ADDR_START = 2280;
	private static final int CONTACT_CODE_START = 2781;
	
	/**
	 * Index into a path split on "/" that holds the account. With a leading slash element 0 is
	 * empty, so this is the ninth directory name.
	 */
	private static final int ACCOUNT_POS_IN_PATH = 9;
	
	/**
	 * Filled by generateContactIndex and drained by parseContactIndexFile as it opens each file.
	 * What is left goes to parseRemainingFiles, so these calls must run in that order.
	 */
	private Set<String> allFiles = new HashSet<String>();
	
	private void generateContactIndex(String findfile, String originDomain) {
		BufferedReader br = null;
		Set<String> group_indexes = new HashSet<String>();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					new File(findfile)), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				try {
					// Skips group indexes, no-group files and paths ending in address or bak. A
					// line shorter than seven characters makes substring throw, so the catch logs
					// it and leaves it out, but it is still tested below.
					if (!line.contains(GROUP_INDEX)
							&& !line.contains(NO_GROUP_CONTACT_INDEX)
							&& !line.substring(
									line.length() - "address".length(),
									line.length()).equalsIgnoreCase("address")
							&& !line.endsWith("bak")) {
						allFiles.add(line);
					}
				} catch (Exception ex) {
					LOG.error("line={}, cause={}", line, ex);
				}

				// Only group indexes whose path mentions the source domain are parsed.
				if (line.contains(originDomain)
						&& line.contains(GROUP_INDEX)) {
					group_indexes.add(line);
				}
			}
			LOG.debug("group_index size={}", group_indexes.size());
			LOG.info("all file={}", allFiles.size());
			if (group_indexes.size() > 0) {
				parseAddrGroupsIndexList(group_indexes, originDomain);
			} else {
				LOG.error("no nud index path get.");
			}
			LOG.info("remaining files: {}", allFiles.size());
			// Also runs when no group index was found; then every candidate is parsed as a
			// no-group file.
			parseRemainingFiles(allFiles);
		} catch (Exception e) {
			LOG.error("parse find list file failed, cause={}", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void parseAddrGroupsIndexList(Set<String> group_indexes, String originDomain) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(new File("contact.index." + originDomain), false),
							"UTF-8"));
			Set<String> accounts = new HashSet<String>();
			for (String index : group_indexes) {
				// A path with fewer than ten segments throws here. The outer catch logs it and
				// ends the loop, so later indexes in the set are not processed.
				String account = index.split("/")[ACCOUNT_POS_IN_PATH];
				if (account != null && account.contains(originDomain)) {
					accounts.add(account);
					// Drops only the addr_groups name and keeps the trailing slash, so contact
					// file names can be appended directly.
					String addrPath = index.substring(0, index.length() - GROUP_INDEX.length());
					parseAddrGroupIndexFile(account, addrPath, bw);
				} else {
					LOG.info("[NO ACC INFO] {}", index);
				}
			}
			LOG.debug("account size={}", accounts.size());
		} catch (Exception ex) {
			LOG.error("parseNudIndexList, cause={}", ex);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void parseAddrGroupIndexFile(String account, String addrPath,
			BufferedWriter bw) {
		Map<String, String> groupFiles = new HashMap<String, String>();
		File addrGroupFile = new File(addrPath + "/" + GROUP_INDEX);
		// A missing file is only logged. Opening it then throws, and the finally block still
		// parses the no-group file.
		if (!addrGroupFile.exists()) {
			LOG.info("[FILE_NOT_EXIST] {}", addrGroupFile.getAbsoluteFile());
		}
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(addrGroupFile));
			byte[] itemBuf = new byte[1024];
			// Skips the first record before the loop.
			dis.read(itemBuf, 0, GROUP_SEG_LEN);
			while (dis.available() >= GROUP_SEG_LEN) {
				dis.read(itemBuf, 0, GROUP_SEG_LEN);
				// 获取 下标index
				byte[] tmp = { itemBuf[75], itemBuf[74], itemBuf[73],
						itemBuf[72] };
				String groupIndexFile = FyiMailMigrateUtils
						.encodeHexStr(tmp);
				Integer filenumber = Integer.parseInt(groupIndexFile, 16);
				groupIndexFile = lpad(9, filenumber);
				// 获取联系人组名称
				int groupNameLen = 0;
				byte[] groupNameBuf = new byte[256];
				for (int i = CONTACT_GROUP_NAME_START; i <= GROUP_SEG_LEN; i++) {
					if (itemBuf[i] != 0) {
						groupNameBuf[groupNameLen++] = itemBuf[i];
					} else {
						break;
					}
				}
				String groupName = new String(groupNameBuf, 0, groupNameLen,
						"GBK");
				LOG.debug("account={}, group={}, file={}",account, groupName, groupIndexFile);
				// A repeated group name keeps the last file number read.
				groupFiles.put(groupName, groupIndexFile);
				
			}
		} catch (Exception ex) {
			LOG.error("{}", ex);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
			// Runs in finally, so contacts without a group are parsed even if the group index
			// failed. A real group named null would be replaced here.
			groupFiles.put("null", NO_GROUP_CONTACT_INDEX);
			parseContactIndexFile(account, addrPath, groupFiles, bw);
		}
	}
	
	private void parseContactIndexFile(String account, String addrPath,
			Map<String, String> groupFiles, BufferedWriter bw) {
		DataInputStream dis = null;
		Map<String, EYouContact> contactMap = new HashMap<String, EYouContact>();
		try {
			// Groups come in HashMap order. A contact found first in the no-group file gets its
			// group later through the merge branch, and one found first in a group keeps that
			// group.
			for (Map.Entry<String, String> group : groupFiles.entrySet()) {
				String fullPath = addrPath + group.getValue();
				// Marks the file as handled so parseRemainingFiles skips it.
				if (allFiles.contains(fullPath)) {
					allFiles.remove(fullPath);
				}
				File file = new File(fullPath);
				if (!file.exists()) {
					LOG.warn("file not exist, file={}", fullPath);
					continue;
				}
				String groupName = group.getKey();
				dis = new DataInputStream(new FileInputStream(fullPath));
				byte[] itemBuf = new byte[4096];
				String key = null;
				
				// Only whole records are read, so a trailing partial record is ignored.
				while (dis.available() >= CONTACT_SEG_LEN) {
					dis.read(itemBuf, 0, CONTACT_SEG_LEN);
					EYouContact contact = new EYouContact();
					contact.setAccount(account);
					int buflen = 0;
					byte[] buffer = new byte[1024];
					int pos = 0;
					
					for (pos = CONTACT_NAME_START; pos < CONTACT_SEG_LEN
							&& itemBuf[pos] != 0; pos++) {
						buffer[buflen++] = itemBuf[pos];
					}
					
					if (buflen > 0) {
						String contName = new String(buffer, 0, buflen, "GBK");
						contact.setContactName(contName);
					}
					buflen = 0;
					buffer = new byte[1024];
					// Each later field is read only if the previous scan stopped at or before its
					// start. Otherwise the overrun is logged and the field stays empty.
					if (pos > CONTACT_EMAIL_START) {
						LOG.error(
								"CONTACT_EMAIL_START={}, current pos={}",
								CONTACT_EMAIL_START, pos);
					} else {
						for (pos = CONTACT_EMAIL_START; pos < CONTACT_SEG_LEN
								&& itemBuf[pos] != 0; pos++) {
							buffer[buflen++] = itemBuf[pos];
						}
					}
					if (buflen > 0) {
						String contEmail = new String(buffer, 0, buflen, "GBK");
						contact.addContactElement(
								EYouContactElementKey.EMAIL.getValue(),
								contEmail);
						// With no name, the email becomes the name and so part of the merge key.
						if (contact.getContactName() == null) {
							contact.setContactName(contEmail);
						}
					}
					
					key = contact.getContactName()
							+ ";"
							+ contact
									.getElement(EYouContactElementKey.EMAIL
											.getValue());
					// The same name and email in another group file are merged, adding only the
					// new group. A null name means neither name nor email was read; this branch is
					// then skipped, and the put below replaces any entry under the same key.
					if (contact.getContactName() != null
							&& contactMap.containsKey(key)) {

						// update groups
						contact = contactMap.get(key);
						if (!groupName.equalsIgnoreCase("null")) {
							contact.addContactGroups(groupName);
							contactMap.put(key, contact);
						}
					} else {
						buflen = 0;
						buffer = new byte[1024];
						if (pos > CONTACT_TEL_START) {
							LOG.error(
									"CONTACT_TEL_START={}, current pos={}",
									CONTACT_TEL_START, pos);
						} else {
							for (pos = CONTACT_TEL_START; pos < CONTACT_SEG_LEN
									&& itemBuf[pos] != 0; pos++) {
								buffer[buflen++] = itemBuf[pos];
							}
						}
						if (buflen > 0) {
							String contTel = new String(buffer, 0, buflen, "GBK");
							contact.addContactElement(
									EYouContactElementKey.TEL_OTHER.getValue(),
									contTel);
						}
						
						buflen = 0;
						buffer = new byte[1024];
						if (pos > CONTACT_MOBILE_START) {
							LOG.error(
									"CONTACT_MOBILE_START={}, current pos={}",
									CONTACT_MOBILE_START, pos);
						} else {
							for (pos = CONTACT_MOBILE_START; pos < CONTACT_SEG_LEN
									&& itemBuf[pos] != 0; pos++) {
								buffer[buflen++] = itemBuf[pos];
							}
						}
						if (buflen > 0) {
							String contMobile = new String(buffer, 0, buflen,
									"GBK");
							contact.addContactElement(
									EYouContactElementKey.TEL_MOBILE.getValue(),
									contMobile);
						}
						
						buflen = 0;
						buffer = new byte[1024];
						if (pos > CONTACT_ADDR_START) {
							LOG.error(
									"CONTACT_ADDR_START={}, current pos={}",
									CONTACT_ADDR_START, pos);
						} else {
							for (pos = CONTACT_ADDR_START; pos < CONTACT_SEG_LEN
									&& itemBuf[pos] != 0; pos++) {
								buffer[buflen++] = itemBuf[pos];
							}
						}
						if (buflen > 0) {
							String contAddr = new String(buffer, 0, buflen,
									"GBK");
							contact.addContactElement(
									EYouContactElementKey.ADDR_OTHER.getValue(),
									contAddr);
						}

						buflen = 0;
						buffer = new byte[1024];
						if (pos > CONTACT_CODE_START) {
							LOG.error(
									"CONTACT_CODE_START={}, current pos={}",
									CONTACT_CODE_START, pos);
						} else {
							for (pos = CONTACT_CODE_START; pos < CONTACT_SEG_LEN
									&& itemBuf[pos] != 0; pos++) {
								buffer[buflen++] = itemBuf[pos];
							}
						}
						if (buflen > 0) {
							String contCode = new String(buffer, 0, buflen,
									"GBK");
							contact.addContactElement(
									EYouContactElementKey.ZIP_CODE.getValue(),
									contCode);
						}
						if (!groupName.equalsIgnoreCase("null")) {
							contact.addContactGroups(groupName);
						}
						
						// Same key as before, since the later fields change neither name nor
						// email.
						key = contact.getContactName()
								+ ";"
								+ contact
										.getElement(EYouContactElementKey.EMAIL
												.getValue());
						contactMap.put(key, contact);
				
					}
				}
				// Closed per file. After an exception the finally closes the last stream and the
				// remaining group files are skipped, but contacts already collected are still
				// written below.
				dis.close();
			}
		} catch (Exception ex) {
			LOG.error("{}", ex);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {

				}
			}
		}
		LOG.debug("contact size={}", contactMap.size());
		// Each contact is written on its own, so one failing write is logged without stopping the
		// rest.
		for (Map.Entry<String, EYouContact> contact : contactMap.entrySet()) {
			try {
				flushIndex(contact.getValue(), bw);
			} catch (Exception e) {
				LOG.error("[flush-err] flush index failed, contact={}, cause={}",
						JSON.toJSONString(contact.getValue()), e);
			}
		}
	}

	private void flushIndex(EYouContact contact, BufferedWriter bw)
			throws Exception {
		// Returns without writing if no writer was opened.
		if (bw == null) {
			LOG.warn("writer is not init.");
			return;
		}

		try {
			bw.write(JSON.toJSONString(contact));
			bw.write("\r\n");
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Flushed after every line, even when the write throws, so lines already written reach
			// the file.
			bw.flush();
		}
		
	}

	/**
	 * Zero-pads to the given width: lpad(9, 5) gives 000000005, and a longer number is not cut.
	 */
	private String lpad(int length, int number) {
		String f = "%0" + length + "d";
		return String.format(f, number);
	}
	
	/**
	 * Parses each leftover path as a file of contacts with no group and overwrites
	 * contact.remaining.index. Contacts are merged by name and email only within one file.
	 */
	public void parseRemainingFiles(Set<String> remaining) {
		BufferedWriter bw = null;
		String remainIndex = "contact.remaining.index";
		try {
			bw = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(remainIndex), "UTF-8"));
			// Iterates a copy because parseContactIndexFile removes paths from allFiles, which is
			// the set generateContactIndex passes in.
			for (String line : new HashSet<String>(remaining)) {
				try {
					String[] args = line.split("/");
					String account = args[ACCOUNT_POS_IN_PATH];
					// strip the nine-digit index file name
					String addrPath = line.substring(0, line.length() - 9);
					// addrPath plus this last segment rebuilds the path only when the file name is
					// nine characters long.
					String groupFile = args[args.length - 1];
					Map<String, String> groupFiles = new HashMap<String, String>();
					groupFiles.put("null", groupFile);
					parseContactIndexFile(account, addrPath, groupFiles, bw);
				} catch (Exception e) {
					LOG.error("[line-err] {}", line);
				}
			}
		} catch (Exception ex) {
			LOG.error("{}", ex);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Expects the path list file and the source domain. Output files are created in the working
	 * directory.
	 */
	public static void main(String[] args) {
		FyiContactsMigrateUtils test = new FyiContactsMigrateUtils();
		test.generateContactIndex(args[0], args[1]);
	}
}
