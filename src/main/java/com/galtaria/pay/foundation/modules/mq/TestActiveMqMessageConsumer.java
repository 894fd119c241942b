/*
 * Manual test receiver that connects to the broker, blocks on queue "qq1" for each text message,
 * logs it, and closes the connection once it receives "exit".
 */
package com.galtaria.pay.foundation.modules.mq;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveMQ测试消息接收端
 * <p>
 * 描述：ActiveMQ测试消息接收端,类似于Java集合中的Queue
 */
public class TestActiveMqMessageConsumer {
	
	protected static  Logger log = LoggerFactory.getLogger(TestActiveMqMessageConsumer.class.getName());
	
	public static void main(String[] args) {
		try {
			// ConnectionFactory ：连接工厂，JMS 用它创建连接
			// ActiveMQConnectionFactory ：ConnectionFactory 的实现，ActiveMQConnectionFactory(brokerURL)参数为 MQ 服务的 ip + 端口号
      String url = System.getProperty("activemq.url", "failover:(tcp://192.168.87.9:61616,tcp://192.168.87.9:61617)");
			ConnectionFactory cf = new ActiveMQConnectionFactory(url);
			// Connection ：JMS 客户端到 JMS 服务端的连接
			Connection conn = cf.createConnection();
			conn.start();// 开启连接
			// Session： 一个接发消息的线程
			// 事务性给定为：无事务，应答模式给定为：自动签收
			Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// 消费者，消息接收者；参数值 qq1 是服务器上的 queue
			MessageConsumer cs = sess.createConsumer(new ActiveMQQueue("qq1"));
			// 接收消息
			TextMessage msg = (TextMessage) cs.receive();
			// 获得文字信息
			String str = msg.getText();
			// Each text is logged before the check, so "exit" itself also appears in the log.
			while (true) {
				log.info("receive msg:\t" + str);
				if (str.equals("exit")) {
					break;
				}
				// Blocks with no timeout until the next message arrives.
				msg = (TextMessage) cs.receive();
				str = msg.getText();
			}
			// Only reached after "exit"; a JMSException goes straight to the catch below.
			conn.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
