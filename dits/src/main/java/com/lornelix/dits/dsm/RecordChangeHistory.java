/*
 * Holds one recorded data change: a sequence id, the table name, the DataAction, key data, an
 * enabled flag and when the change happened, all exposed through plain getters and setters.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.message.DataAction;

import java.util.Date;

/**
 * 数据监控数据记录
 */
public class RecordChangeHistory {

	private long sid;

	private String tableName;

	private DataAction option;

	private String keyData;
	
	private boolean enabled;
	
	private Date optionTime;

	public long getSid() {
		return sid;
	}

	public String getKeyData() {
		return keyData;
	}

	public String getTableName() {
		return tableName;
	}

	public DataAction getOption() {
		return option;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSid(long id) {
		this.sid = id;
	}

	public void setKeyData(String data) {
		// Leading and trailing whitespace is trimmed, and null is stored as null; setTableName
		// does the same.
		this.keyData = (data == null) ? data : data.trim();
	}

	public void setTableName(String name) {
		this.tableName = (name == null) ? name : name.trim();
	}

	/**
	 * The action is written through setTableOption but read back through getOption.
	 */
	public void setTableOption(DataAction option) {
		this.option = option;				
	}

	public Date getOptionTime() {
		return optionTime;
	}

	public void setOptionTime(Date optionTime) {
		this.optionTime = optionTime;
	}

}
