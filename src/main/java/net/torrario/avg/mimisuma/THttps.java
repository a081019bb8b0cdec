/*
 * Checks with a server whether the app has been paid for, running the request on a background
 * AsyncTask while the game loop polls it through tick(). authentication() returns true at once if
 * the stored bought flag is already set. Otherwise it shows a spinner, starts a Task with the
 * authentication URL and the settings.imei value, and enters the wait phase. The caller then calls
 * tick() each frame until it returns false. When the task finishes, tick() scans the response for
 * a paid line, saves the flag, and shows a confirmation dialog. Cancelling the spinner or calling
 * destroy() aborts the task.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/////////////////
// オートHTTPS //
/////////////////
public class THttps{
	/**
	 * Phase values drive tick(): None is idle, Wait polls the task, CloseWait waits for the
	 * confirmation dialog to close, and Cancel lasts one frame after the spinner is cancelled.
	 */
	private static final int PhaseNone			= 0;
	private static final int PhaseWait			= 1;
	private static final int PhaseCloseWait		= 2;
	private static final int PhaseCancel		= 3;

	private Context context;
	private Task task;								// タスク
	/**
	 * Response body, assigned by Task.onPostExecute on the UI thread; it is null when
	 * doInBackground caught an error.
	 */
	private String httpsResult;
	private int phase;
	private ProgressDialog progressDialog;
	/**
	 * True only while the confirmation dialog is open; tick() stays busy in CloseWait until a
	 * dialog listener clears it.
	 */
	private boolean visible = false;

	
	public THttps(Context _context){
		context=_context;
		task=null;
		httpsResult=null;
		phase=PhaseNone;
		progressDialog=null;
	}
	
	/**
	 * Cancels any running request and closes the spinner; an open confirmation dialog is left
	 * alone.
	 */
	public void destroy(){
		if(task!=null){
			task.cancel(true);
		}
		hideProgress();
		phase=PhaseNone;
	}

	
	// フレーム処理　true : 処理中
	public boolean tick(){
		switch(phase){
		case PhaseNone:
			return false;

		case PhaseWait:
			// The status becomes Finish at the end of doInBackground; until then this phase
			// returns true every frame.
			if(task.getHttpsStatus()==Task.StatusFinish){
				try{
					// Example: the body "pay=1\n" gives the token "pay=1", and the text after "="
					// trimmed is "1", so the flag is set. "pay = 1 " also matches because of
					// trim(), and "pay=0" does not. A line with no "=" gives indexOf -1, so
					// substring(0) is the whole line, which never equals "1".
					String[] token = httpsResult.split("\n");
					for (int i = 0; i < token.length; i++) {
			            if(token[i].indexOf("pay")>=0){
			            	try{
				            	if(token[i].substring(token[i].indexOf("=")+1).trim().equals("1")){
				            		((Avg)context).authentication.bought = true;
				            		((Avg)context).authentication.save();
				            		showConfirmDialog();
				            	}
			            	}catch(IndexOutOfBoundsException e){
			            	}
			            }
				    }
				}catch(NullPointerException e){
				}

				// Whether or not a match was found, the phase moves to CloseWait, and this frame
				// returns false through the break. If no dialog was shown, visible is false, so
				// the next tick goes to None.
				task=null;
				hideProgress();
				phase=PhaseCloseWait;
				break;
			}
			return true;

		case PhaseCloseWait:
			if(visible==false){
				phase=PhaseNone;
				return false;
			}
			return true;
			
		// Set by the spinner's cancel listener; this resets to idle and returns false.
		case PhaseCancel:
			phase=PhaseNone;
			break;
		}
		return false;
	}

	
	// 認証
	public boolean authentication(){
		// Clearing the flag here keeps an earlier confirmation from holding tick() in CloseWait.
		visible = false;
		if(((Avg)context).authentication.bought)
		{
			return true;
		}
		else
		{
			// An earlier request is cancelled before a new task is created, so only the newest
			// task reports its status to tick().
			if(task != null)
			{
				task.cancel(true);
				task = null;
			}
			showProgress();
			task = new Task(context);
			// param[0] is the request URL; param[1] is sent as the imei_no header.
			task.execute(new String[] { ((Avg)context).getAuthenticationURL(), ((Avg)context).settings.imei}); 
			phase=PhaseWait;
		}
		return false;
	}

	
	private void showProgress(){
		// The null check keeps a single spinner; hideProgress nulls the field so the next call
		// builds a fresh one.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("認証中");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					if(task!=null){
						task.cancel(true);
					}
					phase=PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}
	
	private void hideProgress(){
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	private void showConfirmDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);;

  		dialog.setIcon(R.drawable.icon);
  		dialog.setMessage("課金認証されました");
		dialog.setPositiveButton("閉じる",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		visible=false;
            }
        });
  		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
  			public void onCancel(DialogInterface _dialog){
        		visible=false;
  			}
  		});
  		dialog.setCancelable(true);
		dialog.create().show();
		// visible is set after show(), so the CloseWait phase in tick() waits until the close
		// button or the cancel listener clears it.
		visible=true;

		((Avg)context).tcanvas.setWipe(1,null,0);
	}
	
//////////////////////////
//    HTTPアクセス処理　//
//////////////////////////
	
	////////////////////////////////////////////
	//（内部）HTTP処理用非同期タスククラス　　//
	////////////////////////////////////////////
	class Task extends AsyncTask<String, Void, String>{
		/**
		 * StatusCancel is set by onCancelled and stops onPostExecute from storing the result.
		 */
		public static final int StatusStart		= 0;
		public static final int StatusCancel	= 1;
		public static final int StatusFinish	= 2;
	
		private Context context;			// アプリケーションのコンテキスト
		private int status;					// HTTPステータス
		
		public Task(Context _context){
			context=_context;
		}

		@Override
		protected void onPreExecute() {
			status=StatusStart;
		}

		@Override
		protected String doInBackground(String... param) {
			String ret=null;
			StringBuilder sb = new StringBuilder();

			try {
				// Any failure, including a timeout, is logged and leaves ret null; status still
				// becomes Finish, so tick() stops waiting.
				ret = new HttpsClient(sb).get(param[0], param[1]).sb.toString();
			} catch (Throwable t) {
				LogUtil.log("Https:" + t);
			}
			status=StatusFinish;
			return ret;
		}

		// HTTPアクセス後処理
		@Override
		protected void onPostExecute(String result) {
			if(status!=StatusCancel){
				httpsResult=result;
			}
		}

		// キャンセルボタン
		@Override
		protected void onCancelled(){
			status=StatusCancel;
		}

		////////////////////////////////////////////
		//（内部）HTTP処理用非同期タスク用アクセサ//
		////////////////////////////////////////////
		// HTTPステータス取得
		public int getHttpsStatus(){
			return status;
		}
		
		class HttpsClient {
			StringBuilder sb;
		       HttpClient httpclient;
		       HttpContext httpcontext;

		       HttpsClient(StringBuilder _sb) throws Exception {
		    	    sb=_sb;

		            HttpParams httpParms = new BasicHttpParams();
		            // Sets connect and read timeouts of 5000 ms each.
		            httpParms.setIntParameter("http.connection.timeout", 5000);
		            httpParms.setIntParameter("http.socket.timeout", 5000);
		            httpclient = new DefaultHttpClient(httpParms);
		            httpcontext = new BasicHttpContext();

		            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		            Scheme https = new Scheme("https", sf, 443);
		            httpclient.getConnectionManager().getSchemeRegistry().register(https);
		            
		            httpcontext.setAttribute("http.protocol.version",HttpVersion.HTTP_1_1);
		            httpcontext.setAttribute("http.protocol.expect-continue", false);
		            httpcontext.setAttribute("http.protocol.content-charset", "UTF-8");
		        }

		     HttpsClient get(String url, String imei) throws Exception {
		             HttpGet httpget = new HttpGet(url);
		             httpget.setHeader("imei_no", imei);

		             HttpResponse response = httpclient.execute(httpget, httpcontext);
		             HttpEntity entity = response.getEntity();
		             // A response with no entity leaves sb empty, so the task returns an empty
		             // string rather than null.
		             if(entity != null) {
		                       sb.append(EntityUtils.toString(entity));
		             }
		             return this;
		        }
		 }
	}
}
