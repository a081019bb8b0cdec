/*
 * Downloads one server file into local storage with a background POST request, resuming from the
 * length the local file already has, and shows a spinner and status text while it runs. A caller
 * starts it with execute and then calls tick once per frame. tick reads the worker's status field,
 * and on the end state it copies out the worker's error code, drops the task and hides the
 * widgets. While a task exists, execute does nothing, so only one download runs at a time. The
 * dialog states, which only setHttpStatus can set, either restart the download or drop it.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp2{
	/**
	 * Result codes left in errorStatus after a run. StatusCancel means the worker was cancelled,
	 * and StatusIOError means the local file could not be opened or the transfer threw an
	 * IOException.
	 */
	public static final int StatusNoError			= 0;
	public static final int StatusError				= 1;
	public static final int StatusIOError			= 2;
	public static final int StatusCancel			= 3;
	
	/**
	 * Set by execute and cleared by tick; isBusy and the guard in execute both depend on it being
	 * null only when no download is pending.
	 */
	private Task					task;					// タスク
	private Context 				context;				// コンテキスト
	private int						errorStatus;			// エラーステータス
  	AlertDialog.Builder alertDialogBuilder = null;
  	/**
  	 * Kept so that a retry from tick can repeat the same request.
  	 */
  	private String fileLocal;
  	private String fileServer;
  	
	private ProgressBar progressBar;
  	
  	private TextView message;
  	
	
	public THttp2(Context _context, AbsoluteLayout layer){
		context=_context;
		
		// レイアウト
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);	
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);
				
		// プログレスバー
	  	progressBar = new ProgressBar(_context);
	  	AbsoluteLayout.LayoutParams progressParams = new AbsoluteLayout.LayoutParams(32,32,0,0);
	  	progressBar.setLayoutParams(progressParams);
	  	progressBar.setVisibility(View.INVISIBLE);
	  	layout.addView(progressBar);
	  			
		// メッセージ
	  	message = new TextView(context);
	  	message.setTextColor(Color.GRAY);
	  	message.setShadowLayer(1, 2, 2, Color.BLACK);
	  	message.setTextSize(12);
	  	message.setVisibility(View.INVISIBLE);
	  	layout.addView(message);

  		// Both widgets start invisible and are shown only once tick sees the connect state.
  		layer.addView(layout);
	}
	

	public void destroy(){
		if(task!=null){
			// After a cancel, onCancelled sets the end state, so the next tick clears the task and
			// reports StatusCancel.
			task.cancel(true);
		}
	}
	
	
	// ダウンロード
	public void execute(String _fileLocal,String _fileServer){
		if(task==null){
			errorStatus=StatusNoError;

			fileLocal=_fileLocal;
			fileServer=_fileServer;
			
			// タスク作成
			task=new Task(context);
			// The context must be an Avg. The array reaches doInBackground in the order URL, local
			// path, server path.
			task.execute(new String[] {((Avg)context).settings.serverURL+"get.cgi", fileLocal, fileServer});
		}
	}

	
	// フレーム処理　true : 処理中
	public boolean tick(){
		// Returns true while work is pending, and false when there is no task or the task has just
		// ended or been dropped. Only the end state copies the error code, so a retry keeps the
		// StatusNoError that execute set.
		if (task != null) {
			switch (task.getHttpStatus()) {
			case Task.STATUS_DOWNLOAD:
				long contentlength = task.getContentLength();

				// The length stays 0 until the connection reports it and is -1 when the server
				// gives none.
				if (contentlength > 0) {
					message.setText("通信中");
				}

				return true;

			case Task.STATUS_CONNECT:
				progressBar.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				message.setText("通信中");
				return true;

			case Task.STATUS_DIALOGRETRY:
				alertDialogBuilder = null;
				// The task must be nulled first, because execute ignores the call while a task
				// exists.
				task = null;
				// 再度チェックへ以降
				execute(fileLocal, fileServer);
				
				break;

			case Task.STATUS_DIALOGCANCEL:
				alertDialogBuilder = null;
				task = null;
				
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				
				break;

			case Task.STATUS_NONE:
			case Task.STATUS_DIALOGWAIT:
				return true;

			case Task.STATUS_END:
				errorStatus=task.getErrorStatus();
				task=null;
				
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");

				break;
			}

		}
		return false;
	}

	
	// 中止
	public void cancel(){
		if(task!=null){
			task.cancel(true);
		}
	}
	
	
	// ビジー
	public boolean isBusy(){
		if(task!=null){
			return true;
		}
		return false;
	}
	
	
	// エラーステータス取得
	public int getErrorStatus(){
		return errorStatus;
	}
	
	// エラーステータスクリア
	public void clearErrorStatus(){
		errorStatus=StatusNoError;
	}
    
///////////////////////////////////////////
//（内部）HTTP処理用非同期タスククラス  //
///////////////////////////////////////////
	class Task extends AsyncTask<String, Void, Boolean>{

		private static final int STATUS_NONE = 0;
		private static final int STATUS_CONNECT = 1;
		private static final int STATUS_DOWNLOAD = 2;
		private static final int STATUS_END = 3;
		private static final int STATUS_DIALOGWAIT = 4;
		private static final int STATUS_DIALOGRETRY = 5;
		private static final int STATUS_DIALOGCANCEL = 6;
		
		/**
		 * Set on the worker thread in doInBackground and on the main thread in the callbacks, and
		 * polled by tick.
		 */
		private int status;					// HTTPステータス
		private long readsize;				// 読み込みサイズ
		private long contentlength; 		// サイズ
		private int errorStatus;			// エラーステータス
		private Context context;			// アプリケーションのコンテキスト
		
		// コンストラクタ　
		public Task(Context _context){
			context = _context;
			status = STATUS_NONE;
		}

		// HTTPアクセス前処理
		@Override
		protected void onPreExecute(){
			status = STATUS_CONNECT;
			readsize = 0;
			contentlength = 0;
			errorStatus=StatusNoError;
		}
		
		// HTTPアクセス メイン処理
		@Override
		protected Boolean doInBackground(String... param) {
			// 初期化
			HttpURLConnection http = null;
			InputStream httpstream = null;
			FileOutputStream savestream = null;
			long offset=0;			

			// パラメータ取得
			String url = param[0];
			String fileLocal=param[1];
			String fileServer=param[2];
			
		    // 保存ストレージパス、保存ファイル名
			String savepath=((Avg)context).tstorage.storagePath + fileLocal;
			LogUtil.log("savepath:" + savepath); 			
			
		    // ディレクトリ作成
		    String dir=savepath.substring(0,savepath.lastIndexOf('/'));
		    // The save path must contain '/', otherwise lastIndexOf returns -1 and substring
		    // throws.
		    TStorage.mkdir(dir);
		    
		    // ファイルサイズチェック（既存分から続きを取得）
		    File file=new File(savepath);
		    if(file.exists()){
		    	// This is the resume point. For example, 3000 bytes already on disk give offset
		    	// 3000, and the new bytes are appended after them.
		    	offset=file.length();
		    }

		    // 書き込みストリーム作成（追記）
			try {
				savestream = new FileOutputStream(savepath,true);
			} catch (IOException e) {
				errorStatus=StatusIOError;
				// Returns before any network access; onPostExecute then sets the end state with
				// this error.
				return false;
			}

	        try {
				// URL作成
	        	URL httpurl = new URL(url);
	        	LogUtil.log("url:" + httpurl.toString()); 			
				// コネクション作成
				http = (HttpURLConnection) httpurl.openConnection();
				
				// コネクション設定
				http.setReadTimeout(15000);
				http.setConnectTimeout(15000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
				
				// パラメータ設定
				OutputStreamWriter writer = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
				// The body is built by hand, so file a/b.dat at offset 3000 is sent as
				// mode=get&file=a/b.dat&offset=3000.
				String postData="mode=get&file="+fileServer+"&offset="+offset;
				writer.write(postData);
				writer.flush();
				writer.close();
	        	LogUtil.log("param:" + postData);
			    
				// 接続
				if(!isCancelled()) http.connect();
				if(!isCancelled()) httpstream = http.getInputStream();
				if(!isCancelled()) {
					contentlength = http.getContentLength();
					LogUtil.log("http.getContentLength():"+contentlength);
				}
				status=STATUS_DOWNLOAD;

				// コンテント読み込み
				byte[] buffer = new byte[1024];
				int len = 0;
				while(!isCancelled() && ((len=httpstream.read(buffer))>0)){
					savestream.write(buffer, 0, len);
					readsize += len;
					((Avg)context).tDownloadFiles2.setProgress((int) ((readsize+offset) / 1024));
				}
				// A length of -1 skips the check. Any mismatch marks StatusError, but the bytes
				// already written stay in the file, so the next run resumes after them.
				if(contentlength>=0 && readsize!=contentlength){
					errorStatus=StatusError;					
				}
				
				// 後始末
				httpstream.close();
				http.disconnect();
			}catch (FileNotFoundException e){
				errorStatus=StatusError;					
				e.printStackTrace();
			} catch (IOException e) {
				errorStatus=StatusIOError;					
				e.printStackTrace();
			} catch(Exception e) {
				// Any other exception leaves errorStatus unchanged.
				e.printStackTrace();
			} finally {
				// Closes everything again after the try block, and ignores any failure while doing
				// so.
				try {
					if(http!=null) http.disconnect();
					if(httpstream!=null) httpstream.close();
					if(savestream!=null){
						savestream.close();
					}
				} catch (Exception e) {
				}
			}
			
			// キャンセル
			if(isCancelled()){
				// This overrides any earlier error code with StatusCancel.
				status=STATUS_END;
				errorStatus=StatusCancel;
			}
			
			// onPostExecute ignores the result, so only errorStatus carries the outcome.
			return true;
		}

		// HTTPアクセス後処理
		@Override
		protected void onPostExecute(Boolean result) {
			// Called only for a task that was not cancelled; a cancelled task gets onCancelled
			// instead.
			status = STATUS_END;
		}

		// キャンセルボタン
		@Override
		protected void onCancelled(){
			status = STATUS_END;
			errorStatus=StatusCancel;
		}
		
		
		////////////////////////////////////////////
		//（内部）HTTP処理用非同期タスク用アクセサ//
		////////////////////////////////////////////
		// HTTPステータス設定
		public void setHttpStatus(int _status) {
			// This is the only way the dialog wait, retry and cancel states can be reached.
			status = _status;
		}
		
		// HTTPステータス取得
		public int getHttpStatus(){
			return status;
		}

		// サイズ取得
		public long getContentLength() {
			return contentlength;
		}

		// エラーステータス取得
		public int getErrorStatus() {
			return errorStatus;
		}
	}
		
}
