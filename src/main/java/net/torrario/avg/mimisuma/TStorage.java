/*
 * Reads game data, and reads and writes save data, under the app's external files folder. open
 * looks up a name first as a loose file there, then as an entry in each pack zip named in
 * xml_downloadfiles2, and then in the app assets. load, loadImage and loadScript all build on
 * open. Packs open lazily on the first lookup that misses the folder and are closed by destroy.
 * Saves are Java-serialized objects preceded by an imeienc string.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ゲームデータの読み込みとセーブデータの読み書き。
 * ファイルは、保存フォルダのファイル、開いているパック(zip)の項目、アプリの assets の順に探す。
 */
public class TStorage {
	private static final String GlobalFileName = "save/global.save";
	private static final String SaveDirectory = "save";

	public String storagePath;		// 保存フォルダ（末尾は /）

	private Context context;
	private File folder;
	private List<ZipFile> packs;	// null:まだ開いていない

	public TStorage(Context context, String path) {
		this.context = context;
		folder = context.getExternalFilesDir(null);
		storagePath = folder.getAbsolutePath() + "/";
	}

	public static void mkdir(String path) {
		new File(path).mkdirs();
	}

	/** 保存フォルダにあるパックを開き直す */
	public void openPack() {
		// Closing first means only one set of zip handles is open when packs are reopened after a
		// download.
		destroy();
		packs = new ArrayList<ZipFile>();
		// Both trial and full pack names are tried, but only those present as files are opened.
		// They open in xml order, which decides which pack wins when two hold the same entry.
		for (String name : TDownloadFiles2.readFiles(context, "trial", "file")) {
			File file = new File(folder, name);
			if (file.isFile()) {
				try {
					packs.add(new ZipFile(file));
				} catch (IOException e) {
					// A pack that fails to open is logged and skipped, and lookups continue with
					// the other packs.
					LogUtil.log("pack:" + file + ":" + e);
				}
			}
		}
	}

	/** パックを閉じる（次の読み込みで開き直す） */
	public void destroy() {
		if (packs != null) {
			for (ZipFile zip : packs) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
			packs = null;
		}
	}

	private InputStream open(String name) {
		try {
			File file = new File(folder, name);
			// A loose file takes precedence over the same name inside a pack or the assets.
			if (file.isFile()) {
				return new FileInputStream(file);
			}
			if (packs == null) {
				openPack();
			}
			for (ZipFile zip : packs) {
				ZipEntry entry = zip.getEntry(name);
				if (entry != null) {
					return zip.getInputStream(entry);
				}
			}
			// Assets throw IOException for a missing name, and that exception becomes null here.
			return context.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	private byte[] read(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read returns zero or less.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** 名前のファイルの中身（ない時は null） */
	public byte[] load(String name) {
		return read(open(name));
	}

	public Bitmap loadImage(String name) {
		// A name with no dot anywhere gets .png added; names containing a dot are used as given.
		if (name.indexOf('.') < 0) {
			name += ".png";
		}
		byte[] data = load(name);
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the stored pixel size whatever the screen density.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public List<String> loadText(String name) {
		return loadScript(name + ".txt");
	}

	public List<String> loadScript(String path) {
		InputStream in = open(path);
		if (in == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		try {
			// readLine strips line endings. An empty file gives an empty list, and a missing one
			// gives null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					list.add(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
		return list;
	}

	/** 保存フォルダにそのファイルがあるか */
	public boolean checkFile(String name) {
		return new File(folder, name).isFile();
	}

	/** 0:手元にある 1:ない 2:ないがサーバーから取得できる */
	public int isFileExistsPack(String name) {
		// Opens and then closes a stream just to probe for the file, which also opens the packs on
		// first use.
		InputStream in = open(name);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			return 0;
		}
		String server = ((Avg) context).settings.serverURL;
		// An unset or empty server address means the file can't be fetched.
		return (server != null && !server.equals("")) ? 2 : 1;
	}

	private boolean write(String name, String imeienc, Object data) {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				// imeienc is written ahead of the object, so readData can return both.
				out.writeUTF(imeienc);
				out.writeObject(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.log("save:" + name + ":" + e);
			return false;
		}
	}

	/** [0]:imeienc [1]:データ（読めない時は null） */
	private Object[] readData(String name) {
		File file = new File(folder, name);
		if (!file.isFile()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return new Object[] { in.readUTF(), in.readObject() };
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtil.log("load:" + name + ":" + e);
			// A file that exists but can't be read gives two nulls, unlike a missing file, which
			// gives null.
			return new Object[] { null, null };
		}
	}

	public void saveGlobalData() {
		GlobalData data = ((Avg) context).globaldata;
		write(GlobalFileName, data.imeienc, data);
	}

	/** 真:読み込んだ、またはまだない 偽:読めない、または別の端末のデータ */
	public boolean loadGlobalData() {
		GlobalData data = ((Avg) context).globaldata;
		Object[] read = readData(GlobalFileName);
		if (read == null) {
			// No global save yet counts as success, and the defaults in memory stay as they are.
			return true;
		}
		// Only environment and flags are copied, so the in-memory object, including its imeienc,
		// is kept.
		if (!(read[1] instanceof GlobalData) || !data.imeienc.equals(read[0])) {
			return false;
		}
		data.environment = ((GlobalData) read[1]).environment;
		data.flags = ((GlobalData) read[1]).flags;
		return true;
	}

	public void saveLocalData(LocalData localdata, String name) {
		write(name, localdata.imeienc, localdata);
	}

	public boolean loadLocalData(LocalData localdata, String name) {
		Object[] read = readData(name);
		if (read == null || !(read[1] instanceof LocalData)) {
			return false;
		}
		LocalData data = (LocalData) read[1];
		localdata.script = data.script;
		localdata.flags = data.flags;
		localdata.image = data.image;
		return true;
	}

	/** [0]:imeienc [1]:セーブタイトル [2]:メッセージ（読めない時は [0] が "error"） */
	public String[] loadLocalDataStrings(LocalData localdata, String name) {
		Object[] read = readData(name);
		if (read == null || !(read[1] instanceof LocalData)) {
			return new String[] { "error", null, null };
		}
		LocalData data = (LocalData) read[1];
		return new String[] { (String) read[0], data.script.getSaveTitle(), data.script.getMessage() };
	}

	public String getTimeStamp(String name) {
		File file = new File(folder, name);
		if (!file.isFile()) {
			return null;
		}
		// Formats the modification time using the default time zone and locale.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(file.lastModified()));
	}

	public byte[] getStorage(String name) {
		File file = new File(folder, name);
		if (!file.isFile()) {
			return null;
		}
		try {
			return read(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	public void putStorageJpeg(String name, Bitmap bitmap) {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90 of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			LogUtil.log("jpeg:" + name + ":" + e);
		}
	}

	public void rm(String name) {
		new File(folder, name).delete();
	}

	private static void rmtree(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Folders are emptied
		// before they are deleted.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				rmtree(f);
			}
		}
		file.delete();
	}

	/** セーブデータをすべて消す */
	public void rmsavedir() {
		rmtree(new File(folder, SaveDirectory));
	}

	/** セーブデータ以外（パックと取得したファイル）をすべて消す */
	public void rmgamedata() {
		// Packs are closed first, so the next lookup reopens whatever packs remain.
		destroy();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				// Everything at the top level except the save folder is deleted.
				if (!f.getName().equals(SaveDirectory)) {
					rmtree(f);
				}
			}
		}
	}
}
