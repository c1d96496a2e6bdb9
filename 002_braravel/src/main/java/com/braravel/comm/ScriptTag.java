package com.braravel.comm;

import com.braravel.stream.AmfReader;

import java.io.IOException;
import java.util.HashMap;

public class ScriptTag extends FlvTag {
	/**
	 * Stays null unless the first AMF value is a string.
	 */
	private HashMap values;
	
	public ScriptTag() {
		
	}
	
	public HashMap getValues() {
		return values;
	}


	/**
	 * Only boolean, string, long string and number values are stored; other values are read past.
	 * The type byte is returned so callers can stop on -1.
	 */
	private byte readProperty(AmfReader reader) throws IOException {
		String key = reader.readKey();
		byte type = reader.readByte();
		switch (type)
		{
		case 1: // boolean
			values.put(key, reader.readBoolean());
			break;
		case 2: // string
		case 12: // long string
			values.put(key, reader.readString(type));
			break;
		case 0: // number
			values.put(key, reader.readDouble());
			break;
		default:
			skipValue(reader, type);
		}
		return type; 
	}

	/**
	 * Reads past a value that is not stored: an object, ECMA or strict array, or date, and any value
	 * nested in one. Null, undefined and the object end marker have no body.
	 */
	private void skipValue(AmfReader reader, byte type) throws IOException {
		switch (type) {
		case 11: // date: a number and a 2-byte time zone, 10 bytes in all
			reader.readByte();
			reader.readByte();
		case 0: // number
			reader.readDouble();
			break;
		case 1: // boolean
			reader.readBoolean();
			break;
		case 2: // string
		case 12: // long string
			reader.readString(type);
			break;
		case 8: // ECMA array: a count, then properties as in an object
			reader.readInt();
		case 3: // object: properties up to an empty key and the end marker 9
			for (String key = reader.readKey(); ; key = reader.readKey()) {
				byte inner = reader.readByte();
				if (key.isEmpty() && inner == 9)
					break;
				skipValue(reader, inner);
			}
			break;
		case 10: // strict array: a count, then that many values
			for (int n = reader.readInt(); n > 0; n--) {
				skipValue(reader, reader.readByte());
			}
			break;
		}
	}

	public void parse() throws IOException {
		AmfReader reader = new AmfReader(buffer);
		// onMetaData
		byte type = reader.readByte();
		String label = "";
		if (type == 2) {
			values = new HashMap();
			label = reader.readString(type);
			// 检查数据类型
			if (label.compareToIgnoreCase("onMetaData") == 0) {
				// 读取数据
				type = reader.readByte();
				switch (type) {
				case 3:
					// 标准ecma
					while (type != -1 && !reader.isEnd()) {
						type = readProperty(reader);
					}
					break;
				case 8:
					// An ECMA array carries a count. A count of 0 falls back to reading properties
					// until -1 or the end of the buffer.
					int arrayLength = reader.readInt();
					if (arrayLength > 0) {
						for (int i = 0; i < arrayLength; i++) {
							readProperty(reader);
						}
					} else {
						while (type != -1 && !reader.isEnd()) {
							type = readProperty(reader);
						}
					}
					break;
				}
			}
		}
	}
}
