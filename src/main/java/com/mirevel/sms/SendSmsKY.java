/*
 * Sends one SMS through the esms PostMsg client, using an account, password and gateway host and
 * port kept on each instance. The host and port come from the sms.ky.ip and sms.ky.port system
 * properties when an instance is created. The setters can replace any of the four values before
 * sendMessage is called.
 */
package com.mirevel.sms;

import com.esms.PostMsg;

import javax.inject.Named;

public class SendSmsKY {
	
	private String account = "sms-account@demo";
	private String password = "YOUR_PASSWORD";
	/**
	 * This is read once per instance at construction, so a later change to the system property
	 * does not affect an existing instance.
	 */
	private String sendIp = System.getProperty("sms.ky.ip", "203.0.113.10");
	private int sendPort = Integer.getInteger("sms.ky.port", 9080);
	
	public void setAccount(String account) {
		this.account = account;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setSendIp(String sendIp) {
		this.sendIp = sendIp;
	}
	
	public void setSendPort(int sendPort) {
		this.sendPort = sendPort;
	}
	
	/**
	 * 发送短信
	 */
	public boolean sendMessage(String mobileNum, String content) {
		int resp = -1;
		PostMsg pm = new PostMsg(account, password);
		pm.getCmHost().setHost(sendIp, sendPort);
		resp = pm.post(mobileNum,content,"");
		// Only a post result of 0 counts as success; every other code gives false.
		if (resp==0){
			return true;
		}
		else{
			return false;
		}
	}

	public static void main(String[] args) {
		SendSmsKY smsKY = new SendSmsKY();
		System.out.println(smsKY.sendMessage("13800000000", "测试"));
	}
	
	@Named("SendSmsMsgJS")
	public static int TdTCSendSMS(@Named("mobile") String sMobile, @Named("msg") String sContent) {
		// A fresh default instance is used here, so values passed to the setters never reach this
		// path.
		SendSmsKY smsKY = new SendSmsKY();
		boolean bRes = false;
		bRes = smsKY.sendMessage(sMobile, sContent);
		if (!bRes){
			return -1;
		}
		else{
			return 0;
		}
	}
}
