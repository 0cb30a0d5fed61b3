/*
 * 替身：三家短信网关。真实网关不可得，这里在本机起一个 HTTP 服务（JDK 的 com.sun.net.httpserver），
 * 按表单所带字段应答三种表单，并打印收下的每条短信的手机号和内容：
 *   corp_id 表单（GBK）：成功 "0#条数"，无手机号 -13，无内容 -12；
 *   strxml 表单（UTF-8）：<response><message mobile num state/></response>，state 1 为成功；
 *   PostMsg 表单（UTF-8，account…）：成功 0，否则非零码。
 * 用法：SmsGateway <端口>
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("SMS gateway listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SmsGateway::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : readAll(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String answer;
        String type = "text/plain; charset=utf-8";
        if (form.containsKey("corp_id")) {
            String mobile = decode(form.get("mobile"), "GBK");
            String code = check(mobile, decode(form.get("msg_content"), "GBK"));
            answer = code != null ? code : "0#" + mobile.split(",").length;
        } else if (form.containsKey("strxml")) {
            Element msg = parse(decode(form.get("strxml"), "UTF-8"));
            String mobile = msg.element("mobilecount").elementText("mobile");
            String content = msg.elementText("message");
            String state = check(mobile, content) == null ? "1" : "0";
            answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><message mobile=\"" + mobile
                    + "\" num=\"" + mobile.split(",").length + "\" state=\"" + state + "\"/></response>";
            type = "text/xml; charset=utf-8";
        } else {
            String code = check(decode(form.get("mobile"), "UTF-8"), decode(form.get("content"), "UTF-8"));
            answer = code != null ? code : "0";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 收下则打印并返回 null，否则返回错误码：-13 无手机号，-12 无内容 */
    private static String check(String mobile, String content) {
        if (StringUtils.isEmpty(mobile)) {
            return "-13";
        }
        if (StringUtils.isEmpty(content)) {
            return "-12";
        }
        System.out.println("SMS accepted: mobile=" + mobile + " content=" + content);
        return null;
    }

    private static Element parse(String xml) throws IOException {
        try {
            return DocumentHelper.parseText(xml).getRootElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String decode(String value, String charset) throws IOException {
        return value == null ? null : URLDecoder.decode(value, charset);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("ISO-8859-1");
    }
}
