/*
 * Plain data holder pairing a flag type code with an index, with no logic.
 */
package net.torrario.avg.mimisuma;

/** スクリプトのフラグ指定（種類と番号、または値） */
class FlagParam {
	int type;
	int index;
}
