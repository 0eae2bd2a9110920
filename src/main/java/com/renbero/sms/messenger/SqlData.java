package com.renbero.sms.messenger;

/**
 * Static SQL text shared by every thread. Each field starts as an empty string, so it must be
 * assigned before the statement using it runs. The day and month log variants are separate fields
 * from the base log ones.
 */
public class SqlData {


	public static String m_gettime = ""; 

	public static String m_create_send_table = "";  //SEND 테이블 생성
	public static String m_create_log_table = "";  //로그 테이블 생성
	public static String m_create_log_table_day = "";  //로그 테이블 생성
	public static String m_create_log_table_month = "";  //로그 테이블 생성
	public static String m_create_send_table_indexes = "";
	public static String m_create_log_table_indexes = "";
	public static String m_create_log_table_indexes_day = "";
	public static String m_create_log_table_indexes_month = "";
	
	public static String m_select_data_to_send = ""; 	//전송할 데이터 셀렉트
	public static String m_update_on_submit = "";   //접수상태 변경
	public static String m_update_result = "";  //결과상태 변경
	public static String m_select_data_to_move = "";  //전송완료된 데이터 셀렉트
	public static String m_insert_into_msg_log = ""; //전송완료된 데이터 로그테이블로 푸쉬
	public static String m_insert_into_msg_log_day = ""; //전송완료된 데이터 로그테이블로 푸쉬
	public static String m_insert_into_msg_log_month = ""; //전송완료된 데이터 로그테이블로 푸쉬
	public static String m_delete_from_send_table = ""; 	//전송테이블 전송완료된 데이터 삭제
	public static String m_send_skip_data = "";
		
}
