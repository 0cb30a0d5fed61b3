/*
 * 替身：交易引擎的日志。按 String.format 格式化后写到标准输出。
 */
package mirevel.engine.context;

public class Log {

    public static void info(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
