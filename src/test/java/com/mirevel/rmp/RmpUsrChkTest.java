/*
 * Exercises the checkOutTime and getRecordFormat components of RmpUsrChk by calling them through
 * Engine.call, with input fields placed in the shared Etf context. Each test seeds the database
 * with literal INSERTs and then reads the results back from Etf. Etf and the database are static
 * state shared by every test, so setUp empties both before each test. The checkOutTime helper and
 * several test steps also clear Etf between calls.
 */
package com.mirevel.rmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

import mirevel.atc.Atc;
import mirevel.engine.Engine;
import mirevel.engine.context.Etf;

public class RmpUsrChkTest {

    //6222020200112345678 的 DES 密文
    private static final String ENCRYPTED_ACNO = "1BF06E53F7829FC1FBE2CC38C66B9871B0DBF73460BAB950";

    @Before
    public void setUp() {
        Etf.peek().clearContent();
        // Empties every table the tests insert into, so row counts and monthly totals depend only
        // on the rows the current test adds.
        for (String table : new String[] {"STPUSRINF", "STPCUSLOG", "STPPAYINF", "VW_STPTRAINF", "VW_STPPRDINF", "VW_STPCASINF"}) {
            sql("DELETE FROM " + table);
        }
    }

    private static void sql(String sql) {
        // The SQL text is the assertion message, so a failing insert reports which statement
        // broke.
        assertEquals(sql, 0, Atc.ExecSql(null, sql));
    }

    private static String minutesAgo(int minutes) {
        // Formats the time that many minutes before now as yyyyMMddHHmmss; the 60000L keeps the
        // multiplication in long arithmetic.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private static void user(String sMp, String sCusId, String sIsLogin, String sLastTime) {
        // Values are positional, so they must match the column order of the schema.
        sql("INSERT INTO STPUSRINF VALUES ('" + sCusId + "', '" + sMp + "', '" + sIsLogin + "')");
        sql("INSERT INTO STPCUSLOG VALUES ('" + sCusId + "', '" + sLastTime + "')");
    }

    private static String checkOutTime(String sUsrMp) throws Exception {
        // Clearing Etf first stops a USRMP or RSPCOD left by an earlier call from leaking in;
        // passing null leaves USRMP absent altogether.
        Etf.peek().clearContent();
        if (sUsrMp != null) {
            Etf.setChildValue("USRMP", sUsrMp);
        }
        int iRes = Engine.call(RmpUsrChk.class, "checkOutTime");
        String sRspCod = Etf.getChildValue("RSPCOD");
        // Ties the return code to the response code: 0 only for 000000 and -1 for any other code,
        // with the code itself as the message.
        assertEquals(sRspCod, "000000".equals(sRspCod) ? 0 : -1, iRes);
        return sRspCod;
    }

    @Test
    public void checkOutTimeRenewsActiveSession() throws Exception {
        String sLastTime = minutesAgo(5);
        user("13800000000", "C001", "1", sLastTime);

        // A login five minutes old is still live, so the call succeeds and must replace
        // PRE_LOG_SUC_TIM with a fresh time, both in Etf and in STPCUSLOG.
        assertEquals("000000", checkOutTime("13800000000"));
        String sNow = Etf.getChildValue("PRE_LOG_SUC_TIM");
        assertNotEquals(sLastTime, sNow);
        // Clearing Etf here means the value compared next can only come from ReadRecord, not from
        // the call above.
        Etf.peek().clearContent();
        assertEquals(0, Atc.ReadRecord("SELECT PRE_LOG_SUC_TIM FROM STPCUSLOG WHERE CUST_ID = 'C001'"));
        assertEquals(sNow, Etf.getChildValue("PRE_LOG_SUC_TIM"));
    }

    @Test
    public void checkOutTimeRefusesUnknownExpiredAndLoggedOut() throws Exception {
        user("13800000001", "C001", "1", minutesAgo(20));
        user("13800000002", "C002", "0", minutesAgo(5));

        // Expected codes: 099999 when USRMP is absent or matches no user, 099990 for the login 20
        // minutes old, and 099991 for the user whose login flag is 0 despite a recent time.
        assertEquals("099999", checkOutTime(null));
        assertEquals("099999", checkOutTime("13900000000"));
        assertEquals("099990", checkOutTime("13800000001"));
        assertEquals("099991", checkOutTime("13800000002"));
    }

    /**
     * pageNum is set to an empty string rather than left absent, because Engine.call rejects only
     * fields missing from Etf. The date window covers every seeded row.
     */
    private static int getRecordFormat(String sUserId, String sBusType) throws Exception {
        Etf.setChildValue("userId", sUserId);
        Etf.setChildValue("startDate", "20261101");
        Etf.setChildValue("endDate", "20261231235959");
        Etf.setChildValue("pageNum", "");
        Etf.setChildValue("busType", sBusType);
        return Engine.call(RmpUsrChk.class, "getRecordFormat");
    }

    /**
     * Seeds C001's history across two months: transfer T001 out and T002 in, two product orders
     * paid from PAY01, and withdrawal W001. Both account columns hold ENCRYPTED_ACNO, which the
     * statement shows only as its last four digits.
     */
    private static void records() {
        sql("INSERT INTO VW_STPTRAINF VALUES ('T001', 'C001', 'C002', '20261105093000', '1000', '01')");
        sql("INSERT INTO VW_STPTRAINF VALUES ('T002', 'C002', 'C001', '20261203100000', '2550', '01')");
        sql("INSERT INTO STPPAYINF VALUES ('PAY01', 'ICBC', '" + ENCRYPTED_ACNO + "')");
        sql("INSERT INTO VW_STPPRDINF VALUES ('P001', 'C001', 'PAY01', '理财产品', '0', '20261110120000', '50000', '20000', '申购', '01', '交易成功')");
        sql("INSERT INTO VW_STPPRDINF VALUES ('P002', 'C001', 'PAY01', '零钱包', '1', '20261201080000', '3000', NULL, '转入', '01', '交易成功')");
        sql("INSERT INTO VW_STPCASINF VALUES ('W001', 'C001', 'ICBC', '" + ENCRYPTED_ACNO + "', '20261205150000', '8000', '01', '处理中')");
    }

    private static String grp(Element eRecord, String sOrdNo, String sName) {
        return eRecord.selectSingleNode("GRP[PRDORDNO='" + sOrdNo + "']/" + sName).getText();
    }

    @Test
    public void getRecordFormatGivesMonthlyStatement() throws Exception {
        records();

        assertEquals(0, getRecordFormat("C001", ""));
        List<Element> list = Etf.childs("RECORD");
        assertEquals(2, list.size());
        // Months come newest first, so index 0 is the later month.
        Element eDec = list.get(0);
        Element eNov = list.get(1);
        assertEquals("202612", eDec.elementText("RECORD_DATE"));
        // Amounts are stored values divided by 100: W001's 8000 gives 80.00 out, and T002's 2550
        // plus P002's 3000 gives 25.50 + 30.00 = 55.50 in.
        assertEquals("80.00", eDec.elementText("SUB_KEY_BALANCE"));
        assertEquals("55.50", eDec.elementText("ADD_KEY_BALANCE"));
        assertEquals(3, eDec.elements("GRP").size());
        assertEquals("5678", grp(eDec, "W001", "BANKPAYACNO"));
        // OPERSTATUS marks direction: - for the withdrawal, and + for T002, where C001 is in the
        // second customer column.
        assertEquals("-", grp(eDec, "W001", "OPERSTATUS"));
        assertEquals("+", grp(eDec, "T002", "OPERSTATUS"));
        assertEquals("5678", grp(eDec, "P002", "BANKPAYACNO"));
        assertEquals("202611", eNov.elementText("RECORD_DATE"));
        // T001's 1000 plus P001's 50000 give 10.00 + 500.00 = 510.00 out; P001's 20000 in the
        // following column gives 200.00 in, also shown as its RFTOTALAMT.
        assertEquals("510.00", eNov.elementText("SUB_KEY_BALANCE"));
        assertEquals("200.00", eNov.elementText("ADD_KEY_BALANCE"));
        assertEquals(2, eNov.elements("GRP").size());
        assertEquals("200.00", grp(eNov, "P001", "RFTOTALAMT"));
    }

    @Test
    public void getRecordFormatBusTypeAndErrors() throws Exception {
        records();

        // busType 5 keeps only the transfers, one per month; a month with no income shows 0
        // without decimals.
        assertEquals(0, getRecordFormat("C001", "5"));
        List<Element> list = Etf.childs("RECORD");
        assertEquals("10.00", list.get(1).elementText("SUB_KEY_BALANCE"));
        assertEquals("0", list.get(1).elementText("ADD_KEY_BALANCE"));
        assertEquals("25.50", list.get(0).elementText("ADD_KEY_BALANCE"));
        assertEquals(1, list.get(0).elements("GRP").size());
        assertEquals(1, list.get(1).elements("GRP").size());

        // T003's 1234567891 adds 12345678.91 to T001's 10.00, giving 12345688.91, so large sums
        // must keep exact cents.
        sql("INSERT INTO VW_STPTRAINF VALUES ('T003', 'C001', 'C002', '20261106093000', '1234567891', '01')");
        Etf.peek().clearContent();
        assertEquals(0, getRecordFormat("C001", "5"));
        assertEquals("12345688.91", Etf.childs("RECORD").get(1).elementText("SUB_KEY_BALANCE"));

        Etf.peek().clearContent();
        // C009 has no rows and gives 2; an empty userId gives -1.
        assertEquals(2, getRecordFormat("C009", ""));
        assertEquals(-1, getRecordFormat("", ""));
    }
}
