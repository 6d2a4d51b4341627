/*
 * Returns a fixed TLS MQTT broker address and builds gateway URLs from a per-context base.
 */
package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.SharedElementsFactory;

public class CyrizoAPIConstants {

	/**
	 * Gets the mqtt url.
	 *
	 * @return the mqtt url
	 */
	public static String getMQTTURL(){
		return "ssl://mqttv3.broker.example:8883";
	}

	public static String constructGatewayURL(Context context, String url){
		// Plain concatenation adds no separator between base and path.
		return SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + url;
	}

}
