/*
 * Reads and writes an AVC decoder configuration record: five header bytes, an SPS count and its
 * units, then a PPS count and its units, each unit led by a 2-byte length. read fills the fields
 * from a ByteBuffer and write emits the same layout to a stream.
 */
package com.braravel.comm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AvcConfig {
	public byte version = 1;
	public byte profile;
	public byte compatibility;
	public byte level;
	public byte lengthSizeMinusOne;
	public SpsUnit[] spsList;
	public PpsUnit[] ppsList;
	
	public void read(ByteBuffer buffer) {
		version = buffer.get();
		profile = buffer.get();
		compatibility = buffer.get();
		level = buffer.get();
		// Only the low two bits hold the length size; write sets the other bits back to ones with
		// 0xfc.
		lengthSizeMinusOne = (byte) (buffer.get() & 0x03);
		// The SPS count is the low five bits, so at most 31 units; the PPS count below uses the
		// whole byte.
		int spsCount = (buffer.get() & 0x1f);
		spsList = new SpsUnit[spsCount];
		for (int i = 0; i < spsCount; i++) {
			int length = readUnitLength(buffer);
			byte[] value = new byte[length];
			buffer.get(value, 0, length);
			SpsUnit sps = new SpsUnit();
			sps.data = value;
			spsList[i] = sps;
		}
		int ppsCount = buffer.get() & 0xff;
		ppsList = new PpsUnit[ppsCount];
		for (int i = 0; i < ppsCount; i++) {
			int length = readUnitLength(buffer);
			byte[] value = new byte[length];
			buffer.get(value, 0, length);
			PpsUnit pps = new PpsUnit();
			pps.data = value;
			ppsList[i] = pps;
		}
	}
	
	private static int readUnitLength(ByteBuffer buffer) {
		int length = buffer.getShort() & 0xffff;
		// The length is read in the buffer's byte order and checked before allocating, so a length
		// of 1024 with 100 bytes left throws at once.
		if (length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		return length;
	}
	
	public void write(DataOutputStream stream) throws IOException {
		// 写入头
		stream.writeByte(version);
		stream.writeByte(profile);
		stream.writeByte(compatibility);
		stream.writeByte(level);
		stream.writeByte(lengthSizeMinusOne | 0xfc);
		// 写入SPS信息
		// 写入SPS的数量
		int n = spsList.length;
		// ORing with 0xe0 sets the three high bits to ones, so the count must fit in five bits.
		stream.writeByte(n | 0xe0);
		// 依次写入SPS
		for (int i = 0; i < n; i++) {
			byte[] item = spsList[i].data;
			int len = item.length;
			// Length goes high byte first, so 300 becomes 0x01 0x2C; each unit must be under 65536
			// bytes.
			stream.writeByte((len >> 8) & 0xff);
			stream.writeByte((len & 0xff));
			stream.write(item, 0, item.length);
		}
		
		// PPS写入方式同上
		n = ppsList.length;
		stream.writeByte(n);
		for (int i = 0; i < n; i++) {
			byte[] item = ppsList[i].data;
			int len = item.length;
			stream.writeByte((len >> 8) & 0xff);
			stream.writeByte((len & 0xff));
			stream.write(item, 0, item.length);
		}
	}
}
