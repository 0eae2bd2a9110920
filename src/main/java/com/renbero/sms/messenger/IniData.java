/*
 * Holds the process configuration as public static strings shared by every class, each "" until
 * assigned; numbers and flags are kept as text, so callers compare strings, such as m_Thread_Run
 * against "1".
 */
package com.renbero.sms.messenger;

public class IniData
{
	public static String m_COMMONLOGFILE     = "";
	public static String m_SEND_LOGFILE      = "";
	public static String m_REPORT_LOGFILE    = "";
	
	public static String m_CONNECT_USER      = "";
	public static String m_CONNECT_PASSWORD  = "";

	
	public static String m_SEND_HOST         = "";
	public static String m_SEND_PORT         = "";
	public static String m_REPORT_HOST       = "";
	public static String m_REPORT_PORT       = "";
	
	// MMS 파일 업로드 서버 설정
    public static String m_FILEUPLOAD_HOST   = "";
    public static String m_FILEUPLOAD_PORT   = "";
    public static String m_FILEUPLOAD_FILENAME   = "";

	
	/**
	 * Compared without case against MYSQL, MSSQL and ORACLE to pick the catalog query in
	 * CreateAutoTB.
	 */
	public static String m_DB_NAME           = "";
	public static String m_DB_USER           = "";
	public static String m_DB_PASSWORD       = "";
	public static String m_DB_DRIVERS        = "";
	public static String m_DB_URL            = "";
	public static String m_SMS_TABLE_SEND    = "";
	public static String m_SMS_TABLE_LOG     = "";
	/**
	 * DAY and MONTH select dated log tables and UNUSE disables moving.
	 */
	public static String m_LOG_TABLE         = "";
	
	public static String m_SELECT_INTERVAL   = "";
	public static String	m_SOCKET_TIMEOUT = "";
	
	public static String m_TABLE_AUTO_CREATE = "";
	public static String m_Thread_Run        = "";
}
