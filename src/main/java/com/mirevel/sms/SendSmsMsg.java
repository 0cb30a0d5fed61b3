/*
 * Sends SMS by HTTP POST with Commons HttpClient and judges success from the plain-text reply.
 * SendSmsMsgJS reads the gateway URL and each form field from Etf by its G_ key. It builds seven
 * name/value pairs through getRequestData and getParamPer, fills in the mobile and message slots,
 * and posts them as GBK form data. SendSmsMsgJS2 takes the same post-and-check steps with a fixed
 * URL and a fixed two-field body, and prints to standard output instead of Log. Both methods share
 * one static HttpClient and use resMap to map a failing reply to a text. Each returns 0 on success
 * and -1 otherwise.
 */
package com.mirevel.sms;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class SendSmsMsg {
	
    /** * 建立HTTP Post连接 */
	
	private static HttpClient client = new HttpClient();
	/**
	 * Each G_ key names an Etf entry, and getParamPer also derives the posted field name from it;
	 * for example, G_CORP_ID gives corp_id.
	 */
	private static String sSendMsgUrlJS = "G_SEND_MSG_URL_JS";
	private static String sCorp_id = "G_CORP_ID";
	private static String sCorp_pwd = "G_CORP_PWD";
	private static String sCorp_service = "G_CORP_SERVICE";
	private static String sMobile = "G_MOBILE";
	private static String sMsg_content = "G_MSG_CONTENT";
	private static String sCorp_msg_id = "G_CORP_MSG_ID";
	private static String sExt = "G_EXT";
	/**
	 * Maps gateway reply codes, in both the negative and the 1xx form, to failure texts. It is
	 * used only for logging, so an unknown code makes the log show null.
	 */
	private static Map<String,String> resMap = new HashMap<String, String>();
	static{
		resMap.put("-10", "余额不足");
		resMap.put("-11", "账号关闭");
		resMap.put("-12", "短信内容超过500字或为空");
		resMap.put("-13", "手机号码超100条或合法的手机号码为空");
		resMap.put("-14", "用户访问频率过高");
		resMap.put("-15", "用户访问方式不是post方式");
		resMap.put("-16", "用户名不存在");
		resMap.put("-17", "密码错误");
		resMap.put("-18", "指定访问ip错误");
		resMap.put("-19", "通道代码错误");
		resMap.put("-20", "小号指定错误");
		resMap.put("-21", "短信内容有敏感词");
		resMap.put("-22", "黑名单");
		resMap.put("-23", "一级账户");
		resMap.put("100", "余额不足");
		resMap.put("101", "账号关闭");
		resMap.put("102", "短信内容超过500字或为空或内容编码格式不正确");
		resMap.put("103", "手机号码超过50个或合法的手机号码为空");
		resMap.put("104", "用户访问时间间隔低于50毫秒");
		resMap.put("105", "用户访问方式不是post方式");
		resMap.put("106", "用户名不存在");
		resMap.put("107", "密码错误");
		resMap.put("108", "指定访问ip错误");
		resMap.put("109", "业务不存在");
		resMap.put("110", "小号不合法");
		resMap.put("111", "短信内容内有敏感词");
	}
	@Named("SendSmsMsgJS2")
	public static int SendSmsMsgJS(@Named("mobile")String sMobile, @Named("msg")String sContent){
		//设定全局编码
				client.getParams().setParameter("http.protocol.content-charset", "GBK");
				PostMethod httpPost = null;
				// A missing URL ends the call with -1 before any request is made; an empty string
				// is not caught by this check.
				String sSendMsgUrl = Etf.getChildValue(sSendMsgUrlJS);
				if(sSendMsgUrl == null){
					Log.info("发送信息地址为空，出现错误。%s",sSendMsgUrl);
					return -1;
				}
				Log.info("发送手机号：%s", sMobile);
				Log.info("发送内容：%s", sContent);

				try{
					// Slots 3 and 4 are mobile and msg_content because of getRequestData's fixed
					// order. Their Etf values are overwritten with the arguments, so reordering
					// getRequestData would send the number or the text under the wrong field.
					NameValuePair[] nvpPair = getRequestData();
					nvpPair[3].setValue(sMobile);
					nvpPair[4].setValue(sContent);
					// This builds a query-style string only for the log line, with the corp_pwd
					// value masked; the request body itself is sent from nvpPair.
					StringBuffer urlString = new StringBuffer();
					for(NameValuePair item : nvpPair ){
						urlString.append(item.getName());
						// 日志中不输出密码
						urlString.append("="+("corp_pwd".equals(item.getName()) ? "******" : item.getValue()));
						urlString.append("&");
					}

					// Drops the trailing "&". With seven pairs the buffer is never empty, so the
					// substring bounds are valid.
					String  req_str=urlString.toString().substring(0, urlString.toString().length()-1);
					httpPost = new PostMethod(sSendMsgUrl);

					// 设置Http Post数据。统一采用GBK编码，避免出现乱码
					httpPost.setRequestHeader("Accept", "image/jpeg,application/x-ms-application,image/gif,application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
					httpPost.setRequestHeader("Accent-Language","zh-CN");
					httpPost.setRequestHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; QQWubi 87; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
					httpPost.setRequestHeader("charset","GBK");
					// Sets the body charset on this method as well as on the client at the top, so
					// the form fields are encoded as GBK.
					httpPost.getParams().setParameter("http.protocol.content-charset", "GBK");
					Log.info("发送的数据地址是: "+sSendMsgUrl+"?%s", req_str);
					// 将表单的值放入postMethod中
					httpPost.setRequestBody(nvpPair);
					// 执行Post方法
					httpPost.setDoAuthentication(false);

					// Blocks until the gateway replies. Network failures throw, are caught below,
					// and return -1.
					int resultCode = client.executeMethod(httpPost);
					String returnString="";
					// 判断是否成功
					if (resultCode == HttpStatus.SC_OK) {
						// 返回内容，我用的是GBK的编码
						returnString = httpPost.getResponseBodyAsString();
						Log.info("返回的字符串数据是：%s", returnString);
						if(returnString != null)
							returnString=returnString.trim();
						else
							returnString="";
						// Success needs "0#" anywhere in the trimmed reply, or "OK#" in any letter
						// case. For example, "0#3" passes, while "-17" fails and its text is
						// looked up in resMap for the log.
						if((returnString.indexOf("0#") == -1)&&(returnString.toUpperCase().indexOf("OK#") == -1)){
							//短信发送失败的提示
							returnString=getSmsRes(returnString);
							Log.info("发送信息失败："+returnString+"。");
							return -1;
						}
						// Strips the "0#" or lower-case "ok#" prefix so only the count is logged;
						// for example, "0#3" becomes "3".
						returnString=returnString.replace("0#","").replace("ok#", "");
						Log.info("发送信息成功："+returnString+"条。");
					} else {
						Log.info(" 接收到的返回数据：%s", "请求返回出现问题！");
						return -1;
					}

				}catch (Exception e) {
					e.printStackTrace();
					return -1 ;

				}
				// Reached only after a 200 status and a reply that passed the success check.
				return 0;
	}
	
	/**
	 * Builds the seven form pairs in this fixed order: corp_id, corp_pwd, corp_service, mobile,
	 * msg_content, corp_msg_id, ext. SendSmsMsgJS writes into slots 3 and 4 by index.
	 */
	public static NameValuePair[] getRequestData(){
		  NameValuePair[] nvpData = new NameValuePair[7];
		  nvpData[0]=getParamPer(sCorp_id);
		  nvpData[1]=getParamPer(sCorp_pwd);
		  nvpData[2]=getParamPer(sCorp_service);
		  nvpData[3]=getParamPer(sMobile);
		  nvpData[4]=getParamPer(sMsg_content);
		  nvpData[5]=getParamPer(sCorp_msg_id);
		  nvpData[6]=getParamPer(sExt);
		  return nvpData;
	}
	/**
	 * Follows the same post, status and reply checks as SendSmsMsgJS. The mobile and msg arguments
	 * are only printed; the posted body carries a fixed appid and an XML message with its own
	 * number and text.
	 */
	public static int SendSmsMsgJS2(@Named("mobile")String sMobile, @Named("msg")String sContent){
		//设定全局编码
		client.getParams().setParameter("http.protocol.content-charset", "GBK");
		PostMethod httpPost = null;
		String sSendMsgUrl = "http://sms-gateway.example:8081/APICenter/Able/SendSMS";
		if(sSendMsgUrl == null){
			System.out.printf("发送信息地址为空，出现错误。%s",sSendMsgUrl);
			return -1;
		}
		System.out.printf("发送手机号：%s", sMobile);
		System.out.printf("发送内容：%s", sContent);

		try{
			NameValuePair[] nvpPair = new NameValuePair[2];
			nvpPair[0]=new NameValuePair("appid", "YOUR_APP_ID");
			// strxml carries the account, key, recipient list and message as one XML document
			// inside a single form field.
			nvpPair[1]=new NameValuePair("strxml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
					"<msg acount=\"demo-account\"  keycode=\"YOUR_KEYCODE\">"+
					"<mobilecount><mobile>13800000000</mobile></mobilecount>"+
					"<message>短信测试</message>"+
					"</msg>");
			StringBuffer urlString = new StringBuffer();
			for(NameValuePair item : nvpPair ){
				urlString.append(item.getName());
				urlString.append("="+item.getValue());
				urlString.append("&");
			}

			String  req_str=urlString.toString().substring(0, urlString.toString().length()-1);
			httpPost = new PostMethod(sSendMsgUrl);

			// 设置Http Post数据。统一采用GBK编码，避免出现乱码
			httpPost.setRequestHeader("Accept", "image/jpeg,application/x-ms-application,image/gif,application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
			httpPost.setRequestHeader("Accent-Language","zh-CN");
			httpPost.setRequestHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; QQWubi 87; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
			httpPost.setRequestHeader("charset","GBK");
			httpPost.getParams().setParameter("http.protocol.content-charset", "GBK");
			System.out.printf("发送的数据地址是: "+sSendMsgUrl+"?%s", req_str);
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
				System.out.printf("返回的字符串数据是：%s", returnString);
				if(returnString != null)
					returnString=returnString.trim();
				else
					returnString="";
				// Uses the same "0#"/"OK#" success rule as SendSmsMsgJS, with the failure text
				// taken from resMap.
				if((returnString.indexOf("0#") == -1)&&(returnString.toUpperCase().indexOf("OK#") == -1)){
					//短信发送失败的提示
					returnString=getSmsRes(returnString);
					System.out.printf("发送信息失败："+returnString+"。");
					return -1;
				}
				returnString=returnString.replace("0#","").replace("ok#", "");
				System.out.printf("发送信息成功："+returnString+"条。");
			} else {
				System.out.printf(" 接收到的返回数据：%s", "请求返回出现问题！");
				return -1;
			}

		}catch (Exception e) {
			e.printStackTrace();
			return -1 ;

		}
		return 0;
	}

	public static void main(String[] args) {
		// Runs SendSmsMsgJS2 once; the empty arguments appear only in the printed output.
		SendSmsMsgJS2("","");
	}
	
	/**
	 * 取参数
	 */
	public static NameValuePair getParamPer(String paramName){
		// Defaults to empty, so a field missing from Etf is still posted with an empty value.
		String paramValue = "";
		// The lookup key is upper-cased, and the field name drops the first "G_" and is
		// lower-cased; for example, "G_EXT" is looked up as G_EXT and posted as "ext".
		String upperparamName = paramName.toUpperCase();
		if (Etf.getChildValue(upperparamName) != null){
			paramValue = Etf.getChildValue(upperparamName);
		}
		return new NameValuePair(paramName.replaceFirst("G_", "").toLowerCase(),paramValue);
	}
	
	/**
	 * 处理返回状态码
	 * @param sCode
	 * @return
	 */
	private static String getSmsRes(String sCode){
		// Returns null for any code not in resMap, such as an empty reply.
		String sRes = resMap.get(sCode);
		return sRes;
	}
}
