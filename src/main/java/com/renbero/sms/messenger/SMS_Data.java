/*
 * Plain field holder with no behaviour; m_filecnt sits beside five file-path fields, m_file_path1
 * to m_file_path5.
 */
package com.renbero.sms.messenger;

class SMS_Data {	

	String m_ID = "";
	String m_szPhone = "";
	String m_szCallback = "";
	String m_szMsg = "";
	String m_szText = "";
	int m_iMsgID;
	String m_MsgType;
	int m_filecnt;
	String m_file_path1;
	String m_file_path2;
	String m_file_path3;
	String m_file_path4;
	String m_file_path5;
	
}
