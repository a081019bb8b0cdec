/*
 * Fakes an installed store package whose bound service answers every message with an "ssaid"
 * string. It then starts Avg and checks that settings.imei takes that string in place of
 * ANDROID_ID, that the game still reaches the title phase, and that destroying the activity
 * unbinds exactly one service connection.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectStoreTest {
	@Test
	public void theStoreAppsSsaidIsUsedInsteadOfAndroidId() throws Exception {
		// ストアアプリとそのサービスの役: 問い合わせに SSAID を答える
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "net.torrario.store";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		// The handler runs on the main looper, so the reply comes back while AvgHost runs its
		// frames. The answer keeps msg.what, so the request and the reply carry the same code.
		Messenger store = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message answer = Message.obtain(null, msg.what);
				answer.getData().putString("ssaid", "5a5a5a5a");
				try {
					msg.replyTo.send(answer);
				} catch (RemoteException e) {
				}
			}
		});
		ComponentName service = new ComponentName("net.torrario.store", "net.torrario.store.SsaidService");
		// Makes bindService for an intent with this component hand back the store's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(service), service, store.getBinder());

		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		// The answer has already arrived here, through the looper idle in start() and the two
		// frames in trialDownloaded().
		assertEquals("5a5a5a5a", host.avg.settings.imei);
		host.wait(1000);
		assertEquals(TStatus.PTitleTick, host.avg.getPhase());	// 定期処理のメッセージは Avg に届く
		host.controller.pause().stop().destroy();
		// After destroy, exactly one connection must have been unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
