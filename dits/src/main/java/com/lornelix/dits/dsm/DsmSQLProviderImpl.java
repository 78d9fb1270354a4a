/*
 * Turns SQL templates held in a DsmOriginalSQLs into runnable statements by putting
 * caller-supplied names in place of fixed template tokens such as DITS.DATA_MONITOR_LOG, DITS.NSM,
 * DATA_ID and the table and trigger tokens. The log-table create and drop methods do one direct
 * replacement. Each of the six trigger create/drop methods first asserts and trims its five
 * arguments and runs validateNames. It then marks every known token as a <token> placeholder
 * through wrapAllPlaceholders, and only after that replaces the placeholders one by one. The query
 * getters return template strings unchanged, and the template holder passed to the constructor is
 * the only state, which this class reads but never writes.
 */
package com.lornelix.dits.dsm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 数据监控SQL构建器实现类
 */
public class DsmSQLProviderImpl implements DsmSQLProvider {

	/**
	 * Source of every template array and query string; it is read on each call, so results reflect
	 * whatever it holds at that moment.
	 */
	private final DsmOriginalSQLs info;

	public DsmSQLProviderImpl(DsmOriginalSQLs sqlInfo) {
		this.info = sqlInfo;
	}

	@Override
	public String[] getDropMonitorLogSQLs(String monitorLogTable) {
		// Assert.hasText rejects null, empty and whitespace-only names with
		// IllegalArgumentException before any template is touched.
		Assert.hasText(monitorLogTable);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		List<String> returnSQLs = new ArrayList<String>(info.unDeployTableSQLs.length);
		for (String returnSQL : info.unDeployTableSQLs) {
			// The token is matched as a regex with its dot escaped, and quoteReplacement keeps any
			// $ or \ in the name literal; with monitorLogTable " MON.LOG_T ", every
			// DITS.DATA_MONITOR_LOG in each statement becomes MON.LOG_T.
			returnSQL = returnSQL.replaceAll(escapeDots("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable)); 
			returnSQLs.add(returnSQL); 
		}
		return returnSQLs.toArray(new String[0]);
	}

	@Override
	public String[] getCreateMonitorLogSQLs(String monitorLogTable) {
		Assert.hasText(monitorLogTable);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		List<String> returnSQLs = new ArrayList<String>(info.deployTableSQLs.length);
		for (String returnSQL : info.deployTableSQLs) {
			// Same substitution as the drop variant, applied to the deploy-table templates instead
			// of the undeploy ones.
			returnSQL = returnSQL.replaceAll(escapeDots("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable)); 
			returnSQLs.add(returnSQL); 
		}
		return returnSQLs.toArray(new String[0]);
	}
	
	/**
	 * Makes each dot match only a literal dot: unescaped, the pattern for DITS.NSM would also
	 * match DITSXNSM, because a bare dot matches any character.
	 */
	private String escapeDots(String name) {
		return name.replaceAll("\\.", "\\\\.");
	}
	
	/**
	 * Pattern for the wrapped form, e.g. DITS.NSM gives <DITS\.NSM>, which matches only the
	 * markers wrapAllPlaceholders produced.
	 */
	private String placeholderPattern(String name) {
		return wrapPlaceholder(escapeDots(name));
	}
	
	private String wrapPlaceholder(String pattern) {
		return "<" + pattern + ">";
	}
	
	// Marks the known names as <name> placeholders so later replacements cannot hit each other's results
	private String[] wrapAllPlaceholders(String[] sqls) {
		// A null template array fails here with IllegalArgumentException; an empty array yields an
		// empty result.
		Assert.notNull(sqls);
		List<String> returnList = new ArrayList<String>(sqls.length);
		
		for (String sql : sqls) {
			// The replacement is the unescaped name in angle brackets, e.g.
			// <DITS.DATA_MONITOR_LOG>; dots need no escaping there, because only $ and \ are
			// special in a replacement string.
			sql = sql.replaceAll(escapeDots("DITS.DATA_MONITOR_LOG"), wrapPlaceholder("DITS.DATA_MONITOR_LOG"));
			sql = sql.replaceAll(escapeDots("DITS.NSM"), wrapPlaceholder("DITS.NSM"));
			sql = sql.replaceAll(escapeDots("DITS.DATA_MONITOR_DTG"), wrapPlaceholder("DITS.DATA_MONITOR_DTG"));
			sql = sql.replaceAll(escapeDots("DITS.DATA_MONITOR_UTG"), wrapPlaceholder("DITS.DATA_MONITOR_UTG"));
			sql = sql.replaceAll(escapeDots("DITS.DATA_MONITOR_ITG"), wrapPlaceholder("DITS.DATA_MONITOR_ITG"));
			sql = sql.replaceAll(escapeDots("DITS.DATA_MONITOR_TB"), wrapPlaceholder("DITS.DATA_MONITOR_TB"));
			// The bare DATA_ID token has no schema prefix, and it is matched wherever those
			// letters occur in a template.
			sql = sql.replaceAll(escapeDots("DATA_ID"), wrapPlaceholder("DATA_ID"));
			
			returnList.add(sql);
		}
		return returnList.toArray(new String[0]);
	}
	
	/**
	 * Compares the already-trimmed names case-insensitively, so table ORDERS fails against a log
	 * table orders or a trigger Orders, with IllegalArgumentException from Assert.isTrue; only the
	 * table/log and table/trigger pairs are checked.
	 */
	protected void validateNames(String table, String dataid, String trigger, String monitorLogTable) {
		Assert.isTrue(!monitorLogTable.toLowerCase().equals(table.toLowerCase()), String.format("Well be monitor table \"%s\" must not equals to \"%s\"", table, monitorLogTable));
		Assert.isTrue(!table.toLowerCase().equals(trigger.toLowerCase()), String.format("Well be monitor table \"%s\" must not equals to \"%s\"", table, trigger));
	}

	@Override
	public String[] getCreateInsertMonitorSQLs(String table, String dataid, String trigger, String monitorLogTable, String logNS) {
		// Each argument must be non-null and contain a non-whitespace character, and the message
		// says which one is missing.
		Assert.hasText(table, "must have table name");
		Assert.hasText(dataid, "must have data identity");
		Assert.hasText(trigger, "must have trigger name");
		Assert.hasText(monitorLogTable, "must have minitor log table");
		Assert.hasText(logNS, "must have monitor log namespace");
		
		// Trimming comes after the text checks and before validateNames, so " T " and "t" count as
		// the same table there.
		table = StringUtils.trimWhitespace(table);
		dataid = StringUtils.trimWhitespace(dataid);
		trigger = StringUtils.trimWhitespace(trigger);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		logNS = StringUtils.trimWhitespace(logNS);
		
		validateNames(table, dataid, trigger, monitorLogTable);
		
		List<String> returnSQLs = new ArrayList<String>(info.deployTriggerInsertSQLs.length);
		
		// Wrapping first keeps substituted values out of later passes: a log table named
		// LOG_DATA_ID, put in first, is not hit by the DATA_ID pass, because that pass looks only
		// for <DATA_ID>.
		for (String returnSQL : wrapAllPlaceholders(info.deployTriggerInsertSQLs)) {
			// Order is log table, namespace, data id, monitored table, then the trigger name into
			// the ITG token; any <...> marker for a token this method does not fill stays in the
			// output as text.
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.NSM"), Matcher.quoteReplacement(logNS));

			returnSQL = returnSQL.replaceAll(placeholderPattern("DATA_ID"), Matcher.quoteReplacement(dataid));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_TB"), Matcher.quoteReplacement(table));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_ITG"), Matcher.quoteReplacement(trigger));
			
			returnSQLs.add(returnSQL);
		}
		
		return returnSQLs.toArray(new String[0]);
	}

	@Override
	public String[] getCreateUpdateMonitorSQLs(String table, String dataid, String trigger, String monitorLogTable, String logNS) {
		Assert.hasText(table);
		Assert.hasText(dataid);
		Assert.hasText(trigger);
		Assert.hasText(monitorLogTable);
		Assert.hasText(logNS);
		
		table = StringUtils.trimWhitespace(table);
		dataid = StringUtils.trimWhitespace(dataid);
		trigger = StringUtils.trimWhitespace(trigger);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		logNS = StringUtils.trimWhitespace(logNS);
		
		validateNames(table, dataid, trigger, monitorLogTable);
		
		List<String> returnSQLs = new ArrayList<String>(info.deployTriggerUpdateSQLs.length);
		// Same flow as the insert variant over the update templates, with the trigger name filling
		// the UTG token.
		for (String returnSQL : wrapAllPlaceholders(info.deployTriggerUpdateSQLs)) {
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.NSM"), Matcher.quoteReplacement(logNS));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DATA_ID"), Matcher.quoteReplacement(dataid));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_TB"), Matcher.quoteReplacement(table));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_UTG"), Matcher.quoteReplacement(trigger));
			returnSQLs.add(returnSQL);
		}
		return returnSQLs.toArray(new String[0]);
	}

	@Override
	public String[] getCreateDeleteMonitorSQLs(String table, String dataid, String trigger, String monitorLogTable, String logNS) {
		Assert.hasText(table);
		Assert.hasText(dataid);
		Assert.hasText(trigger);
		Assert.hasText(monitorLogTable);
		Assert.hasText(logNS);
		
		table = StringUtils.trimWhitespace(table);
		dataid = StringUtils.trimWhitespace(dataid);
		trigger = StringUtils.trimWhitespace(trigger);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		logNS = StringUtils.trimWhitespace(logNS);
		
		validateNames(table, dataid, trigger, monitorLogTable);
		
		List<String> returnSQLs = new ArrayList<String>(info.deployTriggerDeleteSQLs.length);
		// Delete templates: here the trigger name fills the DTG token.
		for (String returnSQL : wrapAllPlaceholders(info.deployTriggerDeleteSQLs)) {
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.NSM"), Matcher.quoteReplacement(logNS));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DATA_ID"), Matcher.quoteReplacement(dataid));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_TB"), Matcher.quoteReplacement(table));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_DTG"), Matcher.quoteReplacement(trigger));
			returnSQLs.add(returnSQL);
		}
		return returnSQLs.toArray(new String[0]);
	}
	
	@Override
	public String[] getDropInsertMonitorSQLs(String table, String dataid, String trigger, String monitorLogTable, String logNS) {
		Assert.hasText(table);
		Assert.hasText(dataid);
		Assert.hasText(trigger);
		Assert.hasText(monitorLogTable);
		Assert.hasText(logNS);
		
		table = StringUtils.trimWhitespace(table);
		dataid = StringUtils.trimWhitespace(dataid);
		trigger = StringUtils.trimWhitespace(trigger);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		logNS = StringUtils.trimWhitespace(logNS);
		
		validateNames(table, dataid, trigger, monitorLogTable);
		
		List<String> returnSQLs = new ArrayList<String>(info.unDeployTriggerInsertSQLs.length);
		
		// The drop variants repeat the create flow, including validateNames, over the undeploy
		// trigger templates with the same token-to-argument mapping.
		for (String returnSQL : wrapAllPlaceholders(info.unDeployTriggerInsertSQLs)) {
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.NSM"), Matcher.quoteReplacement(logNS));

			returnSQL = returnSQL.replaceAll(placeholderPattern("DATA_ID"), Matcher.quoteReplacement(dataid));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_TB"), Matcher.quoteReplacement(table));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_ITG"), Matcher.quoteReplacement(trigger));
			
			returnSQLs.add(returnSQL);
		}
		return returnSQLs.toArray(new String[0]);
	}

	@Override
	public String[] getDropUpdateMonitorSQLs(String table, String dataid, String trigger, String monitorLogTable, String logNS) {
		Assert.hasText(table);
		Assert.hasText(dataid);
		Assert.hasText(trigger);
		Assert.hasText(monitorLogTable);
		Assert.hasText(logNS);
		
		table = StringUtils.trimWhitespace(table);
		dataid = StringUtils.trimWhitespace(dataid);
		trigger = StringUtils.trimWhitespace(trigger);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		logNS = StringUtils.trimWhitespace(logNS);
		
		validateNames(table, dataid, trigger, monitorLogTable);
		
		List<String> returnSQLs = new ArrayList<String>(info.unDeployTriggerUpdateSQLs.length);
		for (String returnSQL : wrapAllPlaceholders(info.unDeployTriggerUpdateSQLs)) {
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.NSM"), Matcher.quoteReplacement(logNS));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DATA_ID"), Matcher.quoteReplacement(dataid));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_TB"), Matcher.quoteReplacement(table));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_UTG"), Matcher.quoteReplacement(trigger));
			
			returnSQLs.add(returnSQL);
		}
		return returnSQLs.toArray(new String[0]);
	}

	@Override
	public String[] getDropDeleteMonitorSQLs(String table, String dataid, String trigger, String monitorLogTable, String logNS) {
		Assert.hasText(table);
		Assert.hasText(dataid);
		Assert.hasText(trigger);
		Assert.hasText(monitorLogTable);
		Assert.hasText(logNS);
		
		table = StringUtils.trimWhitespace(table);
		dataid = StringUtils.trimWhitespace(dataid);
		trigger = StringUtils.trimWhitespace(trigger);
		monitorLogTable = StringUtils.trimWhitespace(monitorLogTable);
		logNS = StringUtils.trimWhitespace(logNS);
		
		validateNames(table, dataid, trigger, monitorLogTable);
		
		List<String> returnSQLs = new ArrayList<String>(info.unDeployTriggerDeleteSQLs.length);
		for (String returnSQL : wrapAllPlaceholders(info.unDeployTriggerDeleteSQLs)) {
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_LOG"), Matcher.quoteReplacement(monitorLogTable));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.NSM"), Matcher.quoteReplacement(logNS));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DATA_ID"), Matcher.quoteReplacement(dataid));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_TB"), Matcher.quoteReplacement(table));
			returnSQL = returnSQL.replaceAll(placeholderPattern("DITS.DATA_MONITOR_DTG"), Matcher.quoteReplacement(trigger));
			returnSQLs.add(returnSQL);
		}
		return returnSQLs.toArray(new String[0]);
	}

	@Override
	public String getConnectValidateSQL() {
		// The query getters return the stored template text as is, with no token substitution or
		// trimming.
		return info.connValidateSQL;
	}

	@Override
	public String getReturnSchemasSQL() {
		return info.allSchemaSQL;
	}

	@Override
	public String getReturnTablesSQL() {
		return info.allTableSQL;
	}

	@Override
	public String getReturnTriggersSQL() {
		return info.allTriggerSQL;
	}

	@Override
	public String getReturnViewsSQL() {
		return info.allViewSQL;
	}

}
