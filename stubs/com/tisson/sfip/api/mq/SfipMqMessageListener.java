// Stand-in for the SFIP platform's type, which no registry serves.
package com.tisson.sfip.api.mq;

import net.sf.json.JSONObject;

public interface SfipMqMessageListener {
	void onMessage(JSONObject msg);
}
