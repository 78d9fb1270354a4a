/*
 * Holds one table's publish settings: the names of three triggers, a publish-standard flag that
 * starts true, and insert, update and delete monitoring flags that start false. Each flag also has
 * a "No" getter and setter that negate it, so both forms read and write the same field.
 */
package com.lornelix.dits.integrate;

/**
 * 自动发布数据表描述集合
 */
public class TableBroadcastEdgeDescriptor extends BaseTableDataEdgeDescriptor implements Cloneable {

	private String insertTriggerName;
	private String updateTriggerName;
	private String deleteTriggerName;
	
	/**
	 * Starts true while the three monitoring flags start false, so a new descriptor publishes in
	 * standard form but watches no change type until a flag is set.
	 */
	private boolean publishStandard = true;

	private boolean insertMonitored = false, updateMonitored = false, deleteMonitored = false;

	public String getInsertTriggerName() {
		return insertTriggerName;
	}

	public void setInsertTriggerName(String insertTriggerName) {
		this.insertTriggerName = insertTriggerName;
	}

	public String getUpdateTriggerName() {
		return updateTriggerName;
	}

	public void setUpdateTriggerName(String updateTriggerName) {
		this.updateTriggerName = updateTriggerName;
	}

	public String getDeleteTriggerName() {
		return deleteTriggerName;
	}

	public void setDeleteTriggerName(String deleteTriggerName) {
		this.deleteTriggerName = deleteTriggerName;
	}

	@Override
	public TableBroadcastEdgeDescriptor clone() {
		// Overriding with the subclass as return type lets callers clone without casting; the copy
		// is whatever the superclass clone yields.
		return (TableBroadcastEdgeDescriptor) super.clone();
	}

	public boolean isPublishStandard() {
		return publishStandard;
	}
	
	public void setPublishStandard(boolean publishStandard) {
		this.publishStandard = publishStandard;
	}

	@Deprecated
	public boolean isNoPublishStandard() {
		return !isPublishStandard();
	}

	/**
	 * The parameter is the negated value despite its name: setNoPublishStandard(true) stores
	 * publishStandard as false, and isNoPublishStandard then returns true.
	 */
	@Deprecated
	public void setNoPublishStandard(boolean publishStandard) {
		setPublishStandard(!publishStandard);
	}

	public boolean isInsertMonitored() {
		return insertMonitored;
	}

	public void setInsertMonitored(boolean insertMonitored) {
		this.insertMonitored = insertMonitored;
	}

	public boolean isUpdateMonitored() {
		return updateMonitored;
	}

	public void setUpdateMonitored(boolean updateMonitored) {
		this.updateMonitored = updateMonitored;
	}

	public boolean isDeleteMonitored() {
		return deleteMonitored;
	}

	public void setDeleteMonitored(boolean deleteMonitored) {
		this.deleteMonitored = deleteMonitored;
	}
	
	/**
	 * Like the publish-standard pair, each No accessor below reads or writes the plain flag
	 * inverted, e.g. setNoInsertMonitored(false) leaves insertMonitored true.
	 */
	public boolean isNoInsertMonitored() {
		return !isInsertMonitored();
	}

	public void setNoInsertMonitored(boolean insertMonitored) {
		setInsertMonitored(!insertMonitored);
	}
	
	public boolean isNoUpdateMonitored() {
		return !isUpdateMonitored();
	}

	public void setNoUpdateMonitored(boolean updateMonitored) {
		setUpdateMonitored(!updateMonitored);
	}
	
	public boolean isNoDeleteMonitored() {
		return !isDeleteMonitored();
	}

	public void setNoDeleteMonitored(boolean deleteMonitored) {
		setDeleteMonitored(!deleteMonitored);
	}

	@Override
	public String toString() {
		// Puts the inherited id inside the parentheses of a fixed label, so a descriptor without
		// an id prints null there.
		return String.format("数据表发布集成(%s)", getId());
	}
}
