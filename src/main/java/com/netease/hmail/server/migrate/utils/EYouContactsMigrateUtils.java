/*
 * Exports a mail domain's contacts into a file named "contacts.index." plus the domain name, one
 * JSON object per line, in UTF-8 with CRLF endings. main picks a mode from its first argument:
 * database mode reads conf/db.conf, connects over JDBC, resolves the domain id, and for each
 * account loads contacts, their group names and extended key/value elements before writing them.
 * The "eYou" mode reads a list file of book.xml paths, "local" scans a directory of per-account
 * files, and "test" prints contacts parsed from one file. init must run before any writing because
 * it opens the shared writer, and close releases the static connection and the writer.
 */
package com.netease.hmail.server.migrate.utils;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.server.migrate.contacts.EYouContact;
import com.netease.hmail.server.migrate.contacts.EYouContactElementKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EYouContactsMigrateUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(EYouContactsMigrateUtils.class);
	
	/**
	 * Relative path, so it is resolved against the process working directory.
	 */
	private static final String DB_CONF = "conf/db.conf";
	
	private Properties prop = null;
	
	/**
	 * -1 means not yet resolved; generateIndex queries the id only while it still holds -1.
	 */
	private int domainID = -1;
	
	/**
	 * Used both as the lookup key in domain_key and as the suffix of the output file name.
	 */
	private String domainName = null;
	
	private FileOutputStream fout = null;
	
	private BufferedWriter bw = null;
	
	/**
	 * Static, so every instance shares it; main and start assign it before generateIndex, and
	 * every query helper uses it without a null check.
	 */
	private static Connection conn = null;
	
	/**
	 * Chooses whether init reads the database config; main's "eYou" and "local" modes switch it
	 * off and set domainName themselves.
	 */
	private boolean isEyou5 = true;
	
	
	public boolean isEyou5() {
		return isEyou5;
	}

	public void setEyou5(boolean isEyou5) {
		this.isEyou5 = isEyou5;
	}
	
	/**
	 * On an I/O failure the warning is logged and the properties come back empty, so later
	 * getProperty calls return null.
	 */
	public Properties getProperties() {
		try {
			prop = new Properties();
			FileInputStream in = new FileInputStream(new File(DB_CONF));
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			LOG.warn("load {} properties file failed. cause={}", DB_CONF, ex);
		}
		return prop;
	}
	
	/**
	 * Loads the JDBC driver class named by the "driver" key before any connection is opened. The
	 * output file is opened in overwrite mode, so a rerun replaces the previous index. If
	 * domainName is still null here the file is named "contacts.index.null".
	 */
	public void init() throws Exception {
		if (isEyou5) {
			prop = getProperties();
			Class.forName(prop.getProperty("driver"));
			domainName = prop.getProperty("domain");
		}
		// eYou5 mode reads domainName above; the other modes set it in main before calling init.
		fout = new FileOutputStream("contacts.index." + domainName);
		bw = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
	}
	
	/**
	 * Each resource is closed in its own try so a failure on one does not skip the others; closing
	 * the buffered writer pushes its remaining buffered text into the file.
	 */
	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				// ignore
			}
		}
		
		if (bw != null) {
			try {
				bw.flush();
				bw.close();
			} catch (IOException e) {
			}
		}
		
		if (fout != null) {
			try {
				fout.flush();
				fout.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Resolves the domain, lists its accounts, then for each account loads contacts, attaches
	 * their extended elements, and writes that account's batch. Any exception is logged and ends
	 * the run, but batches already written stay in the file because each one is flushed.
	 */
	public void generateIndex() {
		Map<Integer, String> accounts = null;
		try {
			// When no domain row matches, getDomainID returns -1 and the account query then runs
			// with domain_id=-1.
			if (domainID == -1) {
				domainID = getDomainID();
			}
			accounts = getDomainUsers(domainID);
			if (accounts != null && !accounts.isEmpty()) {
				for (Entry<Integer, String> account : accounts.entrySet()) {
					List<EYouContact> contacts = null;
					contacts = getContactsAndGroups(account.getKey(),
							account.getValue());
					// Elements are attached to the contact objects created by
					// getContactsAndGroups, so that call must come first.
					for (EYouContact contact : contacts) {
						getContactElements(account.getKey(), contact);
					}

					flushContactInfo(contacts);
				}
			} else {
				LOG.info("no domain user, domain_id={}", domainID);
			}
		} catch (Exception ex) {
			LOG.error("generate index error, cause={}", ex);
		}
	}
	
	/**
	 * A missing writer only logs a warning, so callers that skipped init lose the batch silently.
	 * The flush in finally pushes out whatever part of the batch was written even when a write
	 * throws.
	 */
	private void flushContactInfo(List<EYouContact> contacts) throws Exception {
		if (bw == null) {
			LOG.warn("writer is not init.");
			return;
		}
		
		try {
			for (EYouContact contact : contacts) {
				bw.write(JSON.toJSONString(contact));
				bw.write("\r\n");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			bw.flush();
		}
	}
	
	/**
	 * Runs one query per contact and adds every (element_key, element_value) row to it; any SQL
	 * error is rethrown after the statement and result set are closed.
	 */
	private void getContactElements(int acctID, EYouContact contact) throws Exception {
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		String sql = "select element_key, element_value from user_contacts_extend where acct_id=? and contacts_id=?";
		
		try {
			preparedStatement = conn.prepareStatement(sql);
			preparedStatement.setInt(1, acctID);
			preparedStatement.setInt(2, contact.getContactID());
			preparedStatement.execute();
			
			results = preparedStatement.getResultSet();
			while (results.next()) {
				String key = results.getString(1);
				String value = results.getString(2);
				contact.addContactElement(key, value);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (Exception ex) {
					
				}
			}
			
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					
				}
			}
		}
	}
	
	/**
	 * First builds a map of contacts keyed by contacts_id, so a repeated id keeps only the last
	 * row. Then one group query per contact adds each matching group name. The returned list
	 * follows HashMap iteration order, not the query's row order.
	 */
	private List<EYouContact> getContactsAndGroups(int acctID, String account) throws Exception {
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		Map<Integer, EYouContact> contactMapping = new HashMap<Integer, EYouContact>();
		List<EYouContact> contacts = new LinkedList<EYouContact>();
		String getContractSql = "select contacts_id,contacts_name from user_contacts_key where acct_id=?";
		String getGroupsSql = "select user_contacts_assoc.contacts_id, user_contacts_group.group_name from user_contacts_assoc, user_contacts_group "
				+ "where user_contacts_assoc.acct_id=? and user_contacts_assoc.contacts_id=? and user_contacts_assoc.acct_id=user_contacts_group.acct_id and user_contacts_assoc.contacts_group_id=user_contacts_group.contacts_group_id "
				+ "order by user_contacts_assoc.contacts_id";
		
		try {
			preparedStatement = conn.prepareStatement(getContractSql);
			preparedStatement.setInt(1, acctID);
			preparedStatement.execute();
			results = preparedStatement.getResultSet();
			while (results.next()) {
				int cid = results.getInt(1);
				String cName = results.getString(2);
				
				EYouContact contact = new EYouContact();
				contact.setAccount(account);
				contact.setContactName(cName);
				contact.setContactID(cid);
				
				contactMapping.put(cid, contact);
			}
			
			for (Entry<Integer, EYouContact> entry : contactMapping.entrySet()) {
				// Releases the previous result set and statement before preparing the next; on the
				// first pass these are the contact query's. The last pair is closed by the finally
				// block.
				results.close();
				preparedStatement.close();
				preparedStatement = conn.prepareStatement(getGroupsSql);
				preparedStatement.setInt(1, acctID);
				preparedStatement.setInt(2, entry.getValue().getContactID());
				preparedStatement.execute();
				
				results = preparedStatement.getResultSet();
				while (results.next()) {
					int cid = results.getInt(1);
					String gname = results.getString(2);
					
					// The query binds this contact's id, so every row returned maps back to a
					// contact already in the map.
					EYouContact contact = contactMapping.get(cid);
					contact.addContactGroups(gname);
				}
			}
			
			for (Entry<Integer, EYouContact> contact : contactMapping.entrySet()) {
				contacts.add(contact.getValue());
			}
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (Exception ex) {
					
				}
			}
			
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					
				}
			}
		}
		return contacts;
	}
	
	/**
	 * Reads "select *" by position: column 1 is taken as the account name and column 2 as its id,
	 * so this depends on acct_key's column order. Only rows with acct_type=0 are included.
	 */
	private Map<Integer, String> getDomainUsers(int domainid) throws Exception {
		Map<Integer, String> accounts = new HashMap<Integer, String>();
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		String sql = "select * from acct_key where domain_id=? and acct_type=0";
		
		try {
			preparedStatement = conn.prepareStatement(sql);
			preparedStatement.setInt(1, domainid);
			preparedStatement.execute();
			results = preparedStatement.getResultSet();
			
			while (results.next()) {
				String account = results.getString(1);
				int accountID = results.getInt(2);
				
				accounts.put(accountID, account);
				if (account.equals("question")) {
					LOG.info("account name={}, id={}", account, accountID);
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (Exception ex) {
					
				}
			}
			
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					
				}
			}
		}
		return accounts;
	}
	
	/**
	 * Reads column 2 of domain_key as the id. With several matching rows the last one wins, and
	 * with none the result stays -1.
	 */
	private int getDomainID() throws Exception {
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		int id = -1;
		String sql = "select * from domain_key where domain_name=?";
		
		try {
			preparedStatement = conn.prepareStatement(sql);
			preparedStatement.setString(1, domainName);
			preparedStatement.execute();
			results = preparedStatement.getResultSet();
			
			LOG.info("getDomainID:{}, {}", sql, domainName);
			while (results.next()) {
				id = results.getInt(2);
				LOG.info("domain_name={}, domain_id={}", domainName, id);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (Exception ex) {
					
				}
			}
			
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception ex) {
					
				}
			}
		}
		return id;
	}
	
	/**
	 * Same flow as main's database mode but connects with the url_2, user_2 and password_2 keys,
	 * then closes everything in finally.
	 */
	public void start() {
		try {
			init();
			Properties prop = this.prop;
			conn = DriverManager.getConnection(prop.getProperty("url_2"), prop.getProperty("user_2"),
					prop.getProperty("password_2"));
			generateIndex();
		} catch (Exception ex) {
			LOG.warn("some error, ", ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {

				}
			}
			close();
		}
	}
	
	/**
	 * Each non-blank line that contains "book.xml" is taken as a file path. The account name is
	 * derived from that path, and any contacts found are written. A failure on one line is logged
	 * and the loop moves on to the next line.
	 */
	private void loadFindFile(String findfile) {
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(findfile), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				try {
					if (line.trim().isEmpty()) {
						continue;
					}
					
					if (line.contains("book.xml")) {
						List<EYouContact> contacts = getEYouContactFromBook(line.trim(), null);
						if (contacts != null && !contacts.isEmpty()) {
							flushContactInfo(contacts);
						}
					}
				} catch (Exception ex) {
					LOG.info("parse line err, {}", line);
				}
			}
		} catch (Exception ex) {
			LOG.warn("{}", ex);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * With acc null, the path's last "/" segment must be exactly "book.xml" or null is returned.
	 * The account is then the parent directory name up to its first "@", e.g.
	 * "/data/user1@host/book.xml" gives "user1". Returns null, not an empty list, when the file
	 * has no books.
	 */
	private List<EYouContact> getEYouContactFromBook(String path, String acc) throws Exception {
		List<EYouContact> contacts = new LinkedList<EYouContact>();
		String account = null;
		
		if (acc == null) {
			String[] args = path.split("/");
			if (!args[args.length - 1].equals("book.xml")) {
				return null;
			}
			account = args[args.length - 2].split("@")[0];
		} else {
			account = acc;
		}
		
		Configuration config = parseConfig(path);
		// Category membership is collected first so each book can look up its groups by id while
		// it is built.
		List<ConfigNode> categories = config.getRootNode().getChildList("categories.category");
		Map<Integer, List<String>> groupMapping = new HashMap<Integer, List<String>>();
		
		if (categories != null && categories.size() != 0) {
			for (ConfigNode category : categories) {
				String groupName = category.getAttribute("name");
				System.out.println(groupName);
				String tmp = (String) category.getValue();
				System.out.println(tmp);
				
				if (tmp != null) {
					// A category value is a comma-separated list of book ids, e.g. "3,,7" maps
					// books 3 and 7 to this group name. Blank ids are skipped, and other ids are
					// trimmed before parsing.
					String[] ids = tmp.split(",");
					for (String id : ids) {
						if (id.trim().isEmpty()) {
							continue;
						}
						
						Integer bookid = Integer.parseInt(id.trim());
						// A book listed in several categories gets every group name, in category
						// order.
						if (groupMapping.containsKey(bookid)) {
							List<String> names = groupMapping.get(bookid);
							names.add(groupName);
							groupMapping.put(bookid, names);
						} else {
							List<String> names = new LinkedList<String>();
							names.add(groupName);
							groupMapping.put(bookid, names);
						}
					}
				}
			}
		}
		
		List<ConfigNode> books = config.getRootNode().getChildList("books.book");
		
		if (books != null && !books.isEmpty()) {
			for (ConfigNode book : books) {
				EYouContact contact = new EYouContact();
				contact.setAccount(account);
				Map<String, String> contactElement = new HashMap<String, String>();
				// book_id is both the contact id and the key into groupMapping; books in no
				// category keep whatever groups EYouContact starts with.
				Integer bookID = book.getInteger("book_id");
				contact.setContactID(bookID);
				if (groupMapping.containsKey(bookID)) {
					contact.setContactGroups(groupMapping.get(bookID));
				}
				
				String nickName = book.getString("nick_name", null); // 显示名
				if (nickName != null) {
					contactElement.put(EYouContactElementKey.NICK_NAME.getValue(), nickName);
				}
				
				String email = book.getString("email", null); // 邮件地址
				if (email != null) {
					contactElement.put(EYouContactElementKey.EMAIL.getValue(), email);
				}
				
				// Name fallback order is real_name, then nick_name, then the email's part before
				// "@", e.g. "user1@host" gives "user1".
				String realName = book.getString("real_name", null); // 联系人名
				if (realName != null) {
					contact.setContactName(realName);
				} else if (nickName != null) {
					contact.setContactName(nickName);
				} else if (email != null) {
					contact.setContactName(email.contains("@") ? email.split("@")[0] : email);
				}
				
				String birthday = book.getString("birthday", null); // 生日
				if (birthday != null) {
					contactElement.put(EYouContactElementKey.DATA_BIRTH.getValue(), birthday);
				}
				
				// Parts are joined with single spaces in the order country, province, city,
				// street; without a country the result starts with a space, e.g. province "P" and
				// city "C" give " P C".
				StringBuilder homeAddr = new StringBuilder(); // 地址
				String homeCountry = book.getString("home_country", null);
				if (homeCountry != null) {
					homeAddr.append(homeCountry);
				}
				
				String homeProvince = book.getString("home_province", null);
				if (homeProvince != null) {
					homeAddr.append(" ").append(homeProvince);
				}
				
				String homeCity = book.getString("home_city", null);
				if (homeCity != null) {
					homeAddr.append(" ").append(homeCity);
				}
				
				String homeStreet = book.getString("home_street", null);
				if (homeStreet != null) {
					homeAddr.append(" ").append(homeStreet);
				}
				
				if (homeAddr.length() > 0) {
					contactElement.put(EYouContactElementKey.ADDR_HOME.getValue(), homeAddr.toString());
				}
				
				String homePostcode = book.getString("home_postcode", null);// 邮政编码
				if (homePostcode != null) {
					contactElement.put(EYouContactElementKey.ZIP_CODE.getValue(), homePostcode);
				}
				
				String homeTel = book.getString("home_tel", null); // 电话
				if (homeTel != null) {
					contactElement.put(EYouContactElementKey.TEL_HOME.getValue(), homeTel);
				}
				
				String homeFax = book.getString("home_fax", null); // 传真
				if (homeFax != null) {
					contactElement.put(EYouContactElementKey.TEL_FAX.getValue(), homeFax);
				}
				
				// Built the same way as the home address, so the same leading-space case applies
				// when company_country is absent.
				StringBuilder companyAddr = new StringBuilder(); // 地址
				String compCountry = book.getString("company_country", null);
				if (compCountry != null) {
					companyAddr.append(compCountry);
				}
				
				String compProvince = book.getString("company_province", null);
				if (compProvince != null) {
					companyAddr.append(" ").append(compProvince);
				}
				
				String compCity = book.getString("company_city", null);
				if (compCity != null) {
					companyAddr.append(" ").append(compCity);
				}
				
				String compStreet = book.getString("company_street", null);
				if (compStreet != null) {
					companyAddr.append(" ").append(compStreet);
				}
				
				if (companyAddr.length() > 0) {
					contactElement.put(EYouContactElementKey.ADDR_CAREER.getValue(), companyAddr.toString());
				}
				
				String companyName = book.getString("company_name", null); // 公司
				if (companyName != null) {
					contactElement.put(EYouContactElementKey.COMPANY.getValue(), companyName);
				}
				
				String companyTel = book.getString("company_tel", null); // 公司电话
				if (companyTel != null) {
					contactElement.put(EYouContactElementKey.TEL_CAREER.getValue(), companyTel);
				}
				
				String companyMobile = book.getString("company_mobile", null); // 手机号码
				if (companyMobile != null) {
					contactElement.put(EYouContactElementKey.TEL_MOBILE.getValue(), companyMobile);
				}
				
				String companyQQ = book.getString("company_qq", null); // QQ号码
				if (companyQQ != null) {
					contactElement.put(EYouContactElementKey.IM_QQ.getValue(), companyQQ);
				}
				
				// The whole element map is set at once, after every field has been read.
				contact.setContactElement(contactElement);
				contacts.add(contact);
			}
		} else {
			LOG.info("no contact info");
			return null;
		}
		
		return contacts;
	}
	
	/**
	 * Wraps any loading failure in a generic exception whose cause keeps the original error.
	 */
	private Configuration parseConfig(String filePath) throws Exception {
		try {
			Configuration conf = ConfigurationHelper.loadConfiguration(filePath);
			LOG.info("load \"{}\" success......", filePath);
			return conf;
		} catch (Exception e) {
			throw new Exception("Config parser fail", e);
		}
	}

	/**
	 * Only entries whose names contain "@" are parsed, and the account is the name before the
	 * first "@". A failure in one file is logged and the scan continues with the next entry.
	 */
	public void loadLocalBookXMl(String dirPath) throws Exception {
		File dir = new File(dirPath);
		if (dir.isDirectory() && dir.exists()) {
			for (File file : dir.listFiles()) {
				try {
					if (!file.getName().contains("@")) {
						LOG.info("file name is not accout, {}",
								file.getName());
						continue;
					}

					String acc = file.getName().split("@")[0];
					LOG.info("account={}, file={}", acc, file.getAbsolutePath());
					List<EYouContact> contacts = getEYouContactFromBook(
							file.getAbsolutePath(), acc);
					if (contacts != null && !contacts.isEmpty()) {
						flushContactInfo(contacts);
					} else {
						LOG.info("no contacts info, {}", file.getName());
					}
				} catch (Exception ex) {
					LOG.error("file parse failed, {}", file.getAbsolutePath());
				}
			}
		} else {
			LOG.error("dir error, {}", dirPath);
		}
	}

	/**
	 * No arguments or "eyou5" runs database mode with the url, user and password keys. "eYou" and
	 * "local" need three arguments and skip the database entirely. "test" never calls init, so
	 * nothing is written to a file and contacts are only printed. Any other first argument does
	 * nothing.
	 */
	public static void main(String[] args) {
		EYouContactsMigrateUtils generator = new EYouContactsMigrateUtils();
		
		if (args.length == 0 || "eyou5".equalsIgnoreCase(args[0])) {
			try {
				generator.init();
				Properties prop = generator.prop;
				conn = DriverManager.getConnection(prop.getProperty("url"), prop.getProperty("user"),
						prop.getProperty("password"));
				generator.generateIndex();
			} catch (Exception ex) {
				LOG.warn("some error, ", ex);
			} finally {
				generator.close();
			}
		} else if ("eYou".equalsIgnoreCase(args[0])) {
			generator.setEyou5(false);
			try {
				if (args.length < 3) {
					LOG.info("EYouContactsMigrateUtils eYou path_to_find_file domain_name");
					return;
				}
				
				// Must be set before init, which builds the output file name from it.
				generator.domainName = args[2];
				generator.init();
				generator.loadFindFile(args[1]);
			} catch (Exception ex) {
				LOG.warn("error, ", ex);
			} finally {
				generator.close();
			}
		} else if ("test".equalsIgnoreCase(args[0])) {
			List<EYouContact> contacts = null;
			try {
				contacts = generator.getEYouContactFromBook("d:/book.xml", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (contacts != null && !contacts.isEmpty()) {
				for (EYouContact contact : contacts) {
					System.out.println(JSON.toJSONString(contact));
				}
			}
		} else if ("local".equalsIgnoreCase(args[0])) {
			try {
				generator.setEyou5(false);
				if (args.length < 3) {
					LOG.info("EYouContactsMigrateUtils local dir_to_book_xml domain_name");
					return;
				}
				
				// Set before init for the same reason: init names the output file after the
				// domain.
				generator.domainName = args[2];
				generator.init();
				generator.loadLocalBookXMl(args[1]);
			} catch (Exception ex) {
				LOG.warn("error, ", ex);
			} finally {
				generator.close();
			}
		}
		
	}
}
