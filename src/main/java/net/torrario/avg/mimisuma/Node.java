/*
 * Binary tree node holding expression text and optional left and right children.
 */
package net.torrario.avg.mimisuma;

/** 式を演算子で分けた木の節 */
class Node {
	String expression;
	Node left;
	Node right;
}
