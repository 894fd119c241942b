/*
 * Manual test sender that reads whitespace-separated tokens from standard input and sends each as
 * a text message to queue "qq1", stopping after it sends "exit".
 */
package com.galtaria.pay.foundation.modules.mq;

import java.util.Scanner;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * ActiveMQ测试消息发送端
 * <p>
 * 描述：ActiveMQ测试消息发送端,类似于Java集合中的Queue
 */
public class TestActiveMqMessageProducer {
	public static void main(String[] args) {
		try {
		  // ConnectionFactory ：连接工厂，JMS 用它创建连接
		  // ActiveMQConnectionFactory ：ConnectionFactory 的实现，参数为 MQ 服务的 ip + 端口号
		  ConnectionFactory cf = new ActiveMQConnectionFactory(System.getProperty("activemq.url", "failover:(tcp://192.168.87.9:61616,tcp://192.168.87.9:61617)"));
	    // Connection ：JMS 客户端到 JMS 服务端的连接
		  Connection conn = cf.createConnection();
		  conn.start();// 开启连接
		  // 事务性给定为：无事务，应答模式给定为：自动签收
		  Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		  // 生产者，消息发送者
		  MessageProducer prod = sess.createProducer(new ActiveMQQueue("qq1"));
			// 待发送的消息
			Message msg = null;
			// 从键盘接受值
			@SuppressWarnings("resource")
      Scanner scan = new Scanner(System.in);
			// next splits on whitespace, so typing "a b" sends two messages, "a" then "b".
			String str = scan.next();
			while (true) {
				msg = sess.createTextMessage(str);
				// Sent before the check, so "exit" also reaches the receiver and stops it.
				prod.send(msg);
				if (str.equals("exit")) {
					break;
				}
				str = scan.next();
			}
			// Only reached after "exit" has been sent.
			conn.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
