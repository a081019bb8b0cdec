package net.torrario.avg.mimisuma;

/** 式の中の演算子の位置・長さ・種類（0:二項 1:符号反転 2:否定 3:ビット反転） */
class Operator {
	int pos;
	int size;
	int operator;
}
