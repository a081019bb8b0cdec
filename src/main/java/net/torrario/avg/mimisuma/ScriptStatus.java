/*
 * Serializable pair of a script name and a counter with plain accessors; a new instance has a null
 * name and a counter of 0.
 */
package net.torrario.avg.mimisuma;

import java.io.Serializable;

/** 実行中のスクリプト名と行位置 */
public class ScriptStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	int counter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
