/*
 * Mutable integer coordinate pair with public fields and no validation.
 */
package net.torrario.avg.mimisuma;

/** キャンバス上の座標 */
public class TPoint {
	public int x;
	public int y;

	public TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
