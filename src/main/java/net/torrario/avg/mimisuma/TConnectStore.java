package net.torrario.avg.mimisuma;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class TConnectStore {
	public TConnectStore(Context context, Handler handler) {
	}

	public void connect() {
	}

	public boolean serviceMessage(Message msg) {
		return false;
	}

	public boolean availableSsaid() {
		return false;
	}

	public String getSsaid() {
		return null;
	}

	public void disconnect() {
	}
}
