package net.torrario.avg.mimisuma;

/** ▽画面の状態を保持する */
class TScreenStatus {
	boolean wide = false;
	int canvasWidth = 0;    // サーフェイス幅
	int canvasHeight = 0;   // サーフェイス高さ
	int barSize = 0;        // バーの高さ
	int surfaceWidth = 0;   // サーフェイス描画幅
	int surfaceHeight = 0;  // サーフェイス描画高さ
	int left = 0;           // 描画左位置
	int top = 0;            // 描画上位置
	float magnification = 0.0f;   // 描画倍率
	float density = 0.0f;         // 解像度
}
