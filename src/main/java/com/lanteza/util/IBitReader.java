/*
 * Declares a bit-level reader: a remaining count, skipping bits, and int or long reads sized in
 * bits, each in get and peek forms.
 */
package com.lanteza.util;

public interface IBitReader
{
	public int remaining();
	public void skip(int numBits);
	public int getInt(int numBits);
	public int peekInt(int numBits);
	public int getIntLE(int numBits);
	public int peekIntLE(int numBits);
	public long getLong(int numBits);
	public long peekLong(int numBits);
}
