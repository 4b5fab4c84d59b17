package com.talnolix.ivrjack.algorithm;

import java.util.Arrays;
import java.util.List;

public class ByteFormatter {

	/**
	 * Two uppercase hex digits per byte; negative bytes print unsigned, so -1 gives "FF".
	 */
	public static String toHex(byte[] data) {
		StringBuilder s = new StringBuilder(); // StringBuilder不是线程安全的
		for (byte b : data) {
			s.append(String.format("%02X", b));
		}
		return s.toString();
	}

	public static String toHex(byte[] data, int index, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append(String.format("%02X", data[i + index]));
		}
		return s.toString();
	}

	/**
	 * The separator follows every byte, the last included: {1,2} with "-" gives "01-02-".
	 */
	public static String toHex(byte[] data, String separator) {
		StringBuilder s = new StringBuilder();
		for (byte b : data) {
			s.append(String.format("%02X", b)).append(separator);
		}
		return s.toString();
	}

	public static String toHex(byte[] data, int index,
			int count, String separator) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append(String.format("%02X", data[i + index])).append(separator);
		}
		return s.toString();
	}

	/**
	 * Only spaces are removed. Odd length throws IllegalArgumentException, and a non-hex pair
	 * throws NumberFormatException. "FF" gives -1.
	 */
	public static byte[] fromHex(String s) {
		s = s.replace(" ", "");
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("hex");
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2),
					16);
		}
		return bytes;
	}

	public static boolean bytesEqual(byte[] data1, byte[] data2) {
		if (data1.length != data2.length)
			return false;
		for (int i = 0; i < data1.length; i++) {
			if (data1[i] != data2[i])
				return false;
		}
		return true;
	}

	/**
	 * Pads to the next multiple of 8, e.g. 13 bytes become 16. Aligned input, including empty
	 * input, is returned as the same array.
	 */
	public static byte[] pad(byte[] data, byte b) {
		if (data.length % 8 == 0)
			return data;
		byte[] newData = new byte[data.length + (8 - data.length % 8)];
		System.arraycopy(data, 0, newData, 0, data.length);
		Arrays.fill(newData, data.length, newData.length, b);
		return newData;
	}

	public static byte[] padZeros(byte[] data) {
		return pad(data, (byte) 0);
	}

	/**
	 * Elements must be Byte, or the cast throws.
	 */
	public static byte[] toByteArray(List data) {
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			bytes[i] = ((Byte) data.get(i)).byteValue();
		}
		return bytes;
	}

	/**
	 * The sum wraps modulo 256: 0x80 + 0x80 gives 0x00.
	 */
	public static byte checksum(byte[] data, int index, int count) {
		byte crc = 0;
		for (int i = 0; i < count; i++) {
			crc += data[i + index];
		}
		return crc;
	}

	/**
	 * Prints the wrapping byte sum of a fixed sequence as two hex digits.
	 */
	public static void printChecksum(String[] args) {
		byte[] data = ByteFormatter
				.fromHex("6F 1E 84 0E 31 50 41 59 2E 53 59 53 2E 44 44 46 30 31 A5 0C 88 01 01 5F 2D 02 7A 68 9F 11 01 01 90 00"
						.replace(" ", ""));
		System.out.println(String.format("crc: %02X", checksum(data, 0,
				data.length)));
	}
}
