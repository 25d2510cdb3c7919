/*
 * Holds app-wide settings and lookup tables: two non-final statics that any code can change at run
 * time, fixed option arrays, and enums. Seven enums carry an int value and a static lookup that
 * turns a stored int back into a constant. Each lookup falls back to a set default when the int
 * matches no case. The other enums are told apart only by name or ordinal. The two search engine
 * arrays are parallel, so one index gives both a name and its URL.
 */
package com.jalrator.barolo.settings;

import android.content.Context;

import com.jalrator.barolo.R;

/**
 * Contains all the constants needed globally
 * Fields, Enums. etc.
 */
public class Constants {

    /**
     * Starts at 1000 * 60 * 1 = 60,000, the same as the 1000 * 60 entry of timeoutOptions; not
     * final, so a change here is seen everywhere.
     */
    public static long idleTimeout = 1000 * 60 * 1;
    public static boolean enabled = false;

    /**
     * Eight choices in increasing order, e.g. 1000 * 60 * 10 = 600,000. Integer.MAX_VALUE,
     * 2,147,483,647, is the largest int and sits last as the longest choice.
     */
    public final static int[] timeoutOptions = {5000, 1000 * 60, 1000 * 60 * 2, 1000 * 60 * 3, 1000 * 60 * 4, 1000 * 60 * 5, 1000 * 60 * 10, Integer.MAX_VALUE};
    public static final int[] clearDelayOptions = {0, 5, 10, 20};
    public static final String[] languageCodes = {"en", "es", "fr", "it", "de"};

    public static final String[] searchEngineNames = {"Example browser help", "Google", "Yahoo", "Bing", "Blank"};
    public static final String[] searchEngineUrls = {
            "https://redirect.vaultapp.example/android/browser",
            "https://google.com",
            "https://yahoo.com",
            "https://bing.com",
            "about:blank"
    };

    public static final String[]  screenOrientations = {"auto", "portrait", "landscape"};

    /**
     * Each entry ends with the colon of a URI scheme, such as "intent:" or "tg:".
     */
    public static final String[] externalSchemes = {
            "market:",
            "twitter:",
            "quora:",
            "fb:",
            "gplus:",
            "pinterest:",
            "instagram:",
            "skype:",
            "vnd.youtube:",
            "yelp:",
            "linkedin:",
            "snapchat:",
            "tumblr:",
            "comgooglemaps:",
            "imdb:",
            "zillow:",
            "move-rdc:",
            "intent:",
            "tg:"
                    };


    /**
     * Stored values are 0, 1 and 3; no constant has value 2.
     */
    public static enum ACCOUNT_TYPE {
        FREE(0),
        TRIAL(1),
        Pro(3);
        public final int value;

        private ACCOUNT_TYPE(int value) {
            this.value = value;
        }

        /**
         * Unlisted ints fall back to Pro, so 2 or -1 give Pro, the same as 3.
         */
        public static ACCOUNT_TYPE accountTypeFromValue(int value) {
            switch (value) {
                case 0:
                    return FREE;
                case 1:
                    return TRIAL;
                case 3:
                    return Pro;
            }
            return Pro;
        }
    }

    /**
     * Here each value equals the constant's ordinal, 0 through 4.
     */
    public static enum SYNC_SETTING {
        NO_SYNC(0),
        WIFI_SYNC(1),
        CLOUD_SYNC(2),
        DROPBOX_SYNC(3),
        iCLOUD_SYNC(4);

        public final int value;
        private SYNC_SETTING(int value){
            this.value = value;
        }

        public static SYNC_SETTING syncSettingFromValue(int value) {
            switch (value) {
                case 0:
                    return NO_SYNC;
                case 1:
                    return WIFI_SYNC;
                case 2:
                    return CLOUD_SYNC;
                case 3:
                    return DROPBOX_SYNC;
            }
            return NO_SYNC;
        }
    }

    public static enum LOGIN_ASSIST{
        BROWSER(0),
        DEFAULT_BROWSER(1),
        PROMPT(2),
        DEFAULT_BROWSER_NONE(3);

        private final int value;
        private LOGIN_ASSIST(int value){
            this.value = value;
        }

        /**
         * Only 0, 1 and 2 are matched; 3 and any other int, e.g. 9, reach the DEFAULT_BROWSER_NONE
         * default.
         */
        public static LOGIN_ASSIST loginAssistFromValue(int value) {
            switch (value) {
                case 0:
                    return BROWSER;
                case 1:
                    return DEFAULT_BROWSER;
                case 2:
                    return PROMPT;
            }
            return DEFAULT_BROWSER_NONE;
        }
    }

    public static enum DELETE_VERSION{
        CLOUD,
        LOCAL,
        BOTH
    }

    /**
     * Values run down from 1 while ordinals run up from 0, so value and ordinal() differ for every
     * constant: ACTIVE has ordinal 0 but value 1.
     */
    public static enum ITEM_STATES {
        ACTIVE(1),
        DELETED_RECOVERABLE(0),
        PERMANENTLY_DELETED(-1);

        public final int value;

        private ITEM_STATES(int value){
            this.value = value;
        }

        /**
         * Only 0 and -1 are tested; 1 and any other int, e.g. 5, return ACTIVE.
         */
        public static ITEM_STATES itemStateFromValue(int value) {
            switch (value) {
                case 0:
                    return DELETED_RECOVERABLE;
                case -1:
                    return PERMANENTLY_DELETED;
            }
            return ACTIVE;
        }
    }

    /**
     * Each value equals the constant's ordinal, 0 to 15.
     */
    public static enum FIELD_TYPE
    {
        Text(0),
        TextNoAutoCorrect(1),
        URL(2),
        AlphaNumeric(3),
        PhoneNumber(4),
        Email(5),
        Number(6),
        Username(7),
        Password(8),
        SensitiveNumber(9),
        Date(10),
        YearMonth(11),
        CreditCard(12),
        OneTimePassword(13),
        Address(14),
        Unknown(15);

        public final int value;
        private FIELD_TYPE(int value) {
            this.value = value;
        }

        /**
         * 0 to 14 map one to one; 15, negative ints and anything above 15 fall through to Unknown,
         * whose own value is 15.
         */
        public static FIELD_TYPE fieldTypeFromValue(int fieldType) {
            switch (fieldType) {
                case 0:
                    return Text;
                case 1:
                    return TextNoAutoCorrect;
                case 2:
                    return URL;
                case 3:
                    return AlphaNumeric;
                case 4:
                    return PhoneNumber;
                case 5:
                    return Email;
                case 6:
                    return Number;
                case 7:
                    return Username;
                case 8:
                    return Password;
                case 9:
                    return SensitiveNumber;
                case 10:
                    return Date;
                case 11:
                    return YearMonth;
                case 12:
                    return CreditCard;
                case 13:
                    return OneTimePassword;
                case 14:
                    return Address;
            }
            return Unknown;
        }
    };

    public static enum BACKUP_TYPE{
        MSIM,
        MSIB,
        NONE
    };

    public static enum SORT_ORDER {
        DATE(0),
        GROUP(1),
        NAME(2),
        TYPE(3),
        RECENT(4);

        public final int value;
        private SORT_ORDER(int value){
            this.value = value;
        }

        /**
         * Case order does not matter here. 2, the value of NAME, has no case, so it reaches the
         * NAME default along with any unknown int such as 7.
         */
        public static SORT_ORDER sortOrderFromValue(int value) {
            switch (value) {
                case 0:
                    return DATE;
                case 1:
                    return GROUP;
                case 4:
                    return RECENT;
                case 3:
                    return TYPE;
            }
            return NAME;
        }

        /**
         * Switching on a null sortOrder throws NullPointerException. Every constant has a case, so
         * the final return runs only if a constant is added without one. Java still requires that
         * return because a switch statement on an enum is not treated as exhaustive.
         */
        public static String sortOrderLabel(SORT_ORDER sortOrder, Context context){
            switch (sortOrder){
                case DATE:
                    return context.getString(R.string.date_str);
                case GROUP:
                    return context.getString(R.string.group_str);
                case NAME:
                    return context.getString(R.string.name_str);
                case TYPE:
                    return context.getString(R.string.type_str);
                case RECENT:
                    return context.getString(R.string.last_used_date_str);
            }
            return context.getString(R.string.name_str);
        }
    }

    public static enum CCAdapterType {
        VIEW,
        EDIT
    }

    public static enum CC_PHOTO_SIDES {
        FRONT,
        BACK
    }

    public static enum ATTACHMENT_TYPE {
        IMAGE,
        PDF,
        FILE
    }

    public static enum CUSTOM_ICON_TYPES {
        DEFAULT(0),
        CUSTOM(1),
        FAVICON(2),
        UNKNOWN(-1);

        public final int value;
        private CUSTOM_ICON_TYPES(int value) {
            this.value = value;
        }

        /**
         * -1, the value of UNKNOWN, has no case; like any int outside 0 to 2, it reaches the
         * UNKNOWN default.
         */
        public static CUSTOM_ICON_TYPES customIconTypeFromValue(int value) {
            switch (value) {
                case 0:
                    return DEFAULT;
                case 1:
                    return CUSTOM;
                case 2:
                    return FAVICON;
            }
            return UNKNOWN;
        }
    }

    public static enum ANIMATOR_TYPES {
        FADE_IN_UP,
        SCALE_IN_UP,
        FADE_IN_DOWN
    }

    /**
     * Constant names are lowercase, so name() gives strings such as "security_center" and
     * "auto_login".
     */
    public static enum Pro_Feature{
        sync, browser, security_center, attachment, edit_type, backup, restore, auto_login, fingerprint
    }

    public enum LOGIN_FIELD_TYPE{
        USERNAME,
        PASSWORD,
        URL,
        APPNAME,
        LOGIN_URL
    }
}
