/*
 * Turns a text stream of SQL into named sections marked by "--" comment lines and returns them as
 * a DsmOriginalSQLs instance. parse hands the stream to doParse, which reads every line and takes
 * the first line as a product key. It walks the remaining lines with three pieces of state: the
 * current section type (DEPLOY, UNDEPLOY or SELECT), its sub-kind, and a buffer of lines. Each
 * recognised marker line files the buffered text under the section it belongs to and opens a new
 * one, and the open section is filed after the last line. Every section kind must then be present
 * before the instance is filled in.
 */
package com.lornelix.dits.dsm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Instances are built only by parse; the fields hold SQL text exactly as written in the stream,
 * line by line, each line ending in "\n".
 */
public class DsmOriginalSQLs {

	/**
	 * sql文本中包含的段落注释标识
	 */
	public static final String CommentSymbol = "--";
	/**
	 * Section types: a marker is "--", a type keyword, then a sub-kind keyword, with optional
	 * whitespace between them, e.g. "-- DEPLOY TABLE", "-- UNDEPLOY TRIGGER UPDATE" or "-- SELECT
	 * VIEW".
	 */
	public static final String DeploySegment = "DEPLOY";
	public static final String UnDeploySegment = "UNDEPLOY";
	public static final String SelectSegment = "SELECT";

	/**
	 * Under DEPLOY and UNDEPLOY, TRIGGER must be followed by INSERT, DELETE or UPDATE to be
	 * recognised; under SELECT it stands alone.
	 */
	public static final String TriggerSegment = "TRIGGER";
	public static final String TriggerSegmentInsert = "INSERT";
	public static final String TriggerSegmentDelete = "DELETE";
	public static final String TriggerSegmentUpdate = "UPDATE";

	/**
	 * TABLE is a valid sub-kind under all three types; VALIDATE, SCHEMA and VIEW are recognised
	 * only under SELECT.
	 */
	public static final String TableSegment = "TABLE";
	public static final String ValidateSegment = "VALIDATE";
	public static final String SchemaSegment = "SCHEMA";
	public static final String ViewSegment = "VIEW";

	/**
	 * Initial value of both the section type and the sub-kind, and the sub-kind given to a marker
	 * whose keywords are not recognised.
	 */
	public static final String UnknownSegment = "UNKOWN";

	public class Constants {
		public static final String MonitorLogTable = "DITS.DATA_MONITOR_LOG";
		public static final String MonitorLogNS = "DITS.NSM";
		public static final String DeleteTrigger = "DITS.DATA_MONITOR_DTG";
		public static final String UpdateTrigger = "DITS.DATA_MONITOR_UTG";
		public static final String InsertTrigger = "DITS.DATA_MONITOR_ITG";
		public static final String MonitoredTable = "DITS.DATA_MONITOR_TB";
		public static final String MonitoredDataId = "DATA_ID";
	}

	/**
	 * Each element is the full text of one DEPLOY TRIGGER DELETE section, in file order; several
	 * sections of the same kind give several elements.
	 */
	public String[] deployTriggerDeleteSQLs = null;
	public String[] deployTriggerUpdateSQLs = null;
	public String[] deployTriggerInsertSQLs = null;
	public String[] deployTableSQLs = null;

	/**
	 * Same layout as the deploy arrays, filled from UNDEPLOY sections.
	 */
	public String[] unDeployTriggerDeleteSQLs = null;
	public String[] unDeployTriggerUpdateSQLs = null;
	public String[] unDeployTriggerInsertSQLs = null;
	public String[] unDeployTableSQLs = null;

	/**
	 * Single SQL texts from SELECT sections; if a kind appears more than once, the last non-blank
	 * section wins.
	 */
	public String allSchemaSQL = null;
	public String connValidateSQL = null;
	public String allTableSQL = null;
	public String allTriggerSQL = null;
	public String allViewSQL = null;

	/**
	 * The first line of the stream, trimmed, minus its first two characters.
	 */
	private String sqlSupportProduct = null;

	/**
	 * Private so that instances come only from doParse, after every section has passed its checks.
	 */
	private DsmOriginalSQLs() {
		super();
	}

	public String getSqlSupportProduct() {
		return sqlSupportProduct;
	}

	/**
	 * 解析文字流
	 */
	public static DsmOriginalSQLs parse(InputStream ios) throws IOException {
		// The stream is read to its end but not closed here, so the caller keeps ownership of it.
		return doParse(ios);
	}

	@SuppressWarnings("unchecked")
	private static DsmOriginalSQLs doParse(InputStream ios) throws IOException {
		// A null stream fails here with IllegalArgumentException, as do all later Assert checks.
		Assert.notNull(ios);

		List<String> _deployTriggerInsertSQLs = new LinkedList<String>();
		List<String> _deployTriggerUpdateSQLs = new LinkedList<String>();
		List<String> _deployTriggerDeleteSQLs = new LinkedList<String>();
		List<String> _deployTableSQLs = new LinkedList<String>();

		List<String> _unDeployTriggerInsertSQLs = new LinkedList<String>();
		List<String> _unDeployTriggerUpdateSQLs = new LinkedList<String>();
		List<String> _unDeployTriggerDeleteSQLs = new LinkedList<String>();
		List<String> _unDeployTableSQLs = new LinkedList<String>();

		String _allSchemaSQL = null;
		String _connValidateSQL = null;
		String _allTableSQL = null;

		String _allTriggerSQL = null;
		String _allViewSQL = null;

		// Text of the section currently open; replaced by a fresh buffer at each recognised
		// marker.
		StringBuffer lastSQLs = new StringBuffer();

		// Sub-kind of the open section, e.g. TABLE, INSERT or SCHEMA.
		String lastSQLId = UnknownSegment;

		// Type of the open section; it stays UNKOWN until the first marker, so any text before
		// that marker is dropped at the first flush.
		String lastSQLTpId = UnknownSegment;

		// Uses the platform default charset; line endings are not kept, which is why "\n" is
		// appended to each stored line.
		List<String> sqlLines = IOUtils.readLines(ios);
		// An empty stream stops here.
		Assert.notEmpty(sqlLines);
		Assert.isTrue(sqlLines.size() > 0, "must have more lines");

		// After trimming, the first CommentSymbol.length() characters are dropped without checking
		// what they are, so "--MYDB" gives "MYDB" and "-- MYDB" gives " MYDB".
		String _sqlSupportProduct = sqlLines.get(0).trim().substring(CommentSymbol.length());
		for (int i = 1; i < sqlLines.size(); i++) {

			String sqlLine = sqlLines.get(i);

			// Untrimmed copy; this is what gets stored, so section text keeps its indentation.
			String oSqlLine = sqlLine;

			sqlLine = StringUtils.trimLeadingWhitespace(sqlLine);

			// Only lines whose first non-blank characters are "--" can be markers; keyword
			// matching is by case-sensitive prefix, so "-- deploy table" is plain content.
			if (sqlLine.startsWith(CommentSymbol)) {
				sqlLine = StringUtils.trimLeadingWhitespace(sqlLine.substring(CommentSymbol.length()));
				// UNDEPLOY does not begin with DEPLOY, so the order of these three tests does not
				// change which branch a line takes.
				if (sqlLine.startsWith(DeploySegment)) {
					String newLastSQLId = UnknownSegment;
					sqlLine = StringUtils.trimLeadingWhitespace(sqlLine.substring(DeploySegment.length()));
					// A prefix test, so "TABLES" also counts as TABLE.
					if (sqlLine.startsWith(TableSegment)) {
						newLastSQLId = TableSegment;
					} else if (sqlLine.startsWith(TriggerSegment)) {
						sqlLine = StringUtils.trimLeadingWhitespace(sqlLine.substring(TriggerSegment.length()));
						if (sqlLine.startsWith(TriggerSegmentInsert)) {
							newLastSQLId = TriggerSegmentInsert;
						} else if (sqlLine.startsWith(TriggerSegmentDelete)) {
							newLastSQLId = TriggerSegmentDelete;
						} else if (sqlLine.startsWith(TriggerSegmentUpdate)) {
							newLastSQLId = TriggerSegmentUpdate;
						}
					}

					// A recognised marker closes the open section, filed by the old type and
					// sub-kind. Example: "-- DEPLOY TABLE", two CREATE lines, then "-- DEPLOY
					// TRIGGER INSERT" adds the two lines to _deployTableSQLs and opens an INSERT
					// section.
					if (!UnknownSegment.equals(newLastSQLId)) {
						// Blank-only sections are skipped, but the stored value is the untrimmed
						// buffer, with its leading whitespace and trailing "\n".
						String txtLastSQL = StringUtils.trimWhitespace(lastSQLs.toString());
						if (StringUtils.hasText(txtLastSQL)) {
							// A type and sub-kind pair with no branch here, such as the initial
							// UNKOWN type, discards the text.
							if (DeploySegment.equals(lastSQLTpId)) {
								if (TriggerSegmentInsert.equals(lastSQLId)) {
									_deployTriggerInsertSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
									_deployTriggerUpdateSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentDelete.equals(lastSQLId)) {
									_deployTriggerDeleteSQLs.add(lastSQLs.toString());
								} else if (TableSegment.equals(lastSQLId)) {
									_deployTableSQLs.add(lastSQLs.toString());
								}
							} else if (UnDeploySegment.equals(lastSQLTpId)) {
								if (TriggerSegmentInsert.equals(lastSQLId)) {
									_unDeployTriggerInsertSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
									_unDeployTriggerUpdateSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentDelete.equals(lastSQLId)) {
									_unDeployTriggerDeleteSQLs.add(lastSQLs.toString());
								} else if (TableSegment.equals(lastSQLId)) {
									_unDeployTableSQLs.add(lastSQLs.toString());
								}
							} else if (SelectSegment.equals(lastSQLTpId)) {
								// SELECT sections fill a single variable, so a later one replaces
								// an earlier one.
								if (TableSegment.equals(lastSQLId)) {
									_allTableSQL = lastSQLs.toString();
								} else if (ValidateSegment.equals(lastSQLId)) {
									_connValidateSQL = lastSQLs.toString();
								} else if (SchemaSegment.equals(lastSQLId)) {
									_allSchemaSQL = lastSQLs.toString();
								} else if (TriggerSegment.equals(lastSQLId)) {
									_allTriggerSQL = lastSQLs.toString();
								} else if (ViewSegment.equals(lastSQLId)) {
									_allViewSQL = lastSQLs.toString();
								}
							}
						}
						// The marker line itself is not added to the new buffer.
						lastSQLTpId = DeploySegment;
						lastSQLId = newLastSQLId;
						lastSQLs = new StringBuffer();
					} else {
						// 注释中包含的多余分割符号，理解成多余内容
						lastSQLs.append(oSqlLine).append("\n");
					}

				} else if (sqlLine.startsWith(UnDeploySegment)) {

					sqlLine = StringUtils.trimLeadingWhitespace(sqlLine.substring(UnDeploySegment.length()));

					// Same sub-kinds and same flush as the DEPLOY branch; only the type recorded
					// for the new section differs.
					String newLastSQLId = UnknownSegment;
					if (sqlLine.startsWith(TableSegment)) {
						newLastSQLId = TableSegment;
					} else if (sqlLine.startsWith(TriggerSegment)) {
						sqlLine = StringUtils.trimLeadingWhitespace(sqlLine.substring(TriggerSegment.length()));
						if (sqlLine.startsWith(TriggerSegmentInsert)) {
							newLastSQLId = TriggerSegmentInsert;
						} else if (sqlLine.startsWith(TriggerSegmentDelete)) {
							newLastSQLId = TriggerSegmentDelete;
						} else if (sqlLine.startsWith(TriggerSegmentUpdate)) {
							newLastSQLId = TriggerSegmentUpdate;
						}
					}

					if (!UnknownSegment.equals(newLastSQLId)) {
						String txtLastSQL = StringUtils.trimWhitespace(lastSQLs.toString());
						if (StringUtils.hasText(txtLastSQL)) {
							if (DeploySegment.equals(lastSQLTpId)) {
								if (TriggerSegmentInsert.equals(lastSQLId)) {
									_deployTriggerInsertSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
									_deployTriggerUpdateSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentDelete.equals(lastSQLId)) {
									_deployTriggerDeleteSQLs.add(lastSQLs.toString());
								} else if (TableSegment.equals(lastSQLId)) {
									_deployTableSQLs.add(lastSQLs.toString());
								}
							} else if (UnDeploySegment.equals(lastSQLTpId)) {
								if (TriggerSegmentInsert.equals(lastSQLId)) {
									_unDeployTriggerInsertSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
									_unDeployTriggerUpdateSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentDelete.equals(lastSQLId)) {
									_unDeployTriggerDeleteSQLs.add(lastSQLs.toString());
								} else if (TableSegment.equals(lastSQLId)) {
									_unDeployTableSQLs.add(lastSQLs.toString());
								}
							} else if (SelectSegment.equals(lastSQLTpId)) {
								if (TableSegment.equals(lastSQLId)) {
									_allTableSQL = lastSQLs.toString();
								} else if (ValidateSegment.equals(lastSQLId)) {
									_connValidateSQL = lastSQLs.toString();
								} else if (SchemaSegment.equals(lastSQLId)) {
									_allSchemaSQL = lastSQLs.toString();
								} else if (TriggerSegment.equals(lastSQLId)) {
									_allTriggerSQL = lastSQLs.toString();
								} else if (ViewSegment.equals(lastSQLId)) {
									_allViewSQL = lastSQLs.toString();
								}
							}
						}
						// Sections opened from here on are filed into the _unDeploy lists.
						lastSQLTpId = UnDeploySegment;
						lastSQLId = newLastSQLId;
						lastSQLs = new StringBuffer();
					} else {
						// 注释中包含的多余分割符号，理解成多余内容
						lastSQLs.append(oSqlLine).append("\n");
					}

				} else if (sqlLine.startsWith(SelectSegment)) {

					String newLastSQLId = UnknownSegment;
					// SELECT has its own sub-kinds; TRIGGER here takes no suffix, so "-- SELECT
					// TRIGGER INSERT" still yields TRIGGER.
					sqlLine = StringUtils.trimLeadingWhitespace(sqlLine.substring(SelectSegment.length()));

					if (sqlLine.startsWith(SchemaSegment)) {
						newLastSQLId = SchemaSegment;
					} else if (sqlLine.startsWith(TableSegment)) {
						newLastSQLId = TableSegment;
					} else if (sqlLine.startsWith(ValidateSegment)) {
						newLastSQLId = ValidateSegment;
					} else if (sqlLine.startsWith(TriggerSegment)) {
						newLastSQLId = TriggerSegment;
					} else if (sqlLine.startsWith(ViewSegment)) {
						newLastSQLId = ViewSegment;
					}

					// Same flush as in the other two branches.
					if (!UnknownSegment.equals(newLastSQLId)) {
						String txtLastSQL = StringUtils.trimWhitespace(lastSQLs.toString());
						if (StringUtils.hasText(txtLastSQL)) {
							if (DeploySegment.equals(lastSQLTpId)) {
								if (TriggerSegmentInsert.equals(lastSQLId)) {
									_deployTriggerInsertSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
									_deployTriggerUpdateSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentDelete.equals(lastSQLId)) {
									_deployTriggerDeleteSQLs.add(lastSQLs.toString());
								} else if (TableSegment.equals(lastSQLId)) {
									_deployTableSQLs.add(lastSQLs.toString());
								}
							} else if (UnDeploySegment.equals(lastSQLTpId)) {
								if (TriggerSegmentInsert.equals(lastSQLId)) {
									_unDeployTriggerInsertSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
									_unDeployTriggerUpdateSQLs.add(lastSQLs.toString());
								} else if (TriggerSegmentDelete.equals(lastSQLId)) {
									_unDeployTriggerDeleteSQLs.add(lastSQLs.toString());
								} else if (TableSegment.equals(lastSQLId)) {
									_unDeployTableSQLs.add(lastSQLs.toString());
								}
							} else if (SelectSegment.equals(lastSQLTpId)) {
								if (TableSegment.equals(lastSQLId)) {
									_allTableSQL = lastSQLs.toString();
								} else if (ValidateSegment.equals(lastSQLId)) {
									_connValidateSQL = lastSQLs.toString();
								} else if (SchemaSegment.equals(lastSQLId)) {
									_allSchemaSQL = lastSQLs.toString();
								} else if (TriggerSegment.equals(lastSQLId)) {
									_allTriggerSQL = lastSQLs.toString();
								} else if (ViewSegment.equals(lastSQLId)) {
									_allViewSQL = lastSQLs.toString();
								}
							}
						}
						lastSQLTpId = SelectSegment;
						lastSQLId = newLastSQLId;
						lastSQLs = new StringBuffer();
					} else {
						// 注释中包含的多余分割符号，理解成多余内容
						lastSQLs.append(oSqlLine).append("\n");
					}

				} else {
					// 注释中如果不标示部署类型，那么理解成多余注释
					lastSQLs.append(oSqlLine).append("\n");
				}
			} else {
				// 普通SQL行，追加到当前段落
				if (lastSQLs != null) {
					// Plain SQL line, kept as written, blank lines included.
					lastSQLs.append(oSqlLine).append("\n");
				}
			}

		}

		// The last section has no following marker, so it is filed here with the same routing; if
		// no marker was ever recognised, lastSQLId is still UNKOWN and nothing is filed.
		if (!UnknownSegment.equals(lastSQLId) && StringUtils.hasText(StringUtils.trimWhitespace(lastSQLs.toString()))) {
			if (DeploySegment.equals(lastSQLTpId)) {
				if (TriggerSegmentInsert.equals(lastSQLId)) {
					_deployTriggerInsertSQLs.add(lastSQLs.toString());
				} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
					_deployTriggerUpdateSQLs.add(lastSQLs.toString());
				} else if (TriggerSegmentDelete.equals(lastSQLId)) {
					_deployTriggerDeleteSQLs.add(lastSQLs.toString());
				} else if (TableSegment.equals(lastSQLId)) {
					_deployTableSQLs.add(lastSQLs.toString());
				}
			} else if (UnDeploySegment.equals(lastSQLTpId)) {
				if (TriggerSegmentInsert.equals(lastSQLId)) {
					_unDeployTriggerInsertSQLs.add(lastSQLs.toString());
				} else if (TriggerSegmentUpdate.equals(lastSQLId)) {
					_unDeployTriggerUpdateSQLs.add(lastSQLs.toString());
				} else if (TriggerSegmentDelete.equals(lastSQLId)) {
					_unDeployTriggerDeleteSQLs.add(lastSQLs.toString());
				} else if (TableSegment.equals(lastSQLId)) {
					_unDeployTableSQLs.add(lastSQLs.toString());
				}
			} else if (SelectSegment.equals(lastSQLTpId)) {
				if (TableSegment.equals(lastSQLId)) {
					_allTableSQL = lastSQLs.toString();
				} else if (ValidateSegment.equals(lastSQLId)) {
					_connValidateSQL = lastSQLs.toString();
				} else if (SchemaSegment.equals(lastSQLId)) {
					_allSchemaSQL = lastSQLs.toString();
				} else if (TriggerSegment.equals(lastSQLId)) {
					_allTriggerSQL = lastSQLs.toString();
				} else if (ViewSegment.equals(lastSQLId)) {
					_allViewSQL = lastSQLs.toString();
				}
			}
		}

		// Each of the eight DEPLOY and UNDEPLOY kinds needs at least one non-blank section; a
		// missing one fails with IllegalArgumentException carrying the message shown.
		Assert.notEmpty(_deployTriggerInsertSQLs, "not have create insert trigger sql");
		Assert.notEmpty(_deployTriggerUpdateSQLs, "not have create update trigger sql");
		Assert.notEmpty(_deployTriggerDeleteSQLs, "not have create delete trigger sql");
		Assert.notEmpty(_deployTableSQLs, "not have create table sql");

		Assert.notEmpty(_unDeployTriggerInsertSQLs, "not have drop insert trigger sql");
		Assert.notEmpty(_unDeployTriggerUpdateSQLs, "not have drop update trigger sql");
		Assert.notEmpty(_unDeployTriggerDeleteSQLs, "not have drop delete trigger sql");
		Assert.notEmpty(_unDeployTableSQLs, "not have drop table sql");

		// Each of the five SELECT kinds needs a section with text.
		Assert.hasText(_allSchemaSQL, "not have select schema sql");
		Assert.hasText(_allTableSQL, "not have select table sql");

		Assert.hasText(_connValidateSQL, "not have validate connection sql");

		Assert.hasText(_allTriggerSQL, "not have select trigger sql");
		Assert.hasText(_allViewSQL, "not have select view sql");

		// Checked only after the whole body is parsed, so a blank header is reported after all
		// sections have passed.
		Assert.hasText(_sqlSupportProduct, "not have primary key for support db product");

		// The lists become arrays in file order.
		DsmOriginalSQLs info = new DsmOriginalSQLs();
		info.deployTriggerInsertSQLs = _deployTriggerInsertSQLs.toArray(new String[0]);
		info.deployTriggerUpdateSQLs = _deployTriggerUpdateSQLs.toArray(new String[0]);
		info.deployTriggerDeleteSQLs = _deployTriggerDeleteSQLs.toArray(new String[0]);
		info.deployTableSQLs = _deployTableSQLs.toArray(new String[0]);
		info.unDeployTriggerInsertSQLs = _unDeployTriggerInsertSQLs.toArray(new String[0]);
		info.unDeployTriggerUpdateSQLs = _unDeployTriggerUpdateSQLs.toArray(new String[0]);
		info.unDeployTriggerDeleteSQLs = _unDeployTriggerDeleteSQLs.toArray(new String[0]);
		info.unDeployTableSQLs = _unDeployTableSQLs.toArray(new String[0]);

		info.allSchemaSQL = _allSchemaSQL;
		info.allTableSQL = _allTableSQL;
		info.connValidateSQL = _connValidateSQL;

		info.allTriggerSQL = _allTriggerSQL;
		info.allViewSQL = _allViewSQL;

		info.sqlSupportProduct = _sqlSupportProduct;
		return info;
	}

	@Override
	public String toString() {
		// Includes all eight statement arrays through Arrays.toString, the schema, validation and
		// table queries, and the product key.
		return "DsmSQLInfo [deployTriggerDeleteSQLs=" + Arrays.toString(deployTriggerDeleteSQLs)
				+ ", deployTriggerUpdateSQLs=" + Arrays.toString(deployTriggerUpdateSQLs)
				+ ", deployTriggerInsertSQLs=" + Arrays.toString(deployTriggerInsertSQLs) + ", deployTableSQLs="
				+ Arrays.toString(deployTableSQLs) + ", unDeployTriggerDeleteSQLs="
				+ Arrays.toString(unDeployTriggerDeleteSQLs) + ", unDeployTriggerUpdateSQLs="
				+ Arrays.toString(unDeployTriggerUpdateSQLs) + ", unDeployTriggerInsertSQLs="
				+ Arrays.toString(unDeployTriggerInsertSQLs) + ", unDeployTableSQLs="
				+ Arrays.toString(unDeployTableSQLs) + ", allSchemaSQL=" + allSchemaSQL + ", connValidateSQL="
				+ connValidateSQL + ", allTableSQL="
				+ allTableSQL + ", sqlSupportProduct=" + sqlSupportProduct + "]";
	}

}
