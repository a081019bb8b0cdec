/*
 * Binds to a service in another package, sends it one request and keeps the string it replies
 * with. connect() reads the package name from the xml_setting resource, checks that the package is
 * installed, and binds. onServiceConnected then sends the request with a Messenger wrapping the
 * caller's Handler as replyTo. That Handler must pass incoming messages to serviceMessage(), which
 * stores the reply; availableSsaid() is false until then. disconnect() unbinds only if bindService
 * reported success.
 */
package net.torrario.avg.mimisuma;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ストアアプリ（xml_setting.xml の StorePackage）とのつなぎ。ストアアプリから端末の SSAID を受け取る。
 * ストアアプリ側: サービス <StorePackage>.SsaidService が Messenger のバインダーを返し、
 * what=MESSAGE_SSAID のメッセージを受けると replyTo へ同じ what で Bundle の "ssaid" に入れて返す。
 * ストアアプリが入っていなければつながず、Avg は ANDROID_ID を使う。
 */
public class TConnectStore implements ServiceConnection {
	// Avg のメッセージ（100～102）と重ならない値
	private static final int MESSAGE_SSAID = 200;
	private static final String ServiceClass = ".SsaidService";

	private Context context;
	private Handler handler;
	private boolean bound;
	private String ssaid;

	public TConnectStore(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void connect() {
		// onCreate では設定がまだ読まれていないので、ここで StorePackage を読む
		String storePackage = readStorePackage();
		// A missing or empty setting ends here without binding, which leaves bound false.
		if (storePackage == null || storePackage.equals("")) {
			return;
		}
		try {
			// This lookup only tests whether the package is installed. Its result is unused, and
			// NameNotFoundException returns before any bind attempt.
			context.getPackageManager().getApplicationInfo(storePackage, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(storePackage, storePackage + ServiceClass);
		try {
			// bindService may return false or throw SecurityException. In both cases bound stays
			// false, so disconnect() skips unbindService.
			bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
	}

	private String readStorePackage() {
		XmlResourceParser xpp = context.getResources().getXml(R.xml.xml_setting);
		try {
			// Walks the parser events up to the first StorePackage start tag and returns its text.
			// A parse or I/O error falls through to null, the same result as when no tag is
			// present.
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("StorePackage")) {
					return xpp.nextText();
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The reply comes back through replyTo, so it arrives as a message on the caller's
		// handler.
		Message msg = Message.obtain(null, MESSAGE_SSAID);
		msg.replyTo = new Messenger(handler);
		try {
			new Messenger(service).send(msg);
		} catch (RemoteException e) {
			LogUtil.log("store:" + e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/** 自分宛て（ストアアプリの答え）なら SSAID を取って true */
	public boolean serviceMessage(Message msg) {
		// Messages with any other what value are left to the caller's own handling.
		if (msg.what != MESSAGE_SSAID) {
			return false;
		}
		ssaid = msg.getData().getString("ssaid");
		return true;
	}

	public boolean availableSsaid() {
		return ssaid != null;
	}

	public String getSsaid() {
		return ssaid;
	}

	public void disconnect() {
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
	}
}
