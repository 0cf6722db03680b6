package com.lanteza.wms.dvr;

/**
 * Encryption details stored with a DVR chunk (serialized into the chunk entry of the manifest).
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public int serialize(byte[] b, int position);

	/**
	 * Redeclared public so clone can be called through this interface type.
	 */
	public Object clone() throws CloneNotSupportedException;
}
