/*
 * Shortens a string so its encoding in a given charset fits a byte budget, cutting only at
 * character boundaries. truncateToBytes copies at most `bytes` chars into a CharBuffer.
 * encodeBufferLimited then encodes them into a ByteBuffer of exactly `bytes` capacity, and the
 * encoder stops when the next character won't fit. Flipping the char buffer keeps just the
 * characters it consumed.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;

/**
 * For truncating UTF-8 string.
 */
public final class Utf8Truncator {
	
	// No constructor
	private Utf8Truncator() {
		
	}

	protected static String truncateToBytes(String s, int bytes, String charset) throws UnsupportedCharsetException, CharacterCodingException {

		final CharsetEncoder encoder = Charset.forName(charset).newEncoder();

		// Returns early when even the worst case per character fits the budget.
		if (bytes >= encoder.maxBytesPerChar() * s.length()) {

			return s;

		}

		// No char encodes to fewer than one byte, so more than `bytes` chars can never fit.
		CharBuffer cb = CharBuffer.wrap(new char[Math.min(s.length(), bytes)]);

		s.getChars(0, Math.min(s.length(), cb.length()), cb.array(), 0);

		cb = encodeBufferLimited(encoder, cb, bytes);

		return cb.toString();

	}

	private static CharBuffer encodeBufferLimited(
			CharsetEncoder encoder, CharBuffer destinationBuffer, int bytes) throws CharacterCodingException {

		if (bytes >= encoder.maxBytesPerChar() * destinationBuffer.limit()) {

			return destinationBuffer;

		}

		ByteBuffer bb = ByteBuffer.allocate(bytes);

		encoder.reset();

		CoderResult cr = destinationBuffer.hasRemaining() ? encoder.encode(destinationBuffer, bb, true)
				: CoderResult.UNDERFLOW;

		if (cr.isUnderflow()) {

			cr = encoder.flush(bb);

		}

		// Example with 127 bytes and 100 two-byte chars: 63 chars fill 126 bytes and the 64th
		// overflows, so the position is 63 and the flip keeps those 63 chars.
		return (CharBuffer) destinationBuffer.flip();

	}

}
