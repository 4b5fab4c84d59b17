package com.talnolix.ivrjack.algorithm;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects formatted lines; md5() hashes their concatenation, so the same lines in the same order
 * always give the same digest.
 */
public class Md5Report {

	private List entries = new ArrayList();

	public void addLine(String format, Object... args) {
		// String.format runs here, so later changes to args do not alter the stored line.
		entries.add(String.format(format, args));
	}

	public void printReport() {
		System.out.println("*************************");
		for (String line : (List<String>) entries) {
			System.out.println(line);
		}
		System.out.println("md5:" + md5());
		System.out.println("*************************");
	}

	/**
	 * Lines are joined with no separator, so "ab","c" and "a","bc" hash alike. Output is 32
	 * uppercase hex characters.
	 */
	public String md5() {
		StringBuilder sb = new StringBuilder();
		for (String line : (List<String>) entries) {
			sb.append(line);
		}
		String data = sb.toString();

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");// 获取MD5
																// MessageDigest对象
			// size = 16 Byte = 128 bit
			byte[] resByteArray;
			resByteArray = md.digest(data.getBytes("UTF-8"));// 获取加密结果
			sb = new StringBuilder();
			for (byte b : resByteArray) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5加密失败：" + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("MD5加密失败：" + e.getMessage());
		}
	}
}
