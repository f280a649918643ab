package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.common.utils.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CMPopPasswordDecoder {

	private static int[] encryptKeys = new int[52];

	private static int[] decryptKeys = new int[52];

	static {
		byte[] keyBytes = null;
		try {
			// 16-byte cipher key
			keyBytes = ("KEY_PLACEHOLDER_".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}

		expandKey(keyBytes, encryptKeys);
		invertKey(encryptKeys, decryptKeys);
	}

	// multiplication modulo 65537, where 0 stands for 65536
	private static int mulIdea(int x, int y) {
		int product = x * y;

		if (0 == product) {
			if (0 != x) {
				return (1 - y);
			} else {
				return (1 - x);
			}
		}

		int lo = product & 0xFFFF;
		int hi = (product >> 16) & 0xFFFF;

		if (lo >= hi) {
			return (lo - hi);
		} else {
			return ((lo - hi) + 1);
		}
	}

	private static int readInt(byte[] bs, int i) {
		return (((bs[i] & 0xff) << 24)
				| ((bs[i + 1] & 0xff) << 16) | ((bs[i + 2] & 0xff) << 8) | (bs[i + 3] & 0xff));
	}

	private static void cryptBlocks(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
		int blocks = len / 8;
		int block = 0;
		for (block = 0; block < blocks; block++) {
			cryptBlock(src, srcPos, dst, dstPos, decryptKeys);
			srcPos += 8;
			dstPos += 8;
		}
	}

	// processes one 8-byte block with the given 52 subkeys
	private static void cryptBlock(byte[] src, int srcPos, byte[] dst, int dstPos, int[] keys) {
		int t1 = 0, t2 = 0, k = 0;

		int w0 = readInt(src, srcPos);
		int w1 = readInt(src, srcPos + 4);
		int x0 = w0 >> 16;
		int x1 = w0 & 0xffff;
		int x2 = w1 >> 16;
		int x3 = w1 & 0xffff;

		for (int round = 0; round < 8; round++) {
			x0 = mulIdea(x0 & 0xffff, keys[k++]);
			x1 += keys[k++];
			x2 += keys[k++];
			x3 = mulIdea(x3 & 0xffff, keys[k++]);

			t1 = (x0 ^ x2);
			t2 = (x1 ^ x3);
			t1 = mulIdea(t1 & 0xffff, keys[k++]);
			t2 = t1 + t2;
			t2 = mulIdea(t2 & 0xffff, keys[k++]);
			t1 += t2;
			x0 = (x0 ^ t2);
			x3 = (x3 ^ t1);
			t1 = (t1 ^ x1);
			x1 = (t2 ^ x2);
			x2 = t1;
		}
		t2 = x1;
		x0 = mulIdea(x0 & 0xffff, keys[k++]);
		x1 = (t1 + keys[k++]);
		x2 = ((t2 + keys[k++]) & 0xffff);
		x3 = (mulIdea(x3 & 0xffff, keys[k]));

		writeInt((x0 << 16) | (x1 & 0xffff), dst, dstPos);
		writeInt((x2 << 16) | (x3 & 0xffff), dst, dstPos + 4);
	}

	private static void writeInt(int value, byte[] dst, int pos) {
		dst[pos] = (byte)((value >>24) & 0xff);
		dst[pos+1] = (byte)((value >>16) & 0xff);
		dst[pos+2] = (byte)((value >>8) & 0xff);
		dst[pos+3] = (byte)(value & 0xff);
	}

	private static void xorTail(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
		int i = 0;
		for (i = 0; i < len; i++) {
			dst[dstPos+i] = (byte)(src[srcPos+i] ^ 0xc5);
		}
	}

	private static void expandKey(byte[] keyBytes, int[] out) {
		int pos = 0, step = 0, i = 0;
		for (i = 0; i < 8; i++) {
			out[i] = ((keyBytes[2*i] & 0xFF) << 8) | (keyBytes[2*i+1] & 0xFF);
		}

		for (i = 8, step=0; i < 52; i++) {
			step++;
			out[pos+step+7] = ((out[pos+(step&7)] << 9) | (out[pos+((step+1)&7)] >> 7)) & 0xFFFF;
			pos += (step & 8);
			step &= 7;
		}
	}

	private static void invertKey(int[] keys, int[] inv) {
		int pos = 0;
		int idx = 51;
		int round = 0;

		int t1 = mulInverse(keys[pos++]);
		int t2 = (-keys[pos++]) & 0xFFFF;
		int t3 = (-keys[pos++]) & 0xFFFF;

		inv[idx--] = mulInverse(keys[pos++]);
		inv[idx--] = t3;
		inv[idx--] = t2;
		inv[idx--] = t1;

		for (round = 1; round < 8; round++) {
			t1 = keys[pos++];
			inv[idx--] = keys[pos++];
			inv[idx--] = t1;

			t1 = mulInverse(keys[pos++]);
			t2 = (-keys[pos++]) & 0xFFFF;
			t3 = (-keys[pos++]) & 0xFFFF;

			inv[idx--] = mulInverse(keys[pos++]);
			inv[idx--] = t2;
			inv[idx--] = t3;
			inv[idx--] = t1;
		}

		t1 = keys[pos++];
		inv[idx--] = keys[pos++];
		inv[idx--] = t1;

		t1 = mulInverse(keys[pos++]);
		t2 = (-keys[pos++]) & 0xFFFF;
		t3 = (-keys[pos++]) & 0xFFFF;
		inv[idx--] = mulInverse(keys[pos++]);
		inv[idx--] = t3;
		inv[idx--] = t2;
		inv[idx--] = t1;
	}

	// multiplicative inverse modulo 65537
	private static int mulInverse(int x) {
		if (x > 1) {
			int t1 = 0x10001 / x;
			int y = 0x10001 % x;
			if (y == 1) {
				return (1 - t1) & 0xFFFF;
			}

			int t0 = 1;
			do {
				int q = x / y;
				x = x % y;
				t0 += q * t1;
				if (x == 1) {
					return t0;
				}

				q = y / x;
				y = y % x;
				t1 = t1 + q * t0;
			} while (y != 1);

			return (1 - t1) & 0xFFFF;
		}

		return x;
	}

	private static byte[] decryptBytes(byte[] src) {
		byte[] dst = new byte[src.length];
		int rem = src.length & 7;
		int full = src.length - rem;
		cryptBlocks(src, 0, dst,0, full);
		xorTail(src, full, dst, full, rem);
		return dst;
	}

	public static String decodePassword(String encpasswd) {
		if (null == encpasswd) {
			return null;
		}

		try {
			byte[] bs_src = Base64.decode(encpasswd);
			if (null == bs_src) {
				return null;
			}

			byte[] bs_dest = decryptBytes(bs_src);
			return new String(bs_dest, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
	
	public static void main(String[] args) {
		System.out.println(decodePassword("9Pf2"));
		System.out.println(decodePassword("1clbEDP0tPk="));
		System.out.println(decodePassword("YkH1QxADUewi6ovh4z=="));
		System.out.println(decodePassword("EZNda7HXw8JKrnU18aijSdl9n4ERseiqDprHXm7b48yJfYPtycCHSApFwMxcfB5kmTK/"));
		System.out.println(decodePassword("B7gc1kuI3mBfzBhOtVaeRxQv/tg8"));
		System.out.println(decodePassword("oqCorKus"));

	}

}
