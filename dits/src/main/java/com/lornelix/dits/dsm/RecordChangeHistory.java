package com.lornelix.dits.dsm;

import com.lornelix.dits.message.DataAction;

import java.util.Date;

/**
 * 数据监控数据记录
 */
public class RecordChangeHistory {

	private long sid;

	private String tbname;

	private DataAction tboption;

	private String tbdata;
	
	private boolean enabled;
	
	private Date optionTime;

	public long getSid() {
		return sid;
	}

	public String getKeyData() {
		return tbdata;
	}

	public String getTableName() {
		return tbname;
	}

	public DataAction getOption() {
		return tboption;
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
		// Null stays null. Any other value is trimmed, so the key data never keeps surrounding
		// whitespace.
		this.tbdata = (data == null) ? data : data.trim();
	}

	public void setTableName(String name) {
		// Same rule as the key data: null is kept, anything else is trimmed.
		this.tbname = (name == null) ? name : name.trim();
	}

	public void setTableOption(DataAction option) {
		this.tboption = option;				
	}

	public Date getOptionTime() {
		return optionTime;
	}

	public void setOptionTime(Date optionTime) {
		this.optionTime = optionTime;
	}

}
