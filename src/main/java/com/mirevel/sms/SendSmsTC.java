/*
 * Sends SMS by posting a form with an appid field and an XML strxml field, then reads the
 * gateway's XML reply to decide success. TdTCSendSMS reads the URL, appid, account and keycode
 * from Etf on every call and escapes the mobile and message into the XML. It then posts the form
 * and passes the reply body to xmlElements, which collects the state, mobile and num attributes of
 * message elements. A state of "1" returns 0. Any other state, a non-200 status or an exception
 * returns -1.
 */
package com.mirevel.sms;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class SendSmsTC {
	
    /** * 建立HTTP Post连接 */
	
	private static HttpClient client = new HttpClient();
	private static String sSendMsgUrlJS = "G_SEND_MSG_URL_JS";
	private static String sAdd_id = "G_ADD_ID";
	private static String sAccount = "G_ACCOUNT";
	private static String skeycode = "G_KEYCODE";
	@Named("SendSmsMsgJS")
	public static int TdTCSendSMS(@Named("mobile")String sMobile, @Named("msg")String sContent){
		//设定全局编码
				client.getParams().setParameter("http.protocol.content-charset", "GBK");
				PostMethod httpPost = null;
				String sSendMsgUrl = Etf.getChildValue(sSendMsgUrlJS);
				String appid = Etf.getChildValue(sAdd_id);
				String account = Etf.getChildValue(sAccount);
				String keycode = Etf.getChildValue(skeycode);
				// Only the URL is checked. A null account or keycode is joined into the XML as the
				// text "null".
				if(sSendMsgUrl == null){
					Log.info("发送信息地址为空，出现错误。%s",sSendMsgUrl);
					return -1;
				}
				Log.info("Add_id：%s", appid);
				Log.info("Account：%s", account);
				// The keycode is masked here and in the request log line below.
				Log.info("keycode：%s", "******");
				Log.info("发送手机号：%s", sMobile);
				Log.info("发送内容：%s", sContent);

				try{
					NameValuePair[] nvpPair = new NameValuePair[2];
					nvpPair[0]=new NameValuePair("appid", appid);
					// Mobile and message pass through escapeXml, so characters such as & or < in
					// them stay data; for example, "A&B" becomes "A&amp;B".
					nvpPair[1]=new NameValuePair("strxml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
					"<msg acount=\""+account+"\"  keycode=\""+keycode+"\">"+
					"<mobilecount><mobile>"+escapeXml(sMobile)+"</mobile></mobilecount>"+
					"<message>"+escapeXml(sContent)+"</message>"+
					"</msg>");
					// The joined string is used only for the log line; nvpPair itself is posted.
					StringBuffer urlString = new StringBuffer();
					for(NameValuePair item : nvpPair ){
						urlString.append(item.getName());
						urlString.append("="+item.getValue());
						urlString.append("&");
					}

					String  req_str=urlString.toString().substring(0, urlString.toString().length()-1);
					httpPost = new PostMethod(sSendMsgUrl);

					// 设置Http Post请求头和编码
					httpPost.setRequestHeader("Accept", "image/jpeg,application/x-ms-application,image/gif,application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
					httpPost.setRequestHeader("Accent-Language","zh-CN");
					httpPost.setRequestHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; QQWubi 87; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
					httpPost.setRequestHeader("charset","GBK");
					// Set on the method, so for this request's form encoding it takes precedence
					// over the GBK set on the client above, matching the utf-8 XML declaration.
					httpPost.getParams().setParameter("http.protocol.content-charset", "UTF-8");
					// 日志中不输出keycode
					Log.info("发送的数据地址是: "+sSendMsgUrl+"?%s", (keycode == null || keycode.isEmpty()) ? req_str : req_str.replace(keycode, "******"));
					// 将表单的值放入postMethod中
					httpPost.setRequestBody(nvpPair);
					// 执行Post方法
					httpPost.setDoAuthentication(false);

					int resultCode = client.executeMethod(httpPost);
					String returnString="";
					// 判断是否成功
					if (resultCode == HttpStatus.SC_OK) {
						// 返回内容，我用的是GBK的编码
						returnString = httpPost.getResponseBodyAsString();
						// If the reply is not parseable XML, the map is empty, state is null, and
						// the call fails below.
						Map<String, String> maps = xmlElements(returnString);
						String returnsmscode = maps.get("state");
						String mobile = maps.get("mobile");
						String num = maps.get("num");
						Log.info("返回的字符串数据是：%s", returnString);
						// Only the exact string "1" counts as success; a null or any other state
						// returns -1.
						if("1".equals(returnsmscode)){
							Log.info("发送信息成功：", returnsmscode + " : " + mobile + "发" + num + "条信息。");
						}
						else{
							Log.info("发送信息失败：", returnsmscode + " : " + mobile + "发" + num + "条信息。");
							return -1;
						}
					} else {
						Log.info(" 接收到的返回数据：%s", "请求返回出现问题！");
						Log.info("发送信息失败：", resultCode + " : " + returnString);
						return -1;
					}

				}catch (Exception e) {
					e.printStackTrace();
					return -1 ;

				}
				return 0;
	}

	// 转义XML特殊字符
	private static String escapeXml(String value) {
		// A null value passes through, and string concatenation then inserts the text "null".
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// again; for example, "<" gives "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Returns a map keyed by state, mobile and num. With several message elements the last one's
	 * values win; with none, or on a parse error or null input, the map is empty.
	 */
	public static Map<String, String> xmlElements(String xmlDoc) {
		Document doc = null;
		String state = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			SAXReader reader = new SAXReader();
			// Rejects any reply that contains a DOCTYPE, so the parse fails and an empty map is
			// returned.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(new StringReader(xmlDoc)); // 将字符串转为XML
			Element rootElt = doc.getRootElement(); // 获取根节点
			Iterator iter = rootElt.elementIterator("message"); // 获取根节点下的子节点message
			// 遍历message节点
			while (iter.hasNext()) {
				Element recordEle = (Element) iter.next();
				String mobile = recordEle.attributeValue("mobile");
				String num = recordEle.attributeValue("num");
				// A missing attribute yields null, which is stored in the map as is.
				state = recordEle.attributeValue("state"); // 拿到message节点下的属性state的值
				map.put("state", state);
				map.put("mobile",mobile);
				  map.put("num",num);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
