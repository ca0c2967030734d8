/*
 * Declares stateless callback interfaces that report login, logout, registration, user checks,
 * game start, loaded server lists and histories, order results, the Liquan lists, and network
 * failure. Most have a single method; Register and User each pair a success method with a failure
 * method, and the loaded methods receive parsed JSONObject or JSONArray values.
 */
package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDNotification {
	public interface Login {
		void done();
	}
	
	public interface Logout {
		void done();
	}
	
	public interface Register {
		void done();
		void error();
	}
	
	public interface User {
		void checked();
		void checkFailed();
	}
	
	public interface Game {
		void start();
	}
	
	public interface FastServerList {
		void loaded(JSONObject respnose);
	}
	
	public interface ServerList {
		void loaded(JSONObject respnose);
	}
	
	public interface ServerHistory {
		void loaded(JSONArray history);
	}
	
	public interface CreateOrder {
		void loaded(JSONObject response);
	}
	
	public interface SignOrder {
		void loaded(JSONObject response);
	}
	
	public interface Liquan {
		void loaded(JSONArray liquanList);
	}
	
	public interface CheckUserPlayed {
		void loaded(JSONObject serverSimplified, JSONObject serverInfo);
	}
	
	public interface LiquanPay {
		void loaded(JSONObject response);
	}
	
	public interface OrderHistory {
		void loaded(JSONArray history);
	}
	
	public interface CheckSign {
		void loaded(JSONObject response);
	}
	
	public interface Core {
		void networkFailed();
	}
}
