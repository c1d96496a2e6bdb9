package com.braravel.comm;

import com.braravel.stream.AmfReader;

import java.io.IOException;
import java.util.HashMap;

/**
 * FLV script tag. An onMetaData tag's number, boolean and string values are kept by name.
 */
public class ScriptTag extends MediaTag {
	HashMap<String, Object> metaData;

	public HashMap<String, Object> getMetaData() {
		return metaData;
	}

	@Override
	public void parse() throws IOException {
		AmfReader reader = new AmfReader(getByteBuffer());
		if (reader.readByte() != 2 || !"onMetaData".equals(reader.readString((byte) 2))) {
			return;
		}
		metaData = new HashMap<String, Object>();
		byte type = reader.readByte();
		// An ECMA array (8) starts with a count; both it and an object (3) end with marker 9.
		if (type == 8) {
			reader.readInt();
		} else if (type != 3) {
			return;
		}
		while (!reader.isEnd()) {
			String key = reader.readKey();
			type = reader.readByte();
			switch (type) {
			case 0:
				metaData.put(key, reader.readDouble());
				break;
			case 1:
				metaData.put(key, reader.readBoolean());
				break;
			case 2:
				metaData.put(key, reader.readString(type));
				break;
			default:
				return;
			}
		}
	}
}
