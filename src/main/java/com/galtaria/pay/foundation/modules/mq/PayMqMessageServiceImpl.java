/*
 * Sends, drains and continuously consumes JSON text messages on named ActiveMQ queues over JMS.
 * send and query each open a fresh connection to the broker URL, do one job, and close it in
 * finally. listen blocks the calling thread, parsing each received text into a JSON object for the
 * listener until it gets "exit" or its connection fails. listen records its connection in a map
 * keyed by destination, so stopListen, called from another thread, can remove and close it. JMS
 * errors are wrapped in the API exception, except those caused by stopListen closing a listening
 * connection.
 */
package com.galtaria.pay.foundation.modules.mq;

import com.tisson.sfip.api.SfipApiException;
import com.tisson.sfip.api.mq.SfipMqMessageListener;
import com.tisson.sfip.api.mq.SfipMqMessageService;

import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ消息处理实现
 * <p>
 * 描述：MQ消息处理实现
 */
public class PayMqMessageServiceImpl implements SfipMqMessageService {
	
	 protected Logger log = LoggerFactory.getLogger(this.getClass().getName());
	 /**
	  * Read once per instance from the activemq.url system property, falling back to a failover
	  * list of two brokers.
	  */
	 private String url = System.getProperty("activemq.url", "failover:(tcp://192.168.87.9:61616,tcp://192.168.87.9:61617)");
	 /**
	  * Holds one connection per destination, so a second listen on the same destination replaces
	  * the first entry and stopListen then closes only the newer connection.
	  */
	 private ConcurrentHashMap<String, Connection> conns = new ConcurrentHashMap<String, Connection>();
	 
	@Override
  public void send(String destination, long timeToLive, JSONObject msg)
      throws SfipApiException {
		Connection conn = null;
		try {
			ConnectionFactory cf = new ActiveMQConnectionFactory(url);
      conn = cf.createConnection();
      conn.start();//开启连接
      Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageProducer prod = sess.createProducer(new ActiveMQQueue(destination));
      // In milliseconds; JMS treats 0 as never expiring.
      prod.setTimeToLive(timeToLive);
			Message mqMsg = sess.createTextMessage(msg.toString());
			prod.send(mqMsg);
		} catch (JMSException e) {
			throw new SfipApiException(e);
		} finally {
			close(conn);
		}
  }

	@Override
  public JSONArray query(String destination, int maxSize, long timeout)
      throws SfipApiException {
		JSONArray arr = new JSONArray();
		Connection conn = null;
		try {
			ConnectionFactory cf = new ActiveMQConnectionFactory(url);
      conn = cf.createConnection();
      conn.start();//开启连接
      Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer cs = sess.createConsumer(new ActiveMQQueue(destination));
			TextMessage msg;
			// Stops at maxSize items or when receive waits timeout ms with nothing queued, e.g.
			// maxSize 10 with 3 queued returns 3 after one idle wait; maxSize of 0 or less returns
			// empty, and timeout 0 makes receive block until a message arrives.
			while (arr.size() < maxSize && (msg = (TextMessage) cs.receive(timeout)) != null) {
				arr.add(JSONObject.fromObject(msg.getText()));
			}
		} catch (JMSException e) {
			throw new SfipApiException(e);
		} finally {
			close(conn);
		}
		return arr;
  }

	@Override
  public void listen(String destination, SfipMqMessageListener listener)
      throws SfipApiException {
		Connection conn = null;
		try {
			ConnectionFactory cf = new ActiveMQConnectionFactory(url);
      conn = cf.createConnection();
      // Registered before start, so stopListen can find and close it while receive below is
      // blocking.
      conns.put(destination, conn);
      conn.start();//开启连接
      Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer cs = sess.createConsumer(new ActiveMQQueue(destination));
			// Waits with no timeout; if the connection is closed meanwhile, receive returns null
			// and the loop ends.
			TextMessage msg = (TextMessage) cs.receive();
			while (msg != null) {
				String str = msg.getText();
				log.info("receive msg:\t" + str);
				// The "exit" text ends listening without reaching the listener.
				if (str.equals("exit")) {
					break;
				}
				JSONObject obj = JSONObject.fromObject(str);
				listener.onMessage(obj);
				msg = (TextMessage) cs.receive();
			}
		} catch (JMSException e) {
			// stopListen removes the entry before closing, so this conditional remove fails and
			// its exception is swallowed; any other failure removes the entry and is rethrown.
			if (conn == null || conns.remove(destination, conn)) {// stopListen所关的不算失败
				throw new SfipApiException(e);
			}
		} finally {
			close(conn);
		}
  }

	@Override
  public void stopListen(String destination) throws SfipApiException {
		close(conns.remove(destination));
  }

	/**
	 * Close errors are printed, not thrown, so a finally block never replaces the exception
	 * already in flight.
	 */
	private void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

}
