/*
 * Reads metadata from a firmware image marked by MAGIC in its first four bytes: a fixed 88-byte
 * block at byte 424 holds NUL-separated text fields, which parse copies into a TotemBinaryInfo.
 * Numbers are parsed, and the two type strings are stored as FNV-1a 32-bit hashes. Field parsing
 * stops at the first bad or missing field, but the method still reports success.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TotemBinaryESPEncrypted {
	/**
	 * 16 + 384 + 24 = 424, so the block read is bytes 424 to 511; a file shorter than 512 bytes
	 * fails in the get below.
	 */
	static private final int RESERVED_OFFSET = 16 + 384 + 24;
	static private final int RESERVED_HEADER = 24 + 32 + 32;
	static public final int MAGIC = 0x0788B6CF;
	static public boolean parse(ByteBuffer file, TotemBinaryInfo info) {
		// The size is stored even when the magic check then rejects the file.
		info.binary_size = file.capacity();
		if (file.getInt(0) != MAGIC) {
			return false;
		}
		byte[] header_reserved = new byte[RESERVED_HEADER];

		try {
			((Buffer) file).position(RESERVED_OFFSET);
			file.get(header_reserved);
		}
		catch (Exception ignore) {
			return false;
		}

		// Reserved header holds NUL-separated metadata fields
		String reserved = new String(header_reserved, StandardCharsets.UTF_8);
		// Trailing empty fields are dropped by split, so a short block causes an index exception
		// that is caught below.
		String[] values = reserved.split("\0");

		try {
			info.module_number = Integer.parseInt(values[0]);
			info.content_type = fnv1a32Hash(values[1].getBytes());
			info.mcu_type = fnv1a32Hash(values[2].getBytes());
			info.date = values[3];
			info.version = Integer.parseInt(values[4]);
			info.min_version = Integer.parseInt(values[5]);
			info.min_revision = Integer.parseInt(values[6]);
			info.max_revision = Integer.parseInt(values[7]);
		}
		catch (Exception ignore) {

		}

		return true;
	}

	private static int fnv1a32Hash(byte[] data) {
		final long FNV_32_PRIME = 0x01000193;
		final long FNV_32_INIT = 0x811c9dc5L;
		long hash = FNV_32_INIT;
		for (byte b : data) {
			// Only the low 32 bits matter, and the final int cast keeps exactly those.
			hash ^= b;
			hash *= FNV_32_PRIME;
		}
		return (int) hash;
	}
}
