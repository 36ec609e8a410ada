/*
 * Escapes text for XML by writing it byte by byte into a stream. '&', '<', '>' and carriage return
 * become references, ASCII passes through, and other chars are encoded as UTF-8 by Utf8CharWriter.
 * escape collects the bytes and decodes them back into a String, and quotes and apostrophes are
 * left as they are.
 */
package app.fiscal4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XmlEscaper {
	/**
	 * Carriage return is written as a reference so an XML parser's line-end normalization does not
	 * turn it into a newline.
	 */
	private final static byte[] CR_ENTITY = new byte[] { '&', '#', 'x', 'D', ';' };
	private final static byte[] GT_ENTITY = new byte[] { '&', 'g', 't', ';' };
	private final static byte[] LT_ENTITY = new byte[] { '&', 'l', 't', ';' };
	private final static byte[] AMP_ENTITY = new byte[] { '&', 'a', 'm', 'p', ';' };

	/**
	 * A null text throws NullPointerException at text.length(); if an IOException occurs, the
	 * unescaped input is returned.
	 */
	public static String escape(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() + 16);
		try {
			writeEscaped(text, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return text;
		}
	}

	protected static void writeEscaped(String text, OutputStream os) throws IOException {

		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			switch (c) {

			case '&':
				os.write(AMP_ENTITY);
				break;
			case '<':
				os.write(LT_ENTITY);
				break;
			case '>':
				os.write(GT_ENTITY);
				break;
			case '\r':
				os.write(CR_ENTITY);
				break;

			default:
				if (c < 0x80) {
					// write as is
					os.write(c);
				} else {
					Utf8CharWriter.writeUtf8(c, os);
				}
			}
		}
	}

	/**
	 * Writes a single char as UTF-8; surrogate chars are written as '?'.
	 */
	public static class Utf8CharWriter {
		static void writeUtf8(char ch, OutputStream os) throws IOException {
			if (ch < 0x80) {
				os.write(ch);
				return;
			}
			// Each half of a surrogate pair is handled separately, so a character outside the BMP
			// comes out as "??".
			if (ch >= 0xD800 && ch <= 0xDBFF || ch >= 0xDC00 && ch <= 0xDFFF) {
				// if low or hi then illegal
				os.write('\u003F');
				return;
			}
			int mask;
			int bits;
			// Three-byte form, e.g. '€' U+20AC gives 0xE2 from the top four bits, 0x82 from bits 6
			// to 11 and 0xAC from the low six; a two-byte char such as 'é' U+E9 gives 0xC3 0xA9.
			if (ch > 0x7FF) {
				char mod10 = (char) (ch >>> 12);
				os.write(mod10 > 0 ? 0xE0 | (mod10 & 0x0F) : 0xE0);
				mask = 0x80;
				bits = 0x3F;
			} else {
				mask = 0xC0;
				bits = 0x1F;
			}
			char mod10 = (char) (ch >>> 6);
			os.write(mod10 > 0 ? mask | (bits & mod10) : mask);
			os.write((ch & 0x3F) | 0x80);
		}
	}
}
