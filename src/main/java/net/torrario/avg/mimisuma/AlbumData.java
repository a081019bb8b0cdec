/*
 * Loads the CG album from the xml_album resource into two parallel lists: one thumbnail name per
 * item, and for each item the ordered CG names listed under it. Names are lowercased when read, so
 * lookups must pass lowercase names to match. A CG's album flag number is its position in the
 * flattened run of every item's CGs. Adding or reordering entries in the xml therefore shifts the
 * numbers of all later CGs.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * CG モードのアルバム（xml_album.xml）。
 * 項目ごとにサムネイルと CG の並びを持ち、CG のアルバムフラグ番号は前の項目の CG から順に数える。
 */
public class AlbumData {
	/**
	 * Index i here and in cgs refers to the same item, because the constructor always adds to both
	 * lists together.
	 */
	private List<String> thums = new ArrayList<String>();
	private List<List<String>> cgs = new ArrayList<List<String>>();

	public AlbumData(Context context) {
		XmlResourceParser xml = context.getResources().getXml(R.xml.xml_album);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xml.getName().equals("item")) {
						thums.add(xml.getAttributeValue(null, "thum").toLowerCase());
						cgs.add(new ArrayList<String>());
					} else if (xml.getName().equals("cg")) {
						// A cg tag is added to the item opened most recently, and nextText reads
						// its text content.
						cgs.get(cgs.size() - 1).add(xml.nextText().trim().toLowerCase());
					}
				}
				eventType = xml.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			xml.close();
		}
	}

	public int getAlbumItemCount() {
		return thums.size();
	}

	/** 項目 i の CG の数 */
	public int getAlbumItemIndex(int i) {
		return cgs.get(i).size();
	}

	/** 項目 i の j 番目の CG のアルバムフラグ番号 */
	public int getAlbumGlobalIndex(int i, int j) {
		// Adds the CG counts of all earlier items to j. For example, with items holding 3 and 2
		// CGs, item 2's CG 1 gives 3 + 2 + 1 = 6.
		int index = j;
		for (int k = 0; k < i; k++) {
			index += cgs.get(k).size();
		}
		return index;
	}

	/** CG 名のアルバムフラグ番号（アルバムにない時は -1） */
	public int getAlbumGlobalIndex(String name) {
		int index = 0;
		for (List<String> item : cgs) {
			// The search stops at the first match, so a name listed under two items returns the
			// earlier number.
			int j = item.indexOf(name);
			if (j >= 0) {
				return index + j;
			}
			index += item.size();
		}
		return -1;
	}

	public String getAlbumFileName(int i, int j) {
		return cgs.get(i).get(j);
	}

	public String getThumFileName(int i) {
		return thums.get(i);
	}
}
