// Stand-in for the SFIP platform, which no registry serves: it loads the MQ service and calls it as the platform would.
package com.tisson.sfip;

import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import com.galtaria.pay.foundation.modules.mq.PayMqMessageServiceImpl;
import com.tisson.sfip.api.SfipApiException;
import com.tisson.sfip.api.mq.SfipMqMessageService;

import net.sf.json.JSONObject;

public class SfipPlatformExample {
	public static void main(String[] args) throws Exception {
		String destination = args[0];
		SfipMqMessageService service = new PayMqMessageServiceImpl();
		int count = 0;
		Scanner scan = new Scanner(System.in);
		while (scan.hasNextLine()) {
			String line = scan.nextLine().trim();
			if (!line.isEmpty()) {
				service.send(destination, 0, JSONObject.fromObject(line));
				count++;
			}
		}
		System.out.println("query: " + service.query(destination, 1, 5000));
		if (count < 2) {
			return;// 没有其余的消息可等, stopListen 会早于 listen 注册
		}
		CountDownLatch rest = new CountDownLatch(count - 1);
		Thread listening = new Thread(() -> {
			try {
				service.listen(destination, msg -> {
					System.out.println("listen: " + msg);
					rest.countDown();
				});
			} catch (SfipApiException e) {
				e.printStackTrace();
			}
		});
		listening.start();
		rest.await();
		service.stopListen(destination);
		listening.join();
	}
}
