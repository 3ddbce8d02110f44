/*
 * Holds the magic for STM images; parse returns false for every buffer.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import java.nio.ByteBuffer;

public class TotemBinarySTM {
	public static final int MAGIC = 0x45544F54;

	public static boolean parse(ByteBuffer file, TotemBinaryInfo info) {
		return false;
	}
}
