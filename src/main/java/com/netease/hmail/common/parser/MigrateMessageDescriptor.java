package com.netease.hmail.common.parser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.mail.internet.MailDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateMessageDescriptor extends MessageDescriptor {

    private static final Logger LOG = LoggerFactory.getLogger(MigrateMessageDescriptor.class);

    /**
     * 发件时间字段解析器，MailDateFormat解析不出时按"yyyy-MM-dd kk:mm:ss"再解析一次
     */
    public static final IMimeHeaderParser ZSTU_DATE_HEADER_PARSER = new IMimeHeaderParser() {
        @Override
        public boolean parseHeader(IField field, Object owner) throws ParseException {
            try {
                // Only when the mail-format parse fails is the text retried as "yyyy-MM-dd
                // kk:mm:ss", after trimming and removing every "# ". With kk, hours run 1-24, so
                // "2020-01-01 24:00:00" is accepted.
                MailDateFormat df = new MailDateFormat() {
                    @Override
                    public Date parse(String source) {
                        Date date = null;
                        try {
                            try {
                                date = super.parse(source);
                            } catch (java.text.ParseException e) {
                                date = null;
                            }
                            if (date == null) {
                                DateFormat formater = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                                date = formater.parse(source.trim().replace("# ", ""));
                            }
                        } catch (java.text.ParseException e) {
                            // A java.text.ParseException from the fallback parser is logged at info and
                            // yields a null date, so sendDate becomes null instead of the header
                            // failing.
                            LOG.info("parse header date error, '{}'", source);//不打印error
                        }
                        return date;
                    }
                };
                ((MessageDescriptor)owner).sendDate = df.parse(field.getBody());
                return false;
            } catch (Exception ex) { 
                throw new ParseException(ex);
            }
        }
    };

}
