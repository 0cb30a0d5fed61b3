/*
 * 替身：短信服务商的 SDK（com.esms.PostMsg）。把 account、password、mobile、content、ext
 * 作为表单 POST 到 getCmHost().setHost 设定的 http://ip:port/，返回网关的整数应答，连不上返回 -1。
 */
package com.esms;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class PostMsg {

    private final String account;
    private final String password;
    private final CmHost cmHost = new CmHost();

    public PostMsg(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public CmHost getCmHost() {
        return cmHost;
    }

    public int post(String mobile, String content, String ext) {
        PostMethod method = new PostMethod("http://" + cmHost.ip + ":" + cmHost.port + "/");
        method.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        method.setRequestBody(new NameValuePair[] {
                new NameValuePair("account", account), new NameValuePair("password", password),
                new NameValuePair("mobile", mobile), new NameValuePair("content", content),
                new NameValuePair("ext", ext) });
        try {
            new HttpClient().executeMethod(method);
            return Integer.parseInt(method.getResponseBodyAsString().trim());
        } catch (Exception e) {
            return -1;
        } finally {
            method.releaseConnection();
        }
    }

    /** 网关地址 */
    public static class CmHost {
        private String ip;
        private int port;

        public void setHost(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }
}
