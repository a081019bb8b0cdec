/*
 * Builds a fixed map from xml_map. start(number) clears the map and counts map elements from 0 to
 * find the chosen one. It loads that map's background, adds each item element that follows it as a
 * place, and then shows the map through the inherited start. The map runs under PMapTick instead
 * of the script map's phase.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * xml_map.xml の n 番目の map で作る固定マップ（map0 / map1）。作りと動きは汎用マップと同じ。
 */
public class TMap extends TGeneralMap {
	public TMap(Context context) {
		super(context);
		// Replaces the inherited phase, so choosing a place moves on to PMapTick + 1.
		tickPhase = TStatus.PMapTick;
	}

	public void start(int number) {
		initialize();
		XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_map);
		try {
			// Starts at -1 so that the first map element becomes number 0.
			int count = -1;
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xml.getName().equals("map")) {
						if (++count == number) {
							setBG("bg/" + xml.getAttributeValue(null, "bg").toLowerCase() + (avg.settings.fileExtIsImg ? ".img" : ".jpg"));
						}
					} else if (count == number && xml.getName().equals("item")) {
						// The label is optional. Without one, tapping only sets the flag and moves
						// the phase on.
						String label = xml.getAttributeValue(null, "label");
						setItem(TF.strToInt(xml.getAttributeValue(null, "index")),
								xml.getAttributeValue(null, "name").toLowerCase(),
								TF.strToInt(xml.getAttributeValue(null, "x")),
								TF.strToInt(xml.getAttributeValue(null, "y")),
								label == null ? null : label.toLowerCase());
					}
				}
				eventType = xml.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			xml.close();
		}
		start();
	}
}
