/*
 * Walks the file's chunks in order. A string pool fills the string table, namespace starts map a
 * URI to its prefix, element starts build nodes and push them on a stack, and element ends pop it.
 * The first element opened becomes the root, and later ones attach to whichever element is open.
 * String indexes are resolved as each chunk is read, so the pool must come before the chunks that
 * use it. All numbers are read little-endian.
 */
package com.privofen.appsealing.org.xmlpull.v1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

// Reads Android's binary XML (the chunk format aapt writes for AndroidManifest.xml) into a tree
// of AXMLPrinterNode. Data that runs short ends in an ArrayIndexOutOfBoundsException.
public class AXMLPrinter {
	private static final int RES_XML_TYPE = 0x0003;
	private static final int RES_STRING_POOL_TYPE = 0x0001;
	private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
	private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
	private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
	private static final int UTF8_FLAG = 1 << 8;

	private static final int TYPE_REFERENCE = 0x01;
	private static final int TYPE_STRING = 0x03;
	private static final int TYPE_INT_BOOLEAN = 0x12;

	private final byte[] data;
	/**
	 * Stays empty until a string pool is read, so any index used before then throws.
	 */
	private String[] strings = new String[0];
	/**
	 * Maps a namespace URI to its prefix, which is used to qualify attribute names.
	 */
	private final Map<String, String> prefixes = new HashMap<String, String>();

	private AXMLPrinter(byte[] data) {
		this.data = data;
	}

	public static AXMLPrinterNode run(byte[] data) throws IOException {
		return new AXMLPrinter(data).parse();
	}

	private AXMLPrinterNode parse() throws IOException {
		if (u16(0) != RES_XML_TYPE)
			throw new IOException("not binary XML");

		AXMLPrinterNode root = null;
		Stack<AXMLPrinterNode> open = new Stack<AXMLPrinterNode>();
		// The total size in the file header bounds the walk, but the walk never goes past the
		// array.
		int end = Math.min(u32(4), data.length);
		// The first chunk starts right after the file header, whose own size is stored at offset
		// 2.
		for (int chunk = u16(2); chunk < end; ) {
			int type = u16(chunk);
			int size = u32(chunk + 4);
			// A size under the 8-byte chunk header would stall or reverse the walk, so it is
			// refused.
			if (size < 8)
				throw new IOException("bad chunk size at " + chunk);

			if (type == RES_STRING_POOL_TYPE) {
				readStringPool(chunk);
			} else if (type == RES_XML_START_NAMESPACE_TYPE) {
				// The prefix index sits at +16 and the URI index at +20.
				prefixes.put(string(u32(chunk + 20)), string(u32(chunk + 16)));
			} else if (type == RES_XML_START_ELEMENT_TYPE) {
				AXMLPrinterNode node = readElement(chunk);
				// The stack is empty only before the first element opens, or after the root has
				// closed.
				if (open.isEmpty())
					root = node;
				else
					open.peek().children.add(node);
				open.push(node);
			} else if (type == RES_XML_END_ELEMENT_TYPE) {
				if (open.isEmpty())
					throw new IOException("end tag without start tag");
				open.pop();
			}
			// Other chunk types, such as end-namespace, are skipped by their size.
			chunk += size;
		}

		if (root == null)
			throw new IOException("no element");
		return root;
	}

	private void readStringPool(int chunk) throws IOException {
		int count = u32(chunk + 8);
		// Each string needs at least a four-byte offset entry, so a count above a quarter of the
		// data cannot fit. The check bounds the array before it is allocated.
		if (count < 0 || count > data.length / 4)
			throw new IOException("bad string count");
		boolean utf8 = (u32(chunk + 16) & UTF8_FLAG) != 0;
		int stringsStart = chunk + u32(chunk + 20);
		strings = new String[count];
		for (int i = 0; i < count; ++i) {
			// The offset table follows the chunk header, whose size is at offset 2. Each entry is
			// relative to the start of the string data.
			int pos = stringsStart + u32(chunk + u16(chunk + 2) + i * 4);
			strings[i] = utf8 ? utf8String(pos) : utf16String(pos);
		}
	}

	private String utf8String(int pos) {
		// The length in characters comes first, then the length in bytes; each takes two bytes
		// when its high bit is set.
		pos += (data[pos] & 0x80) != 0 ? 2 : 1;
		// A two-byte length such as 0x81 0x05 gives (1 << 8) | 5 = 261.
		int length = data[pos] & 0xFF;
		if ((length & 0x80) != 0) {
			length = ((length & 0x7F) << 8) | (data[pos + 1] & 0xFF);
			++pos;
		}
		++pos;
		// An overlong length fails with the same exception as every other short read.
		if (pos + length > data.length)
			throw new ArrayIndexOutOfBoundsException(pos + length);
		return new String(data, pos, length, StandardCharsets.UTF_8);
	}

	private String utf16String(int pos) {
		// The length is counted in UTF-16 units. With the high bit set it takes two words, e.g.
		// 0x8001 0x0002 gives (1 << 16) | 2 = 65538.
		int length = u16(pos);
		pos += 2;
		if ((length & 0x8000) != 0) {
			length = ((length & 0x7FFF) << 16) | u16(pos);
			pos += 2;
		}
		// Comparing by division keeps pos + length * 2 from overflowing.
		if (length > (data.length - pos) / 2)
			throw new ArrayIndexOutOfBoundsException(pos + length * 2);
		char[] chars = new char[length];
		for (int i = 0; i < length; ++i)
			chars[i] = (char) u16(pos + i * 2);
		return new String(chars);
	}

	private AXMLPrinterNode readElement(int chunk) {
		// The element body follows its header. The name index is at +4, and the attribute start,
		// size and count are at +8, +10 and +12.
		int ext = chunk + u16(chunk + 2);
		AXMLPrinterNode node = new AXMLPrinterNode(string(u32(ext + 4)));
		int attributeStart = ext + u16(ext + 8);
		int attributeSize = u16(ext + 10);
		int attributeCount = u16(ext + 12);
		for (int i = 0; i < attributeCount; ++i) {
			// Stepping by the stored attribute size follows the file's layout, not a fixed record
			// length.
			int at = attributeStart + i * attributeSize;
			// An attribute with no namespace has index -1, which gives a null URI and normally no
			// prefix, so only the bare name is used.
			String prefix = prefixes.get(string(u32(at)));
			String name = string(u32(at + 4));
			node.attributes.add(new String[]{prefix == null ? name : prefix + ":" + name, value(at)});
		}
		return node;
	}

	private String value(int at) {
		int rawValue = u32(at + 8);
		// The typed value has its type byte at +15 and its data at +16.
		int dataType = data[at + 15] & 0xFF;
		int value = u32(at + 16);
		if (dataType == TYPE_STRING)
			return string(rawValue != -1 ? rawValue : value);
		if (dataType == TYPE_INT_BOOLEAN)
			return value != 0 ? "true" : "false";
		if (dataType == TYPE_REFERENCE)
			return "@" + Integer.toHexString(value);
		// Any other type prints its data as a signed decimal.
		return String.valueOf(value);
	}

	private String string(int index) {
		// Negative indexes, such as -1 for none, give null.
		return index < 0 ? null : strings[index];
	}

	private int u16(int pos) {
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
	}

	private int u32(int pos) {
		// The low word comes first; values of 2^31 and above come out negative.
		return u16(pos) | u16(pos + 2) << 16;
	}
}
