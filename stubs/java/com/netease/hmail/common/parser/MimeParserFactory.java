/*
 * Stand-in for the target mail server's MIME parser (its library cannot be had here); the parsing
 * itself is handed on to javax.mail. Only the members the migration code calls.
 */
package com.netease.hmail.common.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import com.netease.hmail.common.parser.io.IMessageIOHandler;

public final class MimeParserFactory {
    private static final byte[] DOT_LINE = "\r\n.\r\n".getBytes();

    private MimeParserFactory() {
    }

    public static IMimeSplitter createStreamSplitter(final InputStream in, final MessageDescriptor descriptor,
            final IMessageIOHandler ioHandler) {
        return new IMimeSplitter() {
            private boolean dotLineExist;
            private boolean onlyHeader;

            @Override
            public void setOnlyMeassageHeader(boolean onlyHeader) {
                this.onlyHeader = onlyHeader;
            }

            @Override
            public void setDotLineExist(boolean dotLineExist) {
                this.dotLineExist = dotLineExist;
            }

            @Override
            public boolean split(boolean parseBody) {
                try {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0;) {
                        buf.write(b, 0, n);
                    }
                    byte[] data = buf.toByteArray();
                    int len = data.length;
                    if (dotLineExist && len >= DOT_LINE.length
                            && Arrays.equals(DOT_LINE, Arrays.copyOfRange(data, len - DOT_LINE.length, len))) {
                        data = Arrays.copyOf(data, len - DOT_LINE.length + 2);
                    }
                    if (onlyHeader) {
                        String text = new String(data, "ISO-8859-1");
                        int end = text.indexOf("\r\n\r\n");
                        end = end >= 0 ? end + 4 : text.indexOf("\n\n") >= 0 ? text.indexOf("\n\n") + 2 : data.length;
                        data = Arrays.copyOf(data, end);
                    }
                    parse(data, descriptor, parseBody);
                    ioHandler.output(data);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void close() {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        };
    }

    private static void parse(byte[] data, MessageDescriptor descriptor, boolean parseBody) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
        descriptor.setSize(data.length);
        descriptor.setSubject(msg.getSubject());
        if (msg.getFrom() != null && msg.getFrom().length > 0) {
            descriptor.setFrom(((InternetAddress) msg.getFrom()[0]).getAddress());
        }
        boolean dateParsed = false;
        for (Map.Entry<String, IMimeHeaderParser> e : descriptor.getInterestedHeaders().entrySet()) {
            final String name = e.getKey();
            final String[] values = msg.getHeader(name);
            if (values != null && values.length > 0) {
                e.getValue().parseHeader(new IField() {
                    public String getName() {
                        return name;
                    }

                    public String getBody() {
                        return values[0];
                    }
                }, descriptor);
                dateParsed |= MimeFieldName.DATE.equalsIgnoreCase(name);
            }
        }
        if (!dateParsed) {
            descriptor.setSendDate(msg.getSentDate());
        }
        if (parseBody) {
            collectAttachments(msg, descriptor);
        }
    }

    private static void collectAttachments(Part part, MessageDescriptor descriptor) throws Exception {
        if (part.isMimeType("multipart/*")) {
            MimeMultipart multipart = (MimeMultipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectAttachments(multipart.getBodyPart(i), descriptor);
            }
        } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
            String name = part.getFileName();
            descriptor.getAttachedbodyList().add(name == null ? "" : MimeUtility.decodeText(name));
        }
    }
}
