/*
 * Checks the SQL loading and the DBManager calls that DBMover's moves depend on, against the
 * MariaDB test database that Harness.config points IniData at. The first test loads each dialect's
 * SQL into the public static fields of SqlData and checks their placeholders. The second checks
 * that a refused Oracle connection leaves no new thread behind. The third drives MoveData_Read
 * under the DAY, MONTH and UNUSE settings of IniData.m_LOG_TABLE. All three share static IniData
 * state, so each sets what it needs first.
 */
package com.renbero.sms.messenger;

import static com.renbero.sms.messenger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The SQL files and the LOG.TABLE choices that DBMover's moves rest on.
 */
class DBManagerTest {

	@Test
	void eachSqlFileLoadsEveryStatementWithNoMarkerLeft() throws Exception {
		config();
		for (String db : new String[] { "MYSQL", "MSSQL", "ORACLE" }) {
			IniData.m_DB_NAME = db;
			// Every field is blanked before loading, so a statement the loader fails to set stays
			// empty and fails below instead of keeping the previous dialect's text.
			for (Field f : SqlData.class.getFields()) f.set(null, "");
			new ReadSQLData().LoadSMSXMLFile();
			for (Field f : SqlData.class.getFields()) {
				String sql = (String) f.get(null);
				if (f.getName().endsWith("_day") || f.getName().endsWith("_month")) continue;
				assertFalse(sql.isEmpty(), db + " " + f.getName());
				// A '#' left in any statement means a marker in the SQL file was not replaced.
				assertFalse(sql.contains("#"), db + " " + f.getName() + ": " + sql);
			}
			// The '?' counts fix how many values callers bind by position; for example,
			// m_update_result must take exactly four.
			assertEquals(4, SqlData.m_update_result.chars().filter(c -> c == '?').count(), db);
			assertEquals(1, SqlData.m_update_on_submit.chars().filter(c -> c == '?').count(), db);
			assertEquals(1, SqlData.m_insert_into_msg_log.chars().filter(c -> c == '?').count(), db);
			assertEquals(1, SqlData.m_delete_from_send_table.chars().filter(c -> c == '?').count(), db);
		}
	}

	@Test
	void aRefusedOracleConnectionLeavesNoThreadThatKeepsShutdownWaiting() throws Exception {
		config();
		IniData.m_DB_NAME = "ORACLE";
		IniData.m_DB_DRIVERS = "oracle.jdbc.OracleDriver";
		// The port was just released by freePort, so nothing listens on it and the driver's
		// connection is refused.
		IniData.m_DB_URL = "jdbc:oracle:thin:@localhost:" + freePort() + "/XEPDB1";
		List<Thread> before = threads();
		assertThrows(SQLException.class, () -> new DBManager().DBInit());
		List<Thread> added = threads();
		// Only threads that appeared while DBInit failed remain, and the list must be empty.
		added.removeAll(before);
		assertEquals(List.of(), added);
	}

	private static List<Thread> threads() {
		// The 16 spare slots leave room for threads started between the count and the enumerate;
		// subList keeps just the slots enumerate filled, dropping the nulls.
		Thread[] all = new Thread[Thread.activeCount() + 16];
		return new ArrayList<>(Arrays.asList(all).subList(0, Thread.enumerate(all)));
	}

	@Test
	void dayAndMonthFillADatedLogTableUnuseMovesNothingAndALostConnectionIsThrown() throws Exception {
		// The day name adds eight digits and the month name six, the names the DAY and MONTH
		// settings are expected to fill.
		String day = "SMS_LOG_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		String month = "SMS_LOG_" + new SimpleDateFormat("yyyyMM").format(new Date());
		// Dropping all four tables means the creation and the dated moves start from no tables.
		config("SMS_SEND", "SMS_LOG", day, month);
		DBManager db = new DBManager();
		db.DBInit();
		db.CreateAutoTB(IniData.m_SMS_TABLE_SEND, 0);
		db.CreateAutoTB(IniData.m_SMS_TABLE_LOG, 1);
		// The row is inserted with S_STATUS '2', a status the assertions expect MoveData_Read to
		// move out of SMS_SEND.
		String finished = "INSERT INTO SMS_SEND (S_PHONE, S_CALLBACK, S_MSG, S_STATUS) VALUES ('01012345678', '0212345678', 'done', '2')";
		for (String[] mode : new String[][] { { "DAY", day }, { "MONTH", month } }) {
			int idx = update(finished);
			IniData.m_LOG_TABLE = mode[0];
			db.MoveData_Read();
			assertEquals("done", value("SELECT S_MSG FROM " + mode[1] + " WHERE IDX = ?", idx), mode[0]);
			assertNull(value("SELECT IDX FROM SMS_SEND WHERE IDX = ?", idx), mode[0]);
			// Two distinct IX_ indexes on the dated table show it was created with its indexes,
			// not just as a bare table.
			assertEquals("2", value("SELECT COUNT(DISTINCT INDEX_NAME) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND INDEX_NAME LIKE ?",
					mode[1], "IX_" + mode[1] + "%"), mode[0]);
		}
		int idx = update(finished);
		IniData.m_LOG_TABLE = "UNUSE";
		db.MoveData_Read();
		// With UNUSE the finished row stays in SMS_SEND unchanged, and SMS_LOG receives nothing.
		assertEquals("2", value("SELECT S_STATUS FROM SMS_SEND WHERE IDX = ?", idx));
		assertEquals("0", value("SELECT COUNT(*) FROM SMS_LOG"));
		// A lost connection in the dated table's check is thrown to DBMover, which reconnects.
		IniData.m_LOG_TABLE = "DAY";
		// Closing DBManager's own connection makes its next statement fail.
		db.conn.close();
		assertThrows(SQLException.class, db::MoveData_Read);
		db.DBClose();
	}
}
