/*
 * Loads the database-specific SQL statements from an XML file under ./cfg/dbschema into SqlData's
 * static fields. The file is chosen from IniData.m_DB_NAME, so ReadIniFile must have run first.
 * Each sql element's id selects the field, and its text is assembled from its element children.
 * Table-name and parameter placeholders are then filled from IniData. Any parse or lookup failure
 * is thrown to the caller.
 */
package com.renbero.sms.messenger;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadSQLData {
	
	
	/**
	 * XML화일 읽기
	 */
	public void LoadSMSXMLFile() throws Exception 
    {
		File file = null;
		// MYSQL and MSSQL match in any case; any other name, including a misspelled one, loads the
		// Oracle file. A null DB.NAME throws here.
		if(IniData.m_DB_NAME.equalsIgnoreCase("MYSQL")) {
			file = new File("." + File.separator + "cfg" + File.separator + "dbschema" + File.separator + "sql-sms-mysql.xml");
			
		}else if(IniData.m_DB_NAME.equalsIgnoreCase("MSSQL")){
			file = new File("." + File.separator + "cfg" + File.separator + "dbschema" + File.separator + "sql-sms-mssql.xml");
			
		}else {
			file = new File("." + File.separator + "cfg" + File.separator + "dbschema" + File.separator + "sql-sms-oracle.xml");
			
		}
		
		DocumentBuilderFactory docBuildFact =DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		docBuildFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuildFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder  docBuild = docBuildFact.newDocumentBuilder();

		Document doc = docBuild.parse(file);
		// normalize text representation
		
		doc.getDocumentElement().normalize();

		// Elements are visited in document order; if two share an id, the later one overwrites the
		// earlier field.
		NodeList sqllist = doc.getElementsByTagName("sql");

		for (int i = 0 ; i < sqllist.getLength(); i++) {
			
			Node sqlNode = sqllist.item(i);
			NamedNodeMap sqlNodeAttrs = sqlNode.getAttributes();

			// Each sql element needs an id attribute; without one, getNamedItem returns null and
			// this call throws.
			String childID = sqlNodeAttrs.getNamedItem("id").getNodeValue();

			NodeList sqlChildNodes = sqlNode.getChildNodes();

			String childtemp = "";
			for (int k = 0; k < sqlChildNodes.getLength(); ++k) {
				Node sqlChild = sqlChildNodes.item(k);

				if (sqlChild.getNodeType() == Node.ELEMENT_NODE) {
					// Only element children count, and from each the value of its second child
					// node is taken. These values are joined in order with no separator. An
					// element child with fewer than two child nodes makes item(1) return null, and
					// this line throws.
					childtemp = childtemp + sqlChild.getChildNodes().item(1).getNodeValue();
				}
			}

			// Ids are matched in any case; unknown ids are read but stored nowhere.
			if (childID.equalsIgnoreCase("gettime")) {
				SqlData.m_gettime = childtemp.trim();
			} else if (childID.equalsIgnoreCase("create_send_table")) {
				SqlData.m_create_send_table = childtemp.trim();
			} else if (childID.equalsIgnoreCase("create_log_table")) {
				SqlData.m_create_log_table = childtemp.trim();
			} else if (childID.equalsIgnoreCase("create_send_table_index")) {
				SqlData.m_create_send_table_indexes = childtemp.trim();
			} else if (childID.equalsIgnoreCase("create_log_table_index")) {
				SqlData.m_create_log_table_indexes = childtemp.trim();
			} else if (childID.equalsIgnoreCase("select_data_to_send")) {
				SqlData.m_select_data_to_send = childtemp.trim();
			} else if (childID.equalsIgnoreCase("update_on_submit")) {
				SqlData.m_update_on_submit = childtemp.trim();
			} else if (childID.equalsIgnoreCase("update_result")) {
				SqlData.m_update_result = childtemp.trim();
			} else if (childID.equalsIgnoreCase("select_data_to_move")) {
				SqlData.m_select_data_to_move = childtemp.trim();
			} else if (childID.equalsIgnoreCase("insert_into_msg_log")) {
				SqlData.m_insert_into_msg_log = childtemp.trim();
			} else if (childID.equalsIgnoreCase("delete_from_send_table")) {
				SqlData.m_delete_from_send_table = childtemp.trim();
			} else if (childID.equalsIgnoreCase("send_skip_data")) {
				SqlData.m_send_skip_data = childtemp.trim();
			}
			
					
			// #TNAME# becomes the configured send or log table name, and #{...} markers become
			// positional ? parameters. The bind order follows where the markers appear in the SQL
			// text, not the order of these replace calls.
			if (childID.equalsIgnoreCase("create_send_table")) {
				SqlData.m_create_send_table = SqlData.m_create_send_table.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			} else if (childID.equalsIgnoreCase("create_log_table")) {
				SqlData.m_create_log_table = SqlData.m_create_log_table.replace("#TNAME#", IniData.m_SMS_TABLE_LOG);
			} else if (childID.equalsIgnoreCase("create_send_table_index")) {
				SqlData.m_create_send_table_indexes = SqlData.m_create_send_table_indexes.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			} else if (childID.equalsIgnoreCase("create_log_table_index")) {
				SqlData.m_create_log_table_indexes = SqlData.m_create_log_table_indexes.replace("#TNAME#", IniData.m_SMS_TABLE_LOG);
			} else if (childID.equalsIgnoreCase("select_data_to_send")) {
				SqlData.m_select_data_to_send = SqlData.m_select_data_to_send.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			} else if (childID.equalsIgnoreCase("send_skip_data")) {
				SqlData.m_send_skip_data = SqlData.m_send_skip_data.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			} else if (childID.equalsIgnoreCase("update_on_submit")) {
				SqlData.m_update_on_submit = SqlData.m_update_on_submit.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			    SqlData.m_update_on_submit = SqlData.m_update_on_submit.replace("#{IDX}", "?");
			} else if (childID.equalsIgnoreCase("update_result")) {
				SqlData.m_update_result = SqlData.m_update_result.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
				SqlData.m_update_result = SqlData.m_update_result.replace("#{RSTATE}", "?");
				SqlData.m_update_result = SqlData.m_update_result.replace("#{REPORTDT}", "?");
				SqlData.m_update_result = SqlData.m_update_result.replace("#{TELECOM}", "?");
				SqlData.m_update_result = SqlData.m_update_result.replace("#{IDX}", "?");
			} else if (childID.equalsIgnoreCase("select_data_to_move")) {
				SqlData.m_select_data_to_move = SqlData.m_select_data_to_move.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			} else if (childID.equalsIgnoreCase("insert_into_msg_log")) {
				// The copy statement names both tables: #FROM_TNAME# is the send table and
				// #TO_TNAME# the log table.
				SqlData.m_insert_into_msg_log = SqlData.m_insert_into_msg_log.replace("#FROM_TNAME#", IniData.m_SMS_TABLE_SEND);
				SqlData.m_insert_into_msg_log = SqlData.m_insert_into_msg_log.replace("#TO_TNAME#", IniData.m_SMS_TABLE_LOG);
				SqlData.m_insert_into_msg_log = SqlData.m_insert_into_msg_log.replace("#{IDX}", "?");
			} else if (childID.equalsIgnoreCase("delete_from_send_table")) {
				SqlData.m_delete_from_send_table = SqlData.m_delete_from_send_table.replace("#TNAME#", IniData.m_SMS_TABLE_SEND);
			}
			SqlData.m_delete_from_send_table = SqlData.m_delete_from_send_table.replace("#{IDX}", "?");
				
		}   
            
    }
	
}
