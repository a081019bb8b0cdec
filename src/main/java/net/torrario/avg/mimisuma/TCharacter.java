/*
 * Per-character record with a color, a wait, a pitch and an isName marker.
 */
package net.torrario.avg.mimisuma;

/** メッセージの 1 文字と、その色・待ち・送り幅 */
class TCharacter {
	char character;
	int color;
	int wait;
	int pitch;
	boolean isName;
}
