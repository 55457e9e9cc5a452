package com.pelsavio.parentalcontrol.content_providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs and columns of the log provider (LogProvider, tables kept by LogDatabase).
 */
public final class LogContract {
    /**
     * LogProvider matches its paths under this authority; URIs under any other authority do not
     * match.
     */
    public static final String AUTHORITY = "com.pelsavio.parentalcontrol.logprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private LogContract() {
    }

    /**
     * Phone numbers, each stored once. An insert returns CONTENT_URI/_id, the id as the path's
     * last segment; a number already stored adds no row and returns the stored one's URI.
     */
    public static final class PhoneNumTbl implements BaseColumns {
        public static final String TABLE_NAME = "PhoneNumTbl";
        /**
         * The paths phonenum, sms and call are the only ones LogProvider accepts. There is no
         * per-row path, so rows are picked by a selection.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "phonenum");
        /**
         * Unique in the table; a second insert of the same number returns the existing row's URI.
         */
        public static final String PHONE_NUM = "phone_num";
    }

    /** SMS log: one row per message. */
    public static final class SmsTbl implements BaseColumns {
        public static final String TABLE_NAME = "SmsTbl";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "sms");
        /** _id of the number in PhoneNumTbl */
        public static final String PHONE_NUM_ID = "phoneNumId";
        public static final String MESSAGE = "message";
        /** TYPE_RECEIVED or TYPE_SENT */
        public static final String TYPE = "type";
        /** milliseconds since the epoch */
        public static final String DATE = "date";
        /**
         * The received and sent values in TYPE; any other value is stored as given.
         */
        public static final int TYPE_RECEIVED = 1;
        public static final int TYPE_SENT = 2;
    }

    /** Call log: one row per call. */
    public static final class CallTbl implements BaseColumns {
        public static final String TABLE_NAME = "CallTbl";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "call");
        /** _id of the number in PhoneNumTbl */
        public static final String PHONE_NUM_ID = "phoneNumId";
        /** milliseconds since the epoch */
        public static final String DATE = "date";
        /** seconds */
        public static final String DURATION = "duration";
        /** as CallLog.Calls.TYPE: INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE */
        public static final String TYPE = "type";
    }
}
