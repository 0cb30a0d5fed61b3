/*
 * Checks whether a mobile-login user's session is still valid and refreshes its timestamps, and
 * builds a month-by-month statement of a customer's orders, withdrawals and transfers.
 * checkOutTime reads the login flag and last operation time through Atc queries into the Etf
 * context, rejects stale or logged-out sessions, and writes the current time back. getRecordFormat
 * runs one paged SQL query chosen by busType into GRP rows, then formatQry sorts each row into a
 * MonthRecord from getMonthRecord and sums outflows and inflows. loadXmlObj turns those month
 * records into RECORD elements, newest month first, which are moved into the current Etf node.
 */
package com.mirevel.rmp;

import com.mirevel.des.DES;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.annotations.Optional;
import mirevel.atc.Atc;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class RmpUsrChk {

    /**
     * Each key below is used twice: as a MonthRecord attribute name while totals accumulate, and
     * as the XML element name written for each RECORD in loadXmlObj.
     */
    private static final String sYearMonth     = "RECORD_DATE";            //年月
    private static final String sSubKeyName    = "SUB_KEY_BALANCE";        //支出金额
    private static final String sAddKeyName    = "ADD_KEY_BALANCE";        //收入金额

    /**
     * Returns 0 and sets RSPCOD 000000 only when the session is fresh, flagged as logged in, and
     * both updates succeed. Every other path returns -1: 099999 for lookup failures, 099990 for a
     * timeout, 099991 for not logged in, and 099992 for a failed update.
     */
    @Named("checkOutTime")
    public static int checkOutTime() throws Exception {
        int iRes = 0;

        // The same 14-digit pattern both formats the current time and parses the stored time, so
        // PRE_LOG_SUC_TIM must be stored in this layout. Otherwise parse throws and the exception
        // leaves the method.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        String sColIsLogin     = "IS_LOGIN_FLAG";                          //是否登录
        String sColLastOperTime= "PRE_LOG_SUC_TIM";                        //上次登录时间
        String sIsLogin        = null;                                     //是否登录
        String sLastOperTime   = null;                                     //上次登录时间
        String sCurOperTime    = null;                                     //当前时间
        // The timeout is in minutes and is compared in milliseconds further down: 15 × 60 × 1000 =
        // 900000.
        double dOutTime        = 15d;                                      //超时时间（分钟）
        String CustId          = "CUST_ID";
        sCurOperTime = sdf.format(new Date());
        //查询登录标志，USRMP为手机号
        String sUsrMp = Etf.getChildValue("USRMP");
        //单引号转义，防止SQL注入
        String sUsrMpSql = StringUtils.replace(sUsrMp, "'", "''");
        // StringUtils.replace returns null for a null phone number, so this string can be built
        // with the text "null" in it. The null check below returns before the string is ever
        // executed.
        String sQryUsrInf = "SELECT "+sColIsLogin+" FROM STPUSRINF WHERE CUST_LOGIN = '"+sUsrMpSql+"'";
        Log.info("sQryUsrInf："+sQryUsrInf);
        if(sUsrMp == null){
            Log.info("未找到用户手机号！");
            Etf.setChildValue("RSPCOD", "099999");
            Etf.setChildValue("RSPMSG", "已过期，请重新登录！");
            iRes = -1;
            return iRes;
        }

        // A nonzero result means the row was not read. IS_LOGIN_FLAG from this query is only
        // fetched from Etf after all three reads, so it must survive the two later ReadRecord
        // calls.
        iRes = Atc.ReadRecord(sQryUsrInf);
        if(iRes != 0){
            Log.info("未找到用户信息！");
            Etf.setChildValue("RSPCOD", "099999");
            Etf.setChildValue("RSPMSG", "用户错误，请重新登录！");
            iRes = -1;
            return iRes;
        }

        // A second read on the same login value fetches CUST_ID. The following lines read that
        // value back through Etf.getChildValue and use it as the key into STPCUSLOG.
        String sQryCust = " SELECT "+CustId+" FROM STPUSRINF WHERE CUST_LOGIN = '"+sUsrMpSql+"'";
        Log.info("sQryCust："+sQryCust);
        iRes = Atc.ReadRecord(sQryCust);
        if(iRes != 0){
            Log.info("未找到用户编号！");
            Etf.setChildValue("RSPCOD", "099999");
            Etf.setChildValue("RSPMSG", "用户错误，请重新登录！");
            iRes = -1;
            return iRes;
        }
        String sCusId = Etf.getChildValue(CustId);

        String sQryCusid   = "SELECT "+sColLastOperTime+" FROM STPCUSLOG WHERE CUST_ID = '"+sCusId+"'";
        Log.info("sQryCusid："+sQryCusid);
        iRes = Atc.ReadRecord(sQryCusid);
        if(iRes != 0){
            Log.info("未找到登录时间信息！");
            Etf.setChildValue("RSPCOD", "099999");
            Etf.setChildValue("RSPMSG", "已过期，请重新登录！");
            iRes = -1;
            return iRes;
        }
        sIsLogin = Etf.getChildValue(sColIsLogin);
        sLastOperTime = Etf.getChildValue(sColLastOperTime);
        // A missing last-operation time falls back to a fixed old timestamp. The distance then far
        // exceeds 15 minutes, so the user gets the 099990 timeout instead of a parse error on
        // null.
        if(sLastOperTime == null){
            sLastOperTime = "20000101000000";
        }
        Date dLastOperTime = sdf.parse(sLastOperTime);
        // Parsing the formatted current time back drops its milliseconds, so both sides of the
        // subtraction are whole seconds.
        Date dCurOperTime  = sdf.parse(sCurOperTime);
        Log.info("dLastOperTime："+dLastOperTime);
        Log.info("dCurOperTime ："+dCurOperTime);
        // Elapsed milliseconds, held as a double to match the double threshold. For example, 16
        // minutes gives 960000, which is over 900000 and times out. Exactly 15 minutes gives
        // 900000, which is not greater, so the session passes.
        double dDistance = dCurOperTime.getTime() - dLastOperTime.getTime();
        Log.info("dCurOperTime.getTime() :"+dCurOperTime.getTime());
        Log.info("dLastOperTime.getTime():"+dLastOperTime.getTime());
        Log.info("dDistance              :"+dDistance);
        Log.info("dOutTime * 60 * 1000   :"+(dOutTime * 60 * 1000));

        // Only a strictly greater distance times out. The login flag is checked only after the
        // time test, so a stale session reports a timeout even if the flag is not "1".
        if(dDistance > (dOutTime * 60 * 1000)){         //超过有效时间
            Etf.setChildValue("RSPCOD", "099990");
            Etf.setChildValue("RSPMSG", "超过有效时间"+dOutTime+"分钟，请重新登录！");
            iRes = -1;
            return iRes;
        }else{
            //未超时，则继续验证登录标志
            if(!"1".equals(sIsLogin)){
                Etf.setChildValue("RSPCOD", "099991");
                Etf.setChildValue("RSPMSG", "用户没有登录，请重新登录！");
                iRes = -1;
                return iRes;
            }else{
                // Mirrors the refreshed values into the Etf context so later steps in the same
                // transaction see the new time without another read.
                Etf.setChildValue(sColIsLogin, "1");
                Etf.setChildValue(sColLastOperTime, sCurOperTime);
                // Sliding expiry: each successful check moves the last-operation time to now, so
                // the 15-minute window restarts from this call.
                String sUpdCusId = "UPDATE STPCUSLOG SET "+sColLastOperTime+" = '"
                                   +sCurOperTime+"' WHERE CUST_ID = '"+sCusId+"'";
                iRes = Atc.ExecSql(null, sUpdCusId);
                if(iRes != 0){
                    Etf.setChildValue("RSPCOD", "099992");
                    Etf.setChildValue("RSPMSG", "更新失败！");
                    iRes = -1;
                    return iRes;
                }
                // sIsLogin is always "1" in this branch, so this rewrites the flag unchanged for
                // the same login. A failed update still stops with 099992 before the success code
                // is set.
                String sUpdUsrInf = "UPDATE STPUSRINF SET "+sColIsLogin+" = '"
                                    +sIsLogin+"' WHERE CUST_LOGIN = '"+sUsrMpSql+"'";
                iRes = Atc.ExecSql(null, sUpdUsrInf);
                if(iRes != 0){
                    Etf.setChildValue("RSPCOD", "099992");
                    Etf.setChildValue("RSPMSG", "更新失败！");
                    iRes = -1;
                    return iRes;
                }
                Etf.setChildValue("RSPCOD", "000000");
                Etf.setChildValue("RSPMSG", "更新成功！");
            }
        }

        return iRes;
    }

    /**
     * Returns -1 when userId, startDate or endDate is empty, and returns PagedQuery's code when it
     * is nonzero. On success it returns 0, after month RECORD elements have been added under
     * Etf.peek().
     */
    @Named("getRecordFormat")
    public static int getRecordFormat(
            @Named("userId") String   sUserId,              //用户标识
            @Named("startDate") String sStartDate,          //起始日期
            @Named("endDate") String   sEndDate,            //结束日期
            @Named("pageNum") String   sPageNum,            //每页条数
            @Optional
            @Named("bankLogo") String   sBankLogo,
            @Named("busType") String   sBusType             //业务类型
    ) throws Exception{

        int iRes = 0;

        // Result-set name handed to PagedQuery, then used by formatQry to read the returned rows
        // back with Etf.childs.
        String sRec = "GRP";

        if(StringUtils.isEmpty(sUserId)
                ||StringUtils.isEmpty(sStartDate)
                ||StringUtils.isEmpty(sEndDate)){
            Log.info("参数错误：userId=%s,startDate=%s,endDate=%s",sUserId,sStartDate,sEndDate);
            return -1;
        }

        // An empty page size becomes 1000. Only page "1" is ever requested below, so this is also
        // the cap on how many rows get summed.
        if(StringUtils.isEmpty(sPageNum)){
            sPageNum = "1000";
        }

        // Copied into Etf under the names of the #{USRID}, #{STARTDATEBAK} and #{ENDDATEBAK}
        // placeholders that appear in every SQL variant below.
        Etf.setChildValue("USRID", sUserId);
        Etf.setChildValue("STARTDATEBAK", sStartDate);
        Etf.setChildValue("ENDDATEBAK", sEndDate);

        StringBuffer sb = new StringBuffer();
        //1.转账付款、产品订单及提现记录
        sb.append("SELECT * FROM(");
        // Every branch of the union must yield the same column list in the same order, because
        // UNION matches columns by position. PAGEFLAGS tags each source for formatQry: 1 transfer
        // out, 2 or 4 product orders, 3 withdrawals, 5 transfer in.
        sb.append("SELECT '' as bankPayAcNo,'转账 - 付款' as prdName,'' as filed3,'' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,");
        sb.append("       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
        // Amounts are stored in cents and shown with two decimals, for example TXAMT 12345 gives
        // "123.45". The FM mask drops padding, so these strings can be fed straight to BigDecimal.
        sb.append("       '付款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999999999990.00') AS ORDAMT,");
        sb.append("       ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','等待付款','01','交易成功') AS ORDSTATUSNAME,1 AS PAGEFLAGS ");
        sb.append("  FROM VW_STPTRAINF P ");
        sb.append(" WHERE TRACUSID = #{USRID}");
        sb.append("   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
        sb.append("");
        sb.append(" UNION ");
        sb.append("SELECT nvl(pay.bankPayAcNo,' ') as bankPayAcNo,P.prdName as prdName,' ' as filed3,nvl(TO_CHAR(TO_NUMBER(P.RFTOTALAMT)/100,'FM9999999999990.00'),' ') AS RFTOTALAMT,P.PRDORDNO AS PRDORDNO1,P.PRDORDNO AS PRDORDNO,");
        sb.append("    TO_CHAR(TO_DATE(P.ORDERTIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
        sb.append("    TRANSORTNAME,TO_CHAR(TO_NUMBER(P.ORDAMT)/100,'FM9999999999990.00') AS ORDAMT, ");
        // Product orders of type '1' get flag 4 and are counted as income. All other product types
        // get flag 2 and go through the status rules for flag 2.
        sb.append("    P.ORDSTATUS AS ORDSTATUS,ORDSTATUSNAME,DECODE(P.PRDORDTYPE,'1',4,2) AS PAGEFLAGS ");
        sb.append(" FROM VW_STPPRDINF P left join stppayinf pay on (P.PAYORDNO=pay.payordno)");
        sb.append("WHERE P.CUST_ID = #{USRID} ");
        sb.append("  AND P.ORDERTIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
        sb.append("");
        sb.append(" UNION ");
        sb.append("SELECT p.bankPayAcNo as bankPayAcNo,'' as prdName,'' as filed3,'' AS RFTOTALAMT,P.CASORDNO AS PRDORDNO1,P.CASORDNO AS PRDORDNO,");
        sb.append("       TO_CHAR(TO_DATE(P.ACTDAT,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
        sb.append("       '提现' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999999999990.00') AS ORDAMT,ORDSTATUS,ORDSTATUSNAME ,3 AS PAGEFLAGS ");
        sb.append("  FROM VW_STPCASINF P ");
        sb.append(" WHERE CUST_ID = #{USRID} ");
        sb.append("   AND ACTDAT BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
        sb.append("");

        // 2.转账收款
        sb.append(" UNION ");
        sb.append("SELECT '' as bankPayAcNo,'转账 - 收款' as prdName,'' as filed3,'' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,");
        sb.append("       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
        sb.append("       '收款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999999999990.00') AS ORDAMT,ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','等待收款','01','交易成功') AS ORDSTATUSNAME,5 AS PAGEFLAGS");
        sb.append("  FROM VW_STPTRAINF P");
        sb.append(" WHERE GETCUSID = #{USRID} ");
        // Incoming transfers are listed only once settled (status 01), whereas outgoing ones
        // appear in any status.
        sb.append("   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} AND OrdStatus='01' ");
        sb.append(") ZZ ");
        sb.append(" ORDER BY ZZ.ORDERDATE DESC");

        //1.某段日期内的产品订单（PRDORDTYPE为0或2）
        if("2".equals(sBusType)){
            // A busType of 2, 3, 4 or 5 throws away the combined query and builds a narrower one.
            // Any other value, including null, keeps the four-way union above.
            sb = new StringBuffer();
            sb.append("SELECT * FROM(");
            sb.append("SELECT P.prdName,'' filed3,TO_CHAR(TO_NUMBER(P.RFTOTALAMT)/100,'FM9999999999990.00') AS RFTOTALAMT,P.PRDORDNO AS PRDORDNO1,P.PRDORDNO AS PRDORDNO,");
            sb.append("    TO_CHAR(TO_DATE(P.ORDERTIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
            sb.append("    TRANSORTNAME,TO_CHAR(TO_NUMBER(P.ORDAMT)/100,'FM9999999999990.00') AS ORDAMT, ");
            sb.append("    p.ORDSTATUS AS ORDSTATUS,ORDSTATUSNAME,DECODE(P.PRDORDTYPE,'1',4,2) AS PAGEFLAGS ");
            sb.append(" FROM VW_STPPRDINF P ");
            sb.append("WHERE CUST_ID = #{USRID} ");
            sb.append("  AND ORDERTIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
            sb.append("  AND (PRDORDTYPE = '0' OR PRDORDTYPE = '2') ");
            sb.append(") ZZ ");
            sb.append(" ORDER BY ZZ.ORDERDATE DESC");
        }

        //单引号转义，防止SQL注入
        String sBankLogoSql = StringUtils.replace(sBankLogo, "'", "''");

        //2.查询零钱包转入转出
        if("3".equals(sBusType)){
            sb = new StringBuffer();
            sb.append("SELECT * FROM(");
            // The bank logo prefix is joined with the pay record's bank code and ".PNG" to form an
            // image name per row. A null bankLogo becomes an empty string literal after replace.
            sb.append("SELECT '"+sBankLogoSql+"'||Pay.bankCod||'.PNG' as banklogo,nvl(pay.bankPayAcNo,' ') as bankPayAcNo,'' AS RFTOTALAMT,P.PRDORDNO AS PRDORDNO1,P.PRDORDNO AS PRDORDNO,");
            sb.append("    TO_CHAR(TO_DATE(P.ORDERTIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
            sb.append("    TRANSORTNAME,TO_CHAR(TO_NUMBER(P.ORDAMT)/100,'FM9999999999990.00') AS ORDAMT, ");
            sb.append("    p.ORDSTATUS AS ORDSTATUS,ORDSTATUSNAME,DECODE(P.PRDORDTYPE,'1',4,2) AS PAGEFLAGS ");
            sb.append(" FROM VW_STPPRDINF P left join stppayinf pay on (P.PAYORDNO=pay.payordno)");
            sb.append("WHERE P.CUST_ID = #{USRID} ");
            sb.append("  AND P.ORDERTIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
            sb.append("  AND P.PRDORDTYPE = '1' ");
            sb.append("  ");
            sb.append(") ZZ ");
            sb.append(" ORDER BY ZZ.ORDERDATE DESC");
        }

        //3.查询提现记录
        if("4".equals(sBusType)){
            sb = new StringBuffer();
            sb.append("SELECT * FROM(");
            sb.append("SELECT '"+sBankLogoSql+"'||P.bankCode||'.PNG' as banklogo,p.bankPayAcNo as bankPayAcNo,'' AS RFTOTALAMT,P.CASORDNO AS PRDORDNO1,P.CASORDNO AS PRDORDNO,");
            sb.append("       TO_CHAR(TO_DATE(P.ACTDAT,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
            sb.append("       '提现' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999999999990.00') AS ORDAMT,ORDSTATUS,ORDSTATUSNAME ,3 AS PAGEFLAGS ");
            sb.append("  FROM VW_STPCASINF P ");
            sb.append(" WHERE CUST_ID = #{USRID} ");
            sb.append("   AND ACTDAT BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
            sb.append(") ZZ ");
            sb.append(" ORDER BY ZZ.ORDERDATE DESC");
        }

        //4.查询转账记录
        if("5".equals(sBusType)){
            sb = new StringBuffer();
            sb.append("SELECT * FROM(");
            // The transfer-only view keeps the same flags 1 and 5 as the union, so formatQry's
            // totals behave the same for these rows.
            sb.append("SELECT '转账 - 付款' as prdName,'' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,");
            sb.append("       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
            sb.append("       '付款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999999999990.00') AS ORDAMT,");
            sb.append("       ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','等待付款','01','交易成功') AS ORDSTATUSNAME,1 AS PAGEFLAGS ");
            sb.append("  FROM VW_STPTRAINF P ");
            sb.append(" WHERE TRACUSID = #{USRID}");
            sb.append("   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} ");
            // 2.转账收款
            sb.append(" UNION ");
            sb.append("SELECT '转账 - 收款' as prdName,'' AS RFTOTALAMT,P.TRAORDNO AS PRDORDNO1,P.TRAORDNO AS PRDORDNO,");
            sb.append("       TO_CHAR(TO_DATE(P.TRATIME,'yyyymmddhh24miss'),'yyyy-mm-dd hh24:mi:ss') AS ORDERDATE,'' AS TRANSORT,");
            sb.append("       '收款' AS TRANSORTNAME,TO_CHAR(TO_NUMBER(P.TXAMT)/100,'FM9999999999990.00') AS ORDAMT,ORDSTATUS,DECODE(TRIM(ORDSTATUS),'00','等待收款','01','交易成功') AS ORDSTATUSNAME,5 AS PAGEFLAGS");
            sb.append("  FROM VW_STPTRAINF P");
            sb.append(" WHERE GETCUSID = #{USRID}  ");
            sb.append("   AND TRATIME BETWEEN #{STARTDATEBAK} AND #{ENDDATEBAK} AND OrdStatus='01' ");
            sb.append(") ZZ ");
            sb.append(" ORDER BY ZZ.ORDERDATE DESC");
        }

        // Only the first page is fetched. A result of 2, like any other nonzero code, is returned
        // unchanged and skips month grouping and XML output.
        int iResult = Atc.PagedQuery("1", sPageNum, sRec, sb.toString());
        if(iResult == 2){
            return iResult;
        }else if(iResult != 0){
            return iResult;
        }

        // Months must exist before formatQry runs, because formatQry files each row into an
        // existing MonthRecord by its yyyyMM key.
        Map<String,MonthRecord> mrMap = getMonthRecord(sStartDate,sEndDate);
        formatQry(sRec,mrMap);

        Element eRoot = loadXmlObj(mrMap);

        //增加子节点
        List<Element> list = eRoot.elements();
        // Each child is detached from ROOT before being added to the Etf node, since a dom4j
        // element cannot be added while it still has a parent.
        for(Element eChild:list){
            eRoot.remove(eChild);
            Etf.peek().add(eChild);
            Log.info("ETF add child:%s", "Set name=[" + eChild.getName() + "]   value=[" + eChild.asXML() + "]");
        }
        return iRes;
    }

    /**
     * 计算所有符合的月份
     */
    private static Map<String,MonthRecord> getMonthRecord(String sStartDate, String sEndDate){
        Map<String,MonthRecord> mrMap = new HashMap<String, MonthRecord>();
        MonthRecord mr = null;
        // Both dates must start with at least six digits (yyyyMM). A shorter string makes
        // substring throw, and non-digits make parseInt throw.
        int iStart = Integer.parseInt(sStartDate.substring(0, 6));
        int iEnd   = Integer.parseInt(sEndDate.substring(0, 6));
        int iTemp = 0;
        // Counting past month 12 lands on 13, which is rewritten to January of the next year. For
        // example, 201611 to 201702 gives 201611, 201612, then 13 becomes 201701, then 201702. A
        // start after the end gives an empty map.
        for(int i = iStart ; i <= iEnd ; i++){
            iTemp = i%100 ;
            if(iTemp > 12){
                i = i/100*100+101;
            }
            mr = new MonthRecord();
            mr.setAttr("MONTH", String.valueOf(i));
            mrMap.put(String.valueOf(i), mr);
        }
        return mrMap;
    }

    /**
     * Walks every row of the paged result and adds its amount to the month's outflow, inflow,
     * both, or neither, based on PAGEFLAGS and ORDSTATUS. It tags the row with OPERSTATUS ("-",
     * "+" or empty) and attaches it to that month.
     */
    private static void formatQry(String sRec,Map<String,MonthRecord> mrMap){
        MonthRecord mr = null;
        List<Element> elList = Etf.childs(sRec);
        String sOrderDate  = null;
        String sPageFlags = null;
        String sOrdAmt = null;
        String sOrdStatus  = null;//例：00

        //按月累计支出和收入金额
        String sRftotalamt = null;
        String sfiled3 = null;

        String OPERSTATUS = null;
        for(Element el:elList){
            // Rows missing any of the four fields the rules depend on are logged and left out of
            // both totals and the month's record list.
            if(el.selectSingleNode("ORDERDATE") == null
                ||el.selectSingleNode("PAGEFLAGS") == null
                ||el.selectSingleNode("ORDAMT") == null
                ||el.selectSingleNode("ORDSTATUS") == null){
                Log.info("订单信息不完整，不能进行统计！%s",el.asXML());
                continue;
            }
            sOrderDate = el.selectSingleNode("ORDERDATE").getText();//例：2016-02-06 10:28:34
            sPageFlags = el.selectSingleNode("PAGEFLAGS").getText();
            sOrdAmt = el.selectSingleNode("ORDAMT").getText();
            sOrdStatus = el.selectSingleNode("ORDSTATUS").getText();//例：00

            sRftotalamt = "";
            sfiled3 = "";
            if(el.selectSingleNode("RFTOTALAMT") != null){
                sRftotalamt = el.selectSingleNode("RFTOTALAMT").getText();
            }
            if(el.selectSingleNode("filed3") != null){
                sfiled3 = el.selectSingleNode("filed3").getText();
            }

            OPERSTATUS = "";

            if(sOrderDate.length() < 10){
                Log.info("日期格式错误！%s",sOrderDate);
                continue;
            }
            // "yyyy-mm-dd hh:mi:ss" becomes eight digits after dropping the time and hyphens, and
            // the first six form the month key used by getMonthRecord.
            sOrderDate = sOrderDate.split(" ")[0].replaceAll("-", "");

            mr = mrMap.get(sOrderDate.substring(0, 6));
            if ("1".equals(sPageFlags)) {
                if("01".equals(sOrdStatus)){
                    subAmt(mr,sOrdAmt);
                    OPERSTATUS = "-";
                }
            }else if ("2".equals(sPageFlags)) {
                // For product orders, these statuses count toward neither total, but the row is
                // still attached with an empty OPERSTATUS.
                if("00".equals(sOrdStatus)      //00-交易待确认
                        ||"99".equals(sOrdStatus)
                        ||"11".equals(sOrdStatus)
                        ||"07".equals(sOrdStatus)
                        ||"08".equals(sOrdStatus)
                        ||"09".equals(sOrdStatus)
                        ||"10".equals(sOrdStatus)
                        ||"02".equals(sOrdStatus)){
                    //无需统计
                }else if("14".equals(sOrdStatus)){  //14-申购申请冻结
                    if(sfiled3.equals("01")){   //申购申请解冻
                        if("".equals(sRftotalamt)){ //赎回到账金额为0
                            subAmt(mr,sOrdAmt);
                            OPERSTATUS = "-";
                        }else{  //赎回到账金额不为0
                            subAmt(mr,sOrdAmt);
                            OPERSTATUS = "-";
                            addAmt(mr,sRftotalamt);
                            OPERSTATUS = "+";
                        }
                    }else if(!sfiled3.equals("00")){//未知的冻结状态
                        // Frozen orders with filed3 "00" are silently left out of both totals. Any
                        // other filed3 value is only logged, and no amount is counted.
                        Log.info("冻结订单读取错误！%s",sfiled3);
                    }
                }else if("".equals(sRftotalamt)){   //赎回到账金额为0
                    subAmt(mr,sOrdAmt);
                    OPERSTATUS = "-";
                }else{//赎回到账金额不为0
                    subAmt(mr,sOrdAmt);
                    OPERSTATUS = "-";
                    addAmt(mr,sRftotalamt);
                    OPERSTATUS = "+";
                }
            }else if ("3".equals(sPageFlags)) {
                //支出
                if("00".equals(sOrdStatus)||"01".equals(sOrdStatus)
                        ||"02".equals(sOrdStatus)||"03".equals(sOrdStatus)
                        ||"05".equals(sOrdStatus)){
                    subAmt(mr,sOrdAmt);
                    OPERSTATUS = "-";
                }//提现取消 已归还零钱包
                else if("04".equals(sOrdStatus)){
                    addAmt(mr,sOrdAmt);
                    OPERSTATUS = "+";
                }
            }else if ("4".equals(sPageFlags)) {
                if("01".equals(sOrdStatus)){
                    addAmt(mr,sOrdAmt);
                    OPERSTATUS = "+";
                }
            }else if ("5".equals(sPageFlags)) {
                if("01".equals(sOrdStatus)){
                    addAmt(mr,sOrdAmt);
                    OPERSTATUS = "+";
                }
            }

            // The row gains an OPERSTATUS child before being copied, so the flag appears among the
            // GRP fields in the output.
            el.addElement("OPERSTATUS").setText(OPERSTATUS);
            addRecord(mr,el);
        }
    }

    /**
     * Keeps the month's outflow total as a decimal string: a missing total counts as 0, and commas
     * are stripped from the amount. For example, total "100.00" plus "1,023.45" gives "1123.45".
     * toPlainString keeps the stored string free of exponent notation.
     */
    private static void subAmt(MonthRecord mr,String sAmt){
        String sTotalAmt = mr.getAttr(sSubKeyName);
        if(StringUtils.isEmpty(sTotalAmt)){
            sTotalAmt = "0";
        }
        if(StringUtils.isEmpty(sAmt)){
            sAmt = "0";
        }else{
            sAmt = sAmt.replaceAll(",", "");
        }
        BigDecimal bTotal = new BigDecimal(sTotalAmt);
        BigDecimal bAmt = new BigDecimal(sAmt);
        bTotal = bTotal.add(bAmt);
        mr.setAttr(sSubKeyName, bTotal.toPlainString());
    }

    /**
     * Same arithmetic as subAmt, but applied to the inflow total under ADD_KEY_BALANCE.
     */
    private static void addAmt(MonthRecord mr,String sAmt){
        String sTotalAmt = mr.getAttr(sAddKeyName);
        if(StringUtils.isEmpty(sTotalAmt)){
            sTotalAmt = "0";
        }
        if(StringUtils.isEmpty(sAmt)){
            sAmt = "0";
        }else{
            sAmt = sAmt.replaceAll(",", "");
        }
        BigDecimal bTotal = new BigDecimal(sTotalAmt);
        BigDecimal bAmt = new BigDecimal(sAmt);
        bTotal = bTotal.add(bAmt);
        mr.setAttr(sAddKeyName, bTotal.toPlainString());
    }

    /**
     * Flattens each direct child element into a name-to-text map, so nested structure below one
     * level is not kept. The map is handed to the MonthRecord that loadXmlObj later reads through
     * getRecordList.
     */
    private static void addRecord(MonthRecord mr,Element el){
        Map<String,String> map = new HashMap<String, String>();
        List<Element> nodesList = el.selectNodes("*");
        for(Element child:nodesList){
            map.put(child.getName(), child.getText());
        }
        mr.setRecord(map);
    }

    //将对象转为xml
    private static Element loadXmlObj(Map<String,MonthRecord> mrMap) throws UnsupportedEncodingException{

        Element el = null;

        try {
            // Parsing a fixed literal gives a fresh ROOT element. If parsing failed, the catch
            // below would print the trace and null would be returned, and getRecordFormat would
            // then fail on eRoot.elements().
            el = DocumentHelper.parseText("<?xml version='1.0' encoding='utf-8'?><ROOT></ROOT>").getRootElement();
            Set<String> keySet = mrMap.keySet();
            // Month keys are all six-digit yyyyMM strings, so the TreeSet's string order is
            // chronological. Reversing it puts the newest month first.
            Set<String> treeSet = new TreeSet<String>(keySet);
            Iterator<String> it = treeSet.iterator();
            List<String> list = new ArrayList<String>();
            while(it.hasNext()){
                list.add(it.next());
            }
            Collections.reverse(list);

            MonthRecord mr = null;
            Element elTemp = null;
            Element elGrp  = null;

            String sSubAmt  = null;
            String sAddAmt  = null;

            for(String sYMonth:list){
                elTemp = el.addElement("RECORD");
                //获取每月记录
                mr = mrMap.get(sYMonth);
                //每个月的支出金额
                sSubAmt = mr.getAttr(sSubKeyName);
                //每个月的收入金额
                sAddAmt = mr.getAttr(sAddKeyName);
                // Months with no matching rows still get a RECORD with both totals written as "0".
                if(sSubAmt == null){
                    sSubAmt = "0";
                }
                if(sAddAmt == null){
                    sAddAmt = "0";
                }

                //如果该月没有数据，依旧需要返回0
                //月份
                elTemp.addElement(sYearMonth).setText(sYMonth);
                //支出金额
                elTemp.addElement(sSubKeyName).setText(sSubAmt);
                //收入金额
                elTemp.addElement(sAddKeyName).setText(sAddAmt);

                //写入记录
                for(Map<String,String> map:mr.getRecordList()){
                    elGrp = elTemp.addElement("GRP");
                    Set<String> set1 = map.keySet();
                    Iterator<String> it1 = set1.iterator();
                    String sKey1 = null;
                    String sVal1 = null;
                    while(it1.hasNext()){
                        sKey1 = it1.next();
                        sVal1 = map.get(sKey1);
                        // Blank or whitespace-only values are written as empty text and skip
                        // decryption.
                        if(sVal1 == null || sVal1.trim().equals("")){
                            sVal1 = "";
                        }else if("BANKPAYACNO".equals(sKey1)){
                            // The bank account number is decrypted and cut to its last four
                            // characters, so the output carries only the tail. Decrypted text
                            // shorter than four characters makes substring throw.
                            sVal1 = DES.DES_DECRYPT(sVal1);
                            sVal1 = sVal1.substring(sVal1.length() - 4, sVal1.length());
                        }
                        // Field names are upper-cased, so a lower-case alias from the SQL, such as
                        // filed3, appears as FILED3 in the output.
                        elGrp.addElement(sKey1.toUpperCase()).setText(sVal1);
                    }

                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return el;
    }

    /**
     * Prints the last four characters of a sample string, the same substring used to trim account
     * numbers. For "asdasdasdasd" it prints "dasd".
     */
    public static void main(String[] args) {
        String sVal1 = "asdasdasdasd";
        System.out.println(sVal1.substring(sVal1.length() - 4, sVal1.length()));
    }

}
