/*
 * 替身：交易引擎的数据库访问（Atc）。真实的 Oracle 库不可得，这里走 JDBC，
 * 地址取系统属性 atc.url，缺省为 Oracle 模式的 H2 内存库并载入 schema.sql。
 * 项目的 SQL 是 Oracle 的，原样执行；H2 没有 TO_NUMBER，这里补上。
 */
package mirevel.atc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class Atc {

    private static final String DEFAULT_URL =
            "jdbc:h2:mem:atc;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    private static final Pattern PARAM = Pattern.compile("#\\{(\\w+)\\}");
    private static Connection conn;

    private static synchronized Connection connection() throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection(System.getProperty("atc.url", DEFAULT_URL));
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR"
                        + " \"org.apache.commons.lang.math.NumberUtils.createBigDecimal\"");
            }
        }
        return conn;
    }

    /** 首行各列按列名放入 Etf（去空格，NULL 不设）；0 有记录，2 无记录，-1 出错 */
    public static int ReadRecord(String sql) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return 2;
            }
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String value = rs.getString(i);
                if (value != null) {
                    Etf.setChildValue(md.getColumnLabel(i), value.trim());
                }
            }
            return 0;
        } catch (SQLException e) {
            Log.info("ReadRecord error: %s", e.getMessage());
            return -1;
        }
    }

    /** 执行一条语句；0 成功，-1 出错 */
    public static int ExecSql(String dataSource, String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
            return 0;
        } catch (SQLException e) {
            Log.info("ExecSql error: %s", e.getMessage());
            return -1;
        }
    }

    /**
     * 分页查询：#{NAME} 绑定 Etf 的 NAME，该页各行以 recName 元素加到 Etf.peek() 下，每列一个子元素；
     * 0 有记录，2 无记录，-1 出错
     */
    public static int PagedQuery(String page, String pageSize, String recName, String sql) {
        List<String> names = new ArrayList<String>();
        Matcher m = PARAM.matcher(sql);
        while (m.find()) {
            names.add(m.group(1));
        }
        int size = Integer.parseInt(pageSize);
        int skip = (Integer.parseInt(page) - 1) * size;
        try (PreparedStatement ps = connection().prepareStatement(m.replaceAll("?"))) {
            for (int i = 0; i < names.size(); i++) {
                ps.setString(i + 1, Etf.getChildValue(names.get(i)));
            }
            ps.setMaxRows(skip + size);
            int rows = 0;
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int r = 0; rs.next(); r++) {
                    if (r < skip) {
                        continue;
                    }
                    Element rec = Etf.peek().addElement(recName);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String value = rs.getString(i);
                        rec.addElement(md.getColumnLabel(i)).setText(value == null ? "" : value.trim());
                    }
                    rows++;
                }
            }
            return rows == 0 ? 2 : 0;
        } catch (SQLException e) {
            Log.info("PagedQuery error: %s", e.getMessage());
            return -1;
        }
    }
}
