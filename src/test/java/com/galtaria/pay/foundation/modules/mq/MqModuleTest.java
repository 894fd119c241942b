/*
 * Runs every test against one in-process ActiveMQ broker that is started once for the class. The
 * broker listens on a free local TCP port, and its URL is published in the activemq.url system
 * property before the test programs or PayMqMessageServiceImpl are used. A shared connection and
 * session let tests put messages on queues and read them back directly. The tests share queue qq1
 * on the same broker, so each test consumes what it sends to avoid leaving messages for the next
 * one.
 */
package com.galtaria.pay.foundation.modules.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tisson.sfip.api.SfipApiException;

/**
 * 内嵌ActiveMQ上的测试: 两个测试程序与PayMqMessageServiceImpl
 */
public class MqModuleTest {

	private static BrokerService broker;
	private static Connection conn;
	private static Session sess;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		// The broker is not persistent, so each run starts with empty queues.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the OS choose a free port, and the next line reads back the real URI.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		System.setProperty("activemq.url", broker.getTransportConnectors().get(0).getConnectUri().toString());
		conn = new ActiveMQConnectionFactory(System.getProperty("activemq.url")).createConnection();
		conn.start();
		// The session is non-transacted with auto-acknowledge, so a received message leaves the
		// queue as soon as it is received.
		sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		conn.close();
		broker.stop();
	}

	private static String receive(MessageConsumer cs) throws Exception {
		// Waits up to 500 ms, and a null result means the queue had nothing, which lets tests
		// assert that a queue is empty.
		TextMessage msg = (TextMessage) cs.receive(500);
		return msg == null ? null : msg.getText();
	}

	@Test
	public void producerSendsEachWordThenExit() throws Exception {
		// The producer program must send each word of "a b exit" to qq1, including "exit", and
		// then return.
		System.setIn(new ByteArrayInputStream("a b exit".getBytes()));
		TestActiveMqMessageProducer.main(new String[0]);
		MessageConsumer cs = sess.createConsumer(new ActiveMQQueue("qq1"));
		assertEquals("a", receive(cs));
		assertEquals("b", receive(cs));
		assertEquals("exit", receive(cs));
		cs.close();
	}

	@Test(timeout = 10000)
	public void consumerReturnsOnExit() throws Exception {
		// The messages are queued first, so after the consumer returns on "exit", "after" must
		// still be waiting, which shows that it read no further.
		MessageProducer prod = sess.createProducer(new ActiveMQQueue("qq1"));
		for (String s : new String[] { "x", "exit", "after" }) {
			prod.send(sess.createTextMessage(s));
		}
		TestActiveMqMessageConsumer.main(new String[0]);
		MessageConsumer cs = sess.createConsumer(new ActiveMQQueue("qq1"));
		assertEquals("after", receive(cs));
		cs.close();
	}

	@Test
	public void queryTakesUpToMaxSizeInOrderWithoutExpired() throws Exception {
		PayMqMessageServiceImpl service = new PayMqMessageServiceImpl();
		// This message gets a time-to-live of 1 ms, and the 50 ms sleep lets it expire, so the
		// queries must skip it.
		service.send("pay.query", 1, JSONObject.fromObject("{\"n\":0}"));
		service.send("pay.query", 0, JSONObject.fromObject("{\"n\":1}"));
		service.send("pay.query", 0, JSONObject.fromObject("{\"n\":2}"));
		service.send("pay.query", 0, JSONObject.fromObject("{\"n\":3}"));
		Thread.sleep(50);
		// With maxSize 2 and four messages sent, the query returns n:1 and n:2 in send order, the
		// next query returns the remaining n:3, and the third finds nothing.
		assertEquals(JSONArray.fromObject("[{\"n\":1},{\"n\":2}]"), service.query("pay.query", 2, 500));
		assertEquals(JSONArray.fromObject("[{\"n\":3}]"), service.query("pay.query", 5, 200));
		assertEquals(0, service.query("pay.query", 5, 200).size());
		MessageProducer prod = sess.createProducer(new ActiveMQQueue("pay.query"));
		prod.send(sess.createTextMessage("x"));
		prod.send(sess.createTextMessage("{}"));
		// The non-JSON "x" makes the query throw, yet the next query still returns "{}", so "x"
		// was consumed.
		assertThrows(JSONException.class, () -> service.query("pay.query", 2, 500));
		assertEquals(1, service.query("pay.query", 2, 500).size());
	}

	@Test
	public void brokerFailuresReachTheCaller() {
		// The previous URL is kept and restored right after construction, so only this instance
		// points at port 1, where no broker listens.
		String url = System.setProperty("activemq.url", "tcp://127.0.0.1:1");
		PayMqMessageServiceImpl down = new PayMqMessageServiceImpl();
		System.setProperty("activemq.url", url);
		assertThrows(SfipApiException.class, () -> down.send("pay.down", 0, new JSONObject()));
		assertThrows(SfipApiException.class, () -> down.query("pay.down", 1, 100));
		assertThrows(SfipApiException.class, () -> down.listen("pay.down", null));
	}

	@Test(timeout = 10000)
	public void listenTakesItsDestinationUntilStopListen() throws Exception {
		PayMqMessageServiceImpl service = new PayMqMessageServiceImpl();
		LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
		// listen blocks, so it runs on its own thread, and the future completes when listen
		// returns.
		Future<?> listening = Executors.newSingleThreadExecutor().submit(() -> {
			service.listen("pay.order", got::add);
			return null;
		});
		// The message for pay.refund must never reach the listener on pay.order.
		service.send("pay.refund", 0, JSONObject.fromObject("{\"id\":2}"));
		service.send("pay.order", 0, JSONObject.fromObject("{\"id\":1}"));
		assertEquals(JSONObject.fromObject("{\"id\":1}"), got.poll(5, TimeUnit.SECONDS));
		// Stopping an unrelated destination must leave the pay.order listener running.
		service.stopListen("pay.other");
		service.stopListen("pay.order");
		// Throws a TimeoutException, and fails the test, if listen has not returned within 5 s.
		listening.get(5, TimeUnit.SECONDS);
		assertNull(got.poll(200, TimeUnit.MILLISECONDS));
	}
}
