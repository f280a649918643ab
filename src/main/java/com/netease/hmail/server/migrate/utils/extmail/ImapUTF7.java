package com.netease.hmail.server.migrate.utils.extmail;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * IMAP modified UTF-7 (RFC 3501 5.1.3), the encoding of IMAP folder names: printable ASCII stands
 * for itself, "&-" for '&', and any other run of characters is "&" + the modified base64 (',' in
 * place of '/', no padding) of its UTF-16BE bytes + "-".
 */
public class ImapUTF7 extends Charset {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+,";

    public ImapUTF7(String canonicalName, String[] aliases) {
        super(canonicalName, aliases);
    }

    @Override
    public boolean contains(Charset cs) {
        return cs instanceof ImapUTF7 || "US-ASCII".equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new Decoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new Encoder(this);
    }

    private static boolean isDirect(char c) {
        return c >= 0x20 && c <= 0x7e && c != '&';
    }

    private static final class Decoder extends CharsetDecoder {
        private boolean shifted;
        private boolean empty;
        private int bits;
        private int bitCount;

        Decoder(Charset cs) {
            super(cs, 1.0f, 1.0f);
        }

        @Override
        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
            while (in.hasRemaining()) {
                if (!out.hasRemaining()) {
                    return CoderResult.OVERFLOW;
                }
                int b = in.get(in.position()) & 0xff;
                if (!shifted) {
                    if (b > 0x7f) {
                        return CoderResult.malformedForLength(1);
                    }
                    in.get();
                    if (b == '&') {
                        shifted = true;
                        empty = true;
                    } else {
                        out.put((char) b);
                    }
                } else if (b == '-') {
                    in.get();
                    if (empty) {
                        out.put('&');
                    }
                    shifted = false;
                    bits = 0;
                    bitCount = 0;
                } else {
                    int v = ALPHABET.indexOf(b);
                    if (v < 0) {
                        shifted = false;
                        bits = 0;
                        bitCount = 0;
                        return CoderResult.malformedForLength(1);
                    }
                    in.get();
                    empty = false;
                    bits = (bits << 6) | v;
                    bitCount += 6;
                    if (bitCount >= 16) {
                        bitCount -= 16;
                        out.put((char) ((bits >> bitCount) & 0xffff));
                        bits &= (1 << bitCount) - 1;
                    }
                }
            }
            return CoderResult.UNDERFLOW;
        }

        @Override
        protected void implReset() {
            shifted = false;
            bits = 0;
            bitCount = 0;
        }
    }

    private static final class Encoder extends CharsetEncoder {
        private boolean shifted;
        private int bits;
        private int bitCount;

        Encoder(Charset cs) {
            super(cs, 2.5f, 6.0f);
        }

        @Override
        protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
            while (in.hasRemaining()) {
                if (out.remaining() < 6) {
                    return CoderResult.OVERFLOW;
                }
                char c = in.get();
                if (isDirect(c) || c == '&') {
                    if (shifted) {
                        endRun(out);
                    }
                    out.put((byte) c);
                    if (c == '&') {
                        out.put((byte) '-');
                    }
                } else {
                    if (!shifted) {
                        out.put((byte) '&');
                        shifted = true;
                    }
                    bits = (bits << 16) | c;
                    bitCount += 16;
                    while (bitCount >= 6) {
                        bitCount -= 6;
                        out.put((byte) ALPHABET.charAt((bits >> bitCount) & 0x3f));
                    }
                    bits &= (1 << bitCount) - 1;
                }
            }
            return CoderResult.UNDERFLOW;
        }

        private void endRun(ByteBuffer out) {
            if (bitCount > 0) {
                out.put((byte) ALPHABET.charAt((bits << (6 - bitCount)) & 0x3f));
            }
            out.put((byte) '-');
            shifted = false;
            bits = 0;
            bitCount = 0;
        }

        @Override
        protected CoderResult implFlush(ByteBuffer out) {
            if (shifted) {
                if (out.remaining() < 2) {
                    return CoderResult.OVERFLOW;
                }
                endRun(out);
            }
            return CoderResult.UNDERFLOW;
        }

        @Override
        protected void implReset() {
            shifted = false;
            bits = 0;
            bitCount = 0;
        }
    }
}
