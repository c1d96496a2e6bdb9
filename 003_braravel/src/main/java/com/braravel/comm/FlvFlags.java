package com.braravel.comm;

/**
 * The FLV header fields after the signature: version, flag bits and header size.
 */
public class FlvFlags {
	public byte version;
	public byte flagBits;
	public boolean audioFlag;
	public boolean videoFlag;
	public int dataOffset;
}
