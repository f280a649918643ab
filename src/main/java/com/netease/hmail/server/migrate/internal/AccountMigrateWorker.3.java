package com.netease.hmail.server.migrate.internal;
import com.netease.hmail.common.filter.Condition;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.filter.action.AutoReplyMailAction;
import com.netease.hmail.common.filter.action.DiscardMailAction;
import com.netease.hmail.common.filter.action.FileIntoMailAction;
import com.netease.hmail.common.filter.action.MailAction;
import com.netease.hmail.common.filter.action.RedirectMailAction;
import com.netease.hmail.common.filter.action.RejectMailAction;
import com.netease.hmail.common.filter.action.SetFlagAction;
import com.netease.hmail.common.filter.action.SetLabelAction;
import com.netease.hmail.common.filter.action.SetMailPriorityAction;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.enums.AntiSpamDispose;
import com.netease.hmail.dao.mailbox.enums.AntiSpamLevel;
import com.netease.hmail.dao.mailbox.enums.PicturesSafeLevel;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesRequest;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataRule;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleAccountCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleAction;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleDateCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleFromCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleNumCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleStrCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataSignature;
import com.netease.hmail.web.common.utils.MapUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {

	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
	
	/**
	 * Keys are cm folder ids. An entry with a null value marks a folder that was expected but is
	 * missing, and move rules targeting it fail.
	 */
	Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();

	private final AccountServiceImpl accountSrv;
	private final CosServiceImpl cosSrv;
	final MailboxServiceImpl mbSrv;

	protected final String currentCmDomain;

	public static Map<String, SieveField> str2Field;
	public static Map<String, Rule.Operator> str2Operator;

	CMApiFuncCaller apiCaller;


	private void doMigrateAutoReply(Map<String, Object> attrs) throws Exception {
		CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
		mrRequest.enableAutoReply();
		CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();

		apiCaller.callFunc(mrRequest, mrResponse);


		if(!mrResponse.getRuleList().isEmpty()) {
			boolean isRuleExist = false;

			// 只处理第一条规则
			Iterator<CMDataRule> ruleIter = mrResponse.getRuleList().iterator();
			if(ruleIter.hasNext()) {
				CMDataRule cmRule = ruleIter.next();
				Rule rule = convertCMRuleToHMRule(cmRule, this.accountName, cmFid2hmFolder, currentCmDomain);				
				if(rule != null && rule.getAcitonList() != null && !rule.getAcitonList().isEmpty()) {
					MailAction action = rule.getAcitonList().get(0);
					if(action instanceof AutoReplyMailAction)
					{
						isRuleExist = true;
						AutoReplyMailAction replyMailAction = (AutoReplyMailAction)action;
						Cos cos = cosSrv.getCos(account.getCosId());
						/**
						 * 开启自动回复需满足两个条件：
						 * 	1. 该账户服务已开启 autoreply 服务
						 * 	2. migrate数据中开启
						 */
						if (cos.isEnableAutoReply()) {
							setAutoReply(account.getMainAccountId(), 
									!cmRule.isDisabled(), 
									replyMailAction.getReplyContent(), 
									rule.getConditions());		
						}else {
							setAutoReply(account.getMainAccountId(), 
									false, 
									replyMailAction.getReplyContent(), 
									rule.getConditions());
						}
						LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] get cm autoreply rule and set to hm: {}", rule);
					}
				}
			}

			if(!isRuleExist){
				LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] get cm autoreply rule null");
			}			
		} else {
			LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] get autoreply from old method");
			Object obj = attrs.get("autorepmode");
			if(obj != null) {
				int autoRepMode = ((Number)obj).intValue();
				String autoRepText = (String) attrs.get("autoreptext");
				boolean enabled;
				// Only 1 and 0 are accepted. Any other mode leaves the existing autoreply
				// untouched.
				if(autoRepMode == 1) {
					enabled = true;
				}
				else if(autoRepMode == 0) {
					enabled = false;
				}
				else {
					LOG.warn("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] invalid autoreply status: {}", autoRepMode);
					return;
				}
				setAutoReply(account.getMainAccountId(), enabled, autoRepText, null);
				LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] {} autoreply, content: {}, condition: null", enabled ? "enable" : "disable", autoRepText);
			}
			else LOG.warn("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] autoreply from old method null");
		}
	}

	private void doMigrateAntispamOptions(Map<String, Object> attrs) throws DaoException {
		Object obj = attrs.get("junkfilter");
		int junkFilter = obj == null ? 0 : ((Number)obj).intValue(); //默认等于0
		obj = attrs.get("keepspamdays");
		int keepSpamDays = obj == null ? -1 : ((Number)obj).intValue(); //默认等于-1
		obj = attrs.get("junkpic");
		int junkPic = obj == null ? 0 : ((Number)obj).intValue(); //默认等于0

		AntiSpamLevel spamLevel = AntiSpamLevel.DEFAULT;
		
		// The mapping is: filter 0 with 7 days gives LOW; filter 0 otherwise, including missing
		// values, gives DEFAULT; 1 gives MIDDLE; 2 gives HIGH. Any other value keeps DEFAULT.
		if(junkFilter == 0 && keepSpamDays == 7) //低
			spamLevel = AntiSpamLevel.LOW;
		else if(junkFilter == 0 && keepSpamDays != 7) //默认
			spamLevel = AntiSpamLevel.DEFAULT;
		else if(junkFilter == 1) //中
			spamLevel = AntiSpamLevel.MIDDLE;
		else if(junkFilter == 2) //高
			spamLevel = AntiSpamLevel.HIGH;


		AntiSpamDispose spamDispose = null;
		
		// Only 0 days destroys spam. The missing-value default of -1 and every other count reserve
		// it.
		if(keepSpamDays == 0) //直接删除
			spamDispose = AntiSpamDispose.DESTROY;
		else //保留到hotmail垃圾箱
			spamDispose = AntiSpamDispose.RESERVE;

		PicturesSafeLevel picLevel = null;
		if(junkPic == 1) //显示可信任发件人的图片
			picLevel = PicturesSafeLevel.DISABLE_SPAM;
		else if(junkPic == 2) //不显示任何图片
			picLevel = PicturesSafeLevel.DISABLE_ALL;
		else //显示所有图片
			picLevel = PicturesSafeLevel.DISPLAY_ALL;

		LOG.info("[doMigrateUserAttrsAndOptions] get cm antispam options, junkFilter: {}, keepSpamDays: {}, junkPic: {}", junkFilter, keepSpamDays, junkPic);

		mbSrv.modifyAntiSpamSetting(account.getMainAccountId(), spamLevel, spamDispose, picLevel);

		LOG.info("[doMigrateUserAttrsAndOptions] set hm antispam options success, AntiSpamLevel: {}, AntiSpamDispose: {}, PicturesSafeLevel: {}", spamLevel, spamDispose, picLevel);
	}

	private void doMigrateSignatures() throws Exception, DaoException {
		CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
		usRequest.setFilterHtml(false);
		CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();

		apiCaller.callFunc(usRequest, usResponse);
		// A null list returns before clearing, whereas an empty list still clears every existing
		// hm signature at line 213.
		if(usResponse.getSignList() == null) {
			LOG.info("[doMigrateUserAttrsAndOptions] account has not signature in cm");
			return;
		}

		Integer defaultIndex = null;
		List<CMDataSignature> cmSigList = usResponse.getSignList();
		List<Signature> signList = new ArrayList<Signature>(cmSigList.size());
		for(CMDataSignature cmSign : cmSigList) {
			Signature sign = new Signature();
			sign.setMailboxId(account.getMainAccountId());
			sign.setName(cmSign.getName());
			sign.setHtml(cmSign.isHtml());
			if(cmSign.isHtml())
				sign.setContent(cmSign.getContent());
			else
				sign.setContent("<pre>" + cmSign.getContent() + "</pre>");
			// Only the first default counts, so later signatures marked default are ignored.
			if(defaultIndex == null && cmSign.isDefault())
				defaultIndex = cmSigList.indexOf(cmSign);

			LOG.info("[doMigrateUserAttrsAndOptions] get cm signature, name: {}, isDefault: {}, isHtml: {}, content: {}", 
					cmSign.getName(), cmSign.isDefault(), cmSign.isHtml(), cmSign.getContent());

			signList.add(sign);
		}

		accountSrv.destroyAllSignatures(account.getMainAccountId());
		LOG.info("[doMigrateUserAttrsAndOptions] clear hm signatures");

		if(signList != null && !signList.isEmpty()) {
			signList = accountSrv.createSignatureForMigrate(account.getMainAccountId(), signList);
			if(defaultIndex != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The index comes from the cm list, so it is read from the created list at the
				// same position.
				map.put("signatureId", signList.get(defaultIndex).getId());
				mbSrv.updateMailSettings(account.getMainAccountId(), map);
			}
			LOG.info("[doMigrateUserAttrsAndOptions] add {} signatures into hm", signList.size());
		}
		else LOG.info("[doMigrateUserAttrsAndOptions] no signatures added into hm");
	}

	private static Rule convertCMRuleToHMRule(CMDataRule cmRule, String accountName, Map<Long, Folder> cmFid2hmFolder, String currentCmDomainName) throws Exception {
		LOG.info("[convertCMRuleToHMRule] ready to convert cm rule, id: {}", cmRule.getId());

		// 域名以 .hmail 结尾时，取去掉该后缀的原始域名
		String emailPostfix = currentCmDomainName == null ? null : "@" + currentCmDomainName;
		String originDomain = null;
		if (currentCmDomainName != null && currentCmDomainName.endsWith(".hmail")) {
			originDomain = currentCmDomainName.substring(0, currentCmDomainName.length() - ".hmail".length());

		} else {
			originDomain = currentCmDomainName;
		}
		
		int id = cmRule.getId();
		String name = escapse(cmRule.getName());
		Rule.RuleBuild ruleBb = Rule.RuleBuild.newBuild(name, id).addDisable(cmRule.isDisabled()).addContinue(cmRule.isContinue());

		List<CMDataRuleCondition> conditions = cmRule.getCondList();
		if(conditions != null && conditions.size() > 0) {
			// The dates are formatted with the JVM default time zone, so the day written can
			// differ from the stored instant's day in other zones.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

			for(CMDataRuleCondition cmCond : conditions) {
				SieveField field = str2Field.get(cmCond.getField());
				if(field == null)
					continue;

				Rule.Operator op = str2Operator.get(cmCond.getOperator());
				// An unmapped operator drops the whole rule (null is returned), while an unmapped
				// field at line 251 drops only that condition.
				if(op == null)
					return null;
				
				// Account conditions always use IN, whatever operator was mapped.
				if(field == SieveField.ACCOUNTS) {
					op = Rule.Operator.IN;
				}
				
				boolean isNot = false;
				// Negation comes from the raw operator text, on top of whatever operator "!=" or
				// "excludes" maps to.
				if("!=".equals(cmCond.getOperator()) || "excludes".equals(cmCond.getOperator())) {
					isNot = true;
				}

				Condition retCond = Condition.ConditionBuilder.newBuilder(field).addOp(op).build();
				retCond.setNot(isNot);
				if(cmCond instanceof CMDataRuleFromCondition)
				{
					CMDataRuleFromCondition fCond = (CMDataRuleFromCondition)cmCond;
					retCond.setIgnoreCase(fCond.isIgnoreCase());
					// 需要支持开头和结尾的通配符。
					retCond.addOperand(esacpseOprand(fCond.getOperator(), fCond.getOperand()));
				}
				else if(cmCond instanceof CMDataRuleNumCondition)
				{
					CMDataRuleNumCondition nCond = (CMDataRuleNumCondition)cmCond;
					retCond.addOperand(nCond.getOperand().toString());
				}
				else if(cmCond instanceof CMDataRuleDateCondition) {
					CMDataRuleDateCondition dCond = (CMDataRuleDateCondition)cmCond;
					if(dCond.getOperand() != null)
						retCond.addOperand(dateFormatter.format(dCond.getOperand()));
					if(dCond.getSecondOperand() != null)
						retCond.addOperand(dateFormatter.format(dCond.getSecondOperand()));
				}
				else if(cmCond instanceof CMDataRuleAccountCondition) {
					CMDataRuleAccountCondition aCond = (CMDataRuleAccountCondition)cmCond;
					List<String> accounts = aCond.getOperand();
					// An empty account list drops the condition entirely, because the continue
					// runs before addCondition.
					if(accounts == null || accounts.isEmpty()) 
						continue;
					for(String str : accounts) {
						//如果是原生用户则替换其后缀
						if(emailPostfix != null && str.length() > emailPostfix.length()) {
							int toffset = str.length() - emailPostfix.length();
							if(str.regionMatches(true, toffset, emailPostfix, 0, emailPostfix.length())) {
								str = str.substring(0, toffset) + "@" + originDomain;
							}
						}
						retCond.addOperand(str);
					}
				}
				else if(cmCond instanceof CMDataRuleStrCondition)
				{
					CMDataRuleStrCondition sCond = (CMDataRuleStrCondition)cmCond;
					retCond.setIgnoreCase(sCond.isIgnoreCase());
					// 需要支持开头和结尾的通配符。
					retCond.addOperand(esacpseOprand(sCond.getOperator(), sCond.getOperand()));
				}
				else
				{
					LOG.warn("[convertCMRuleToHMRule] unknown mail rule condition");
					continue;
				}
				LOG.info("[convertCMRuleToHMRule] converted rule condition: {}", retCond.toScript());
				ruleBb.addCondition(retCond);
			}
		}
		else LOG.warn("[convertCMRuleToHMRule] rule without condition");

		List<CMDataRuleAction> actions = cmRule.getActionList();
		if(actions != null)
		{
			for(CMDataRuleAction action : actions)
			{
				String type = action.getType();
				Map<String, Object> params = action.getParams();
				if(params == null)
					params = new HashMap<String, Object>();

				MailAction newAction = null;
				if("discard".equals(type))
				{
					newAction = new DiscardMailAction();
				}
				else if("reject".equals(type))
				{
					String content = (String) params.get("content");
					newAction = new RejectMailAction(content);
				}
				else if("forward".equals(type))
				{
					String target = (String) params.get("target");
					Boolean keepLocal = (Boolean) params.get("keepLocal");
					newAction = new RedirectMailAction(target);
					// When keepLocal is missing or true, a FileInto with folder id 1 is added
					// before the redirect, since the redirect is only added after the branch.
					if(!Boolean.FALSE.equals(keepLocal))
					{
						// 保留本地副本：在转发前加一条 FileInto action
						FileIntoMailAction fileIntoAction = new FileIntoMailAction(1); 
						ruleBb.addAction(fileIntoAction);
					}
				}
				else if("reply".equals(type))
				{
					String content = (String) params.get("content");
					newAction = new AutoReplyMailAction(content);
				}
				else if("move".equals(type))
				{
					Number target = (Number) params.get("target");
					// A missing move target is treated as cm folder 1.
					if(target == null)
					{
						target = 1;
						LOG.warn("[convertCMRuleToHMRule] move rule action without target, use inbox: {}", target);
					}
					Folder folder = cmFid2hmFolder.get(target.longValue());
					if(folder == null)
					{
						// A key mapped to null means the folder was expected but not migrated, and
						// this aborts the conversion. A key that is simply absent falls back to cm
						// folder 1's mapping.
						if(cmFid2hmFolder.containsKey(target.longValue()))
						{
							LOG.error("[convertCMRuleToHMRule] move rule action fail: migrate missed folder: {}", target);
							throw new Exception("convertCMRuleToHMRule_fail");
						}
						folder = cmFid2hmFolder.get(1L);
						LOG.warn("[convertCMRuleToHMRule] move rule action without target: missing target folder: {}, use inbox: {}", target, folder.getFolderId());
					}
					newAction = new FileIntoMailAction(folder.getFolderId());
				}
				else if("flags".equals(type))
				{
					Map value = MapUtils.getMap(params, "value");
					if(value == null) continue;
					Boolean read = MapUtils.getBool(value, "read");
					Boolean top = MapUtils.getBool(value, "top");
					String priority = MapUtils.getString(value, "priority");
					String label0 = MapUtils.getString(value, "label0");
					
					long mailflags = 0;
					// Any present value, true or false, sets the bit. Example: read and top
					// together give 0x40001.
					if(read != null)
						mailflags |= 1L;
					if(top != null)
						mailflags |= 0x40000L;
					if(mailflags != 0) {
						SetFlagAction flagAction = new SetFlagAction(mailflags);
						flagAction.setDisable(action.isDisabled());
						ruleBb.addAction(flagAction);
					}
					if(label0 != null) {
						// Label and priority go through Byte.parseByte, so values outside
						// -128..127 or non-numeric text throw NumberFormatException out of the
						// conversion.
						SetLabelAction labelAction = new SetLabelAction(Byte.parseByte(label0));
						labelAction.setDisable((action.isDisabled()));
						ruleBb.addAction(labelAction);
					}
					if(priority != null) {
						SetMailPriorityAction priorityAction = new SetMailPriorityAction(Byte.parseByte(priority));
						priorityAction.setDisable(action.isDisabled());
						ruleBb.addAction(priorityAction);
					}
					LOG.info("[convertCMRuleToHMRule] converted rule action, type: {}", type);
					// Flags produce their own actions, each carrying the source action's disabled
					// state. Continue skips the shared tail because newAction stays null here.
					continue;
				}
				else
				{
					LOG.warn("[convertCMRuleToHMRule] unsupported action type: {}", type);
					// Unknown action types are skipped and the rest of the rule is still kept.
					continue;
				}
				newAction.setDisable(action.isDisabled());
				LOG.info("[convertCMRuleToHMRule] converted rule action: {}", newAction.script());
				ruleBb.addAction(newAction);
			}
		}
		else LOG.warn("[convertCMRuleToHMRule] rule without action");

		return ruleBb.build();
	}

	private static String escapse(String str){
		if(str == null) return null;
		StringBuilder sb = new StringBuilder();
    	for(int i = 0; i < str.length(); i++){
    		char ch = str.charAt(i);
    		switch (ch) {
    		case '#':
    		case '@':
    		case '\\':
    			sb.append("\\").append(ch);
    			break;
    		default:
    			sb.append(ch);
    		}
    	}
    	return sb.toString();
    }
	
	private static String esacpseOprand(String operation, String operand) {
		if("startsWith".equals(operation)) {
			// Each literal '*' becomes four backslashes plus '*' (the Java literal is eight
			// backslash characters, halved by replaceAll's replacement escaping), and one
			// unescaped '*' is appended as the wildcard. Example: startsWith "a*b" gives a\\\\*b*.
			// Only startsWith and endsWith change the operand; every other operator returns it
			// unchanged.
			operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*");
			return operand + "*";
		} else if("endsWith".equals(operation)) {
			operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*");
			return "*" + operand;
		}
		return operand;
	}
}
