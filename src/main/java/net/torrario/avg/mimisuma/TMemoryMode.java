/*
 * Fits TTitleList to memory scenes: each caption is the element's text, and each open state comes
 * from the global memory flag at the same index. Choosing a scene stores two of its attributes on
 * avg and hides the list.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * 回想モード。xml_memorymode.xml の場面（<memory script="mem01" label="ラベル">題</memory>、label は無くてもよい）を並べる。
 * 場面 i は回想フラグ i が立っていれば開いていて、押すとその台本とラベルを Avg に渡して閉じる（タイトルがフェーズ 43 で始める）。
 */
public class TMemoryMode extends TTitleList {

	public TMemoryMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		super(context, absoluteLayout, tScreenStatus, R.xml.xml_memorymode, "memory", "script", "label");
	}

	String getCaption(int position) {
		return texts.get(position);
	}

	boolean isOpen(int position) {
		return avg.globaldata.flags.getMemoryFlag(position);
	}

	void choose(int position) {
		// Index 0 is script and index 1 is label, following the attribute order passed to the
		// superclass constructor.
		avg.memoryScriptFile = attributes.get(position)[0];
		avg.memoryLabelName = attributes.get(position)[1];
		hide();
	}
}
