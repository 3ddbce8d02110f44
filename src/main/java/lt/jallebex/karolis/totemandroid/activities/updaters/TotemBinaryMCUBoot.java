/*
 * Loads a whole firmware file and checks it as an MCUboot-style image. The constructor reads the
 * file into Image, then readImage parses the little-endian header and validateImage matches the
 * stored SHA-256 against the file's own bytes. Any failed step throws, so a constructed object
 * always holds an image that passed both checks.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class TotemBinaryMCUBoot {
	public final static int MAGIC = 0x96f3b83d;
	private final static int IMAGE_HEADER_SIZE = 32;
	private final static int IMAGE_TLV_INFO_MAGIC = 0x6907;
	private final static int IMAGE_F_RAM_LOAD = 0x00000020;
	private final static int IMAGE_F_ENCRYPTED = 0x00000004;
	private final static int IMAGE_TLV_SHA256 = 0x10;


	/**
	 * Inner class whose fields are filled by readImage; file holds every byte of the firmware
	 * file.
	 */
	public class Image {
		public String fileName;
		public byte[] file;

		public int address;
		public int size;
		public int protTLVSize;
		public int version;
	}
	Image image = new Image();

	public TotemBinaryMCUBoot(String firmwareFile) throws Exception {
		File file = new File(firmwareFile);
		image.fileName = file.getName();
		image.file = new byte[(int) file.length()];
		FileInputStream firmwareStream = new FileInputStream(file);
		// A single read must fill the array, otherwise the constructor rejects the file.
		int bytes_read = firmwareStream.read(image.file, 0, image.file.length);
		firmwareStream.close();
		if (bytes_read != image.file.length) {
			throw new Exception("Size mismatch");
		}
		if (!this.readImage()) {
			throw new Exception("Incorrect file selected");
		}
		if (!this.validateImage()) {
			throw new Exception("Corrupted file");
		}
	}

	public Image getHeader() {
		return image;
	}

	/**
	 * Reads the header in order: magic, load address, header size, protected TLV size, image size,
	 * flags, two one-byte fields, a two-byte field, then a four-byte value kept as version.
	 */
	private boolean readImage() throws UnsupportedEncodingException {
		ByteBuffer buffer = ByteBuffer.wrap(image.file)
				.order(ByteOrder.LITTLE_ENDIAN);

		// Require MAGIC
		if (buffer.getInt() != MAGIC) {
			return false;
		}
		image.address = buffer.getInt();
		if (buffer.getShort() != IMAGE_HEADER_SIZE) {
			return false;
		}
		image.protTLVSize = buffer.getShort();
		image.size = buffer.getInt();

		// Header, image and protected TLVs must end before the file does, leaving room for the TLV
		// area; for example, size 1000 and protTLVSize 0 need a file longer than 1032 bytes.
		if (image.size + IMAGE_HEADER_SIZE + image.protTLVSize >= image.file.length) {
			return false;
		}

		// Verify flags exists
		int flags = buffer.getInt();
		if ((flags & IMAGE_F_RAM_LOAD) == 0) {
			return false;
		}

		// Verify encryption
		if ((flags & IMAGE_F_ENCRYPTED) != 0) {
			// Encrypted images escape the constructor as this exception rather than as one of its
			// own messages.
			throw new UnsupportedEncodingException();
		}

		// Determine version
		buffer.get();
		buffer.get();
		buffer.getShort();
		image.version = buffer.getInt();

		return true;
	}

	private boolean validateImage() throws NoSuchAlgorithmException {
		ByteBuffer buffer = ByteBuffer.wrap(image.file)
				.order(ByteOrder.LITTLE_ENDIAN);

		int tlvPos = IMAGE_HEADER_SIZE + image.size + image.protTLVSize;
		if ((buffer.getShort(tlvPos) & 0xffff) != IMAGE_TLV_INFO_MAGIC) {
			return false;
		}

		// Scans in 4-byte steps from the TLV info magic; the first byte equal to 0x10 is taken as
		// the hash entry, and the two bytes after its next two bytes give its length.
		for (int i = tlvPos; i < image.file.length; i += 4) {
			if ((buffer.get(i) & 0xff) == IMAGE_TLV_SHA256) {
				i += 2;
				((Buffer) buffer).position(i);
				if (buffer.getShort() != 32) {
					return false;
				}
				byte[] hash = new byte[32];
				buffer.get(hash);

				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				sha256.reset();
				// The hash covers header, image and protected TLVs, which is every byte before
				// tlvPos.
				byte[] calculatedHash = sha256.digest(Arrays.copyOfRange(image.file, 0, tlvPos));

				return Arrays.equals(hash, calculatedHash);
			}
		}

		return false;
	}
}
