/*
 * One received report, filled by ReportProcess and written out by ReportManager.
 */
package com.renbero.sms.messenger;

class SMSReport_Data {
	int m_rstate;
	String m_telecom = "";
	String m_delivertime = "";
	int m_SN; 
}
