/*
 * Maps the five fields of a fixed 32-byte message head to and from Message head entries. HEAD
 * lists each field's offset, length and type, read through the indexes FD_OFFSET, FD_LEN and
 * FD_TYPE. HEAD_NAMES gives the entry name at the same position. Decoding cuts each field out,
 * reads it as UTF-8 and trims the padding; encoding formats all five values at fixed widths.
 */
package cn.com.cydanex.rapid.server.message.impl;

import cn.com.cydanex.rapid.server.core.DecoderException;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.MessageConvert;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class H32MessageHeadConvert implements MessageConvert {

	public final static int x = 1;
	public final static int n = 2;
	public final static byte ZERO = '0';
	public final static byte SPACE = ' ';

	public final static Charset CHARSET = Charset.forName("UTF-8");

	public final static int HEAD_LEN = 32;

	public int FD_OFFSET = 0;
	public int FD_LEN = 1;
	public int FD_TYPE = 2;

	/**
	 * The rows tile the head without gaps: 8+8+4+4+8 = 32 = HEAD_LEN, so ContentLength occupies
	 * bytes 0 to 7 and ReturnCode bytes 24 to 31.
	 */
	public final static int[][] HEAD = new int[][] { { 0, 8, n }, { 8, 8, x }, { 16, 4, x }, { 20, 4, x },
			{ 24, 8, x }, };

	public final static String[] HEAD_NAMES = new String[] { "ContentLength", "ServiceCode", "TransactionCode",
			"ContentType", "ReturnCode" };

	public void decode(byte[] message, Message resultMsg) {
		// Only a slice of exactly HEAD_LEN bytes is accepted, since the offsets in HEAD count from
		// its start.
		if (message.length != HEAD_LEN) {
			throw new DecoderException("head data length incorrect!");
		}
		for (int i = 0; i < HEAD.length; i++) {
			int[] field = HEAD[i];
			String headstr = null;
			try {
				headstr = new String(message, field[FD_OFFSET], field[FD_LEN], CHARSET.name());
			} catch (UnsupportedEncodingException e) {
				throw new DecoderException(e);
			}
			resultMsg.setHead(HEAD_NAMES[i], headstr.trim());
		}
	}
	
	@Override
	public void decode(byte[] message, int srcPost, int destPost, Message resultMsg) {
		
		for (int i = 0; i < HEAD.length; i++) {
			int[] field = HEAD[i];
			String headstr = null;
			try {
				headstr = new String(message, field[FD_OFFSET] + srcPost, field[FD_LEN] + srcPost, CHARSET.name());
			} catch (UnsupportedEncodingException e) {
				throw new DecoderException(e);
			}
			resultMsg.setHead(HEAD_NAMES[i], headstr.trim());
		}
	}

	@Override
	public byte[] encode(Message message) {
		
		// Widths follow HEAD: ContentLength 120, ServiceCode "AB", TransactionCode 7, ContentType
		// "xml" and ReturnCode "0" give "00000120AB      0007xml        0", 32 characters. The two
		// numeric fields go through Integer.parseInt, so they must hold decimal text.
		return String.format("%08d%-8s%04d%-4s%8s",
				Integer.parseInt(message.getHead(HEAD_NAMES[0]).toString()),
				message.getHead(HEAD_NAMES[1]).toString(),
				Integer.parseInt(message.getHead(HEAD_NAMES[2]).toString()), 
				message.getHead(HEAD_NAMES[3]).toString(),
				message.getHead(HEAD_NAMES[4]).toString())
				.getBytes();
	}

	private void setHeaderValue(int[] field, String value, byte[] messageData) {
		if (x == field[FD_TYPE]) {
			if (!value.matches("^[ \\w\\+\\-:\\r\\n]*$")) {
				throw new IllegalArgumentException("Set message head type[x] incorrect.");
			}
		} else {
			if (!value.matches("\\d+")) {
				throw new IllegalArgumentException("Set message head type[n] incorrect.");
			}
		}
		strToFixedLenBytes(value, messageData, field[FD_OFFSET], field[FD_LEN], field[FD_TYPE]);
	}

	private void strToFixedLenBytes(String str, byte[] buffer, int offSet, int strLen, int type) {
		byte[] strByte = str.getBytes();

		int writeLen = str.length() > strLen ? strLen : str.length();
		if (x == type) {
			System.arraycopy(strByte, 0, buffer, offSet, writeLen);
			for (int i = writeLen; i < strLen; i++) {
				buffer[offSet + i] = SPACE;
			}
		} else {
			System.arraycopy(strByte, 0, buffer, offSet + strLen - writeLen, writeLen);
			int fixlen = strLen - writeLen;
			for (int i = 0; i < fixlen; i++) {
				buffer[offSet + i] = ZERO;
			}
		}
	}

}
