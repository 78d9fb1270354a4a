package com.lornelix.dits;

public class BaseDitsContext implements DitsContext {
	
	private String systemCode;
	
	private String systemShortname;
	
	/**
	 * Kept as a plain string; nothing in this class resolves it.
	 */
	private String logWriter;
	
	private String logResolver;

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getSystemShortname() {
		return systemShortname;
	}

	public void setSystemShortname(String systemShortname) {
		this.systemShortname = systemShortname;
	}

	public String getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(String logWriter) {
		this.logWriter = logWriter;
	}

	public String getLogResolver() {
		return logResolver;
	}

	public void setLogResolver(String logResolver) {
		this.logResolver = logResolver;
	}

}
