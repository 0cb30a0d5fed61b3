/*
 * Runs the three SMS senders against the local SmsGateway, which is started once for the class on
 * a free port. The sms.ky.ip and sms.ky.port properties and the G_SEND_MSG_URL_JS field all carry
 * its address. Each test expects 0 for a sent message, and -1 or false for empty input or an
 * unreachable address.
 */
package com.mirevel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.SmsGateway;
import mirevel.engine.Engine;
import mirevel.engine.context.Etf;

public class SendSmsTest {

	private static HttpServer gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server address.
		gateway = SmsGateway.start(0);
		System.setProperty("sms.ky.ip", "127.0.0.1");
		System.setProperty("sms.ky.port", String.valueOf(gateway.getAddress().getPort()));
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	@Before
	public void setUp() {
		Etf.peek().clearContent();
		// setUp clears Etf, so this URL has to be set again before every test.
		Etf.setChildValue("G_SEND_MSG_URL_JS", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
	}

	private static int send(Class<?> cls, String component, String sMobile, String sContent) throws Exception {
		Etf.setChildValue("mobile", sMobile);
		Etf.setChildValue("msg", sContent);
		return Engine.call(cls, component);
	}

	@Test
	public void sendSmsMsgJS() throws Exception {
		Etf.setChildValue("G_CORP_ID", "corp");
		assertEquals(0, send(SendSmsMsg.class, "SendSmsMsgJS2", "13800000000", "验证码 123456"));
		assertEquals(-1, send(SendSmsMsg.class, "SendSmsMsgJS2", "13800000000", ""));
		// Port 1 on loopback is expected to refuse the connection, which exercises the
		// send-failure path.
		Etf.setChildValue("G_SEND_MSG_URL_JS", "http://127.0.0.1:1/");
		assertEquals(-1, send(SendSmsMsg.class, "SendSmsMsgJS2", "13800000000", "验证码 123456"));
	}

	@Test
	public void sendSmsTC() throws Exception {
		Etf.setChildValue("G_ADD_ID", "app");
		assertEquals(0, send(SendSmsTC.class, "SendSmsMsgJS", "13800000000", "验证码 <123456>"));
		assertEquals(-1, send(SendSmsTC.class, "SendSmsMsgJS", "", "验证码"));
		Etf.setChildValue("G_SEND_MSG_URL_JS", "http://127.0.0.1:1/");
		assertEquals(-1, send(SendSmsTC.class, "SendSmsMsgJS", "13800000000", "验证码"));
	}

	@Test
	public void sendSmsKY() throws Exception {
		assertEquals(0, send(SendSmsKY.class, "SendSmsMsgJS", "13800000000", "验证码 123456"));
		assertFalse(new SendSmsKY().sendMessage("13800000000", ""));
		assertEquals(-1, send(SendSmsKY.class, "SendSmsMsgJS", "", "验证码"));
	}
}
