// Stand-in for the SFIP platform's type, which no registry serves.
package com.tisson.sfip.api.mq;

import com.tisson.sfip.api.SfipApiException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public interface SfipMqMessageService {
	void send(String destination, long timeToLive, JSONObject msg) throws SfipApiException;

	JSONArray query(String destination, int maxSize, long timeout) throws SfipApiException;

	void listen(String destination, SfipMqMessageListener listener) throws SfipApiException;

	void stopListen(String destination) throws SfipApiException;
}
