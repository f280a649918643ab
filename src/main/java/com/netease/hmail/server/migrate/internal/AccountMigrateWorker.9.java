package com.netease.hmail.server.migrate.internal;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.tag.Tag;
import com.netease.hmail.dao.tag.TagAssistAttrSet;
import com.netease.hmail.dao.tag.TagServiceImpl;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.data.CMMessageTag;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {

	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
	private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");
	// hmail相关
	private final AccountServiceImpl accountSrv;
	private final TagServiceImpl tagSrv;
	private final MailServiceImpl mailSrv;
	// cm相关
	CMApiFuncCaller apiCaller;
	private String hmailAccountName; // 账户名称

	public static void unlockCoremailAccount(final String fullName) throws Exception {
		// A null, empty or blank name is rejected with NullPointerException before any network
		// work.
		if (fullName == null || fullName.trim().isEmpty())
			throw new NullPointerException("domain name is null or empty");

		Socket socket = new Socket();
		try {
			HttpParams connParams = new SyncBasicHttpParams();
			HttpProtocolParams.setVersion(connParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(connParams, "UTF-8");

			HttpProcessor httpproc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] { new RequestContent(),
					new RequestTargetHost(), new RequestConnControl() });
			HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

			URI httpUri = new URI(
					"http://app.example/ym/tmp/unlockuser.jsp?password=PASSWORD_PLACEHOLDER&uid="
							+ URLEncoder.encode(fullName.trim(), "UTF-8"));
			HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());
			HttpContext context = new BasicHttpContext(null);
			context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);

			DefaultHttpClientConnection conn = new DefaultHttpClientConnection();

			HttpConnectionParams.setSoTimeout(connParams, 15000);
			socket.setSoTimeout(15000);

			// A URI without an explicit port reports -1, so plain HTTP port 80 is used.
			int port = (host.getPort() == -1) ? 80 : host.getPort();
			// Connecting may take up to 3 seconds. Each read may then block up to 15 seconds, set
			// on both the socket and the connection params.
			socket.connect(new InetSocketAddress(host.getHostName(), port), 3000);
			conn.bind(socket, connParams);
			context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);

			BasicHttpRequest request = new BasicHttpRequest("GET", httpUri.toString());
			request.setParams(connParams);
			HttpResponse response = httpexecutor.execute(request, conn, context);
			response.setParams(connParams);
			httpexecutor.postProcess(response, httpproc, context);

			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK)
				throw new IOException("Http response code=" + code);

			String body = EntityUtils.toString(response.getEntity());
			// Success needs status 200 and a body that equals "true", ignoring case, once control
			// and whitespace characters are stripped. Anything else is thrown as an IOException
			// that carries the body.
			if (!StringUtils.stripControlAndWhiteSpaceChars(body).equalsIgnoreCase("true"))
				throw new IOException("HTTP unlockuser response: " + body + " uid=" + fullName);
		} finally {
			// Closing the socket also releases the bound connection, and close errors are
			// swallowed so they cannot hide the original exception.
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Order matters: existing tags are removed before the new ones are created, and mail
	 * attributes are synced before tagging. The per-tag step needs the summaries loaded here and
	 * the name-to-id map built above.
	 */
	private void doMigrateTags(AccountMigrateResult result) throws Exception {
		Map<String, Integer> hmTagMap = new HashMap<>();
		List<CMMessageTag> cmTags = null;
		int tagErr = 0;
		try {
			cmTags = readCMTags();
			// An empty tag list does not return here. Old tags are still cleared and mail
			// attributes still synced.
			if (cmTags == null || cmTags.isEmpty())
				LOG.info("[doMigrateTags] Tag migrate done, no tags");
		} catch (Exception ex) {
			LOG.error("[doMigrateTags] get cm tags failed, exception: {}", ex.getMessage());
			// Failures in the first three phases abort with the same generic message. Failures
			// while listing a tag's mails only increase tagErr, and failures on a single mail are
			// only logged.
			throw new Exception("doMigrateTags_fail");
		}

		Account hmAccount = null;
		List<Tag> hmTags = null;
		try {
			hmAccount = accountSrv.getAccount(this.hmailAccountName);
			hmTags = tagSrv.getTagList(hmAccount.getId());
			// 迁移前先清除以前的hmtags
			if (hmTags != null && !hmTags.isEmpty()) {
				LOG.info("[doMigrateTags] clear {} old tags in hm", hmTags.size());
				for (Tag t : hmTags)
					tagSrv.removeTag(hmAccount.getMainAccountId(), t.getTagId());
			}
			if (cmTags != null && !cmTags.isEmpty()) {
				for (CMMessageTag cmTag : cmTags) {
					// Tags with the same name are created once. Later duplicates are skipped but
					// still listed and applied in the loop below.
					if (!hmTagMap.containsKey(cmTag.getName())) {
						TagAssistAttrSet attr = new TagAssistAttrSet();
						attr.setColor(cmTag.getColor());
						if (cmTag.getShow() != null)
							attr.setHide(!cmTag.getShow());
						Tag hmTag = tagSrv.createTag(hmAccount.getId(), cmTag.getName(), attr);
						hmTagMap.put(hmTag.getTagName(), hmTag.getTagId());
						LOG.info("[doMigrateTags] create new tag {} in hm", hmTag.getTagName());
					} else {
						LOG.warn("[doMigrateTags] ignore duplicate tag {} in hm", cmTag.getName());
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("[doMigrateTags] create hmail tags failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateTags_fail");
		}

		List<MailSummary> allMailSummary = null;
		try {
			allMailSummary = mailSrv.findMailSummaryByCondition(hmAccount.getId(), null, null, true, null, -1);
			doSyncMigratedMailAttrs(allMailSummary, result);

		} catch (Exception ex) {
			LOG.error("[doMigrateTags] sync migrated mail attrs failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateTags_fail");
		}

		if (cmTags != null && !cmTags.isEmpty()) {
			for (CMMessageTag cmTag : cmTags) {
				try {
					CMListMessageRequest listReq = new CMListMessageRequest();
					listReq.setOrder("receivedDate");
					listReq.setDesc(false);
					listReq.setTagList(Collections.singletonList(cmTag.getName()));
					CMListMessageResponse listRet = new CMListMessageResponse();
					apiCaller.callFunc(listReq, listRet);
					List<Map> mails = listRet.getMailList();
					if (mails != null && !mails.isEmpty()) {
						for (Map mail : mails) {
							String cmId = null;
							try {
								// A missing or non-string id fails here and is caught below, so
								// only that mail is skipped.
								cmId = (String) mail.get("id");
								// CM ids may carry a "prefix:" before the original uid
								String hmId = cmId;
								int x = hmId.indexOf(':');
								// Only a colon with text on both sides is treated as a prefix
								// separator, so "p:abc" becomes "abc", while ":abc" and "abc:" are
								// matched unchanged.
								if (x > 0 && x < hmId.length() - 1)
									hmId = hmId.substring(x + 1);
								// Every summary whose original uid matches is tagged, not just the
								// first one.
								for (MailSummary mailStatus : allMailSummary) {
									if (hmId.equals(mailStatus.getOriginalUid())) {
										tagSrv.markMail(hmAccount.getId(), mailStatus.getMailId(),
												mailStatus.getMailSize(), hmTagMap.get(cmTag.getName()));
										MAIL_LOG.info("[doMigrateTags] set tag {} for mail {} in hm, cmid {}",
												new Object[] { cmTag.getName(), mailStatus.getMailId(), cmId });
									}
								}
							} catch (Exception ex) {
								MAIL_LOG.error("[doMigrateTags] migrate tag for mail fail, cm_mid {}, exception: {}",
										cmId, ex.getMessage());
							}
						}
					}

				} catch (Exception ex) {
					LOG.error("[doMigrateTags] get cm tag='{}' mails failed", cmTag.getName());
					tagErr++;
				}
			}

			// The count includes duplicate names, and tagErr counts only tags whose listing
			// failed, not per-mail errors.
			LOG.info("[doMigrateTags] migrate {} tags finished, failed: {}", cmTags.size(), tagErr);
		}
	}

}
