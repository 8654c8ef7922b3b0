/*
 * Groups the numeric and string codes used across the program into one class of public static
 * final fields, with no methods or state. Each block is its own numbering space, so a value means
 * something only together with its group: CLASS_DEBUG and FUNCTION_DEBUG are both 10 without being
 * related. The fields are compile-time constants, so Java copies their values into any class that
 * reads them, and changing one here means rebuilding those classes too.
 */
package com.peltaren.core;

public class HSConstant {
    /* ports */
    public static final int HS_PORT = 5000;
    /**
     * The secure port sits directly after the plain one, 5001 against 5000, but it is a separate
     * literal, so moving HS_PORT does not move it.
     */
    public static final int SSL_PORT = 5001;

    /**
     * Class codes start at 2 and skip 8 and 9, so they do not form a dense range and cannot index
     * an array without unused slots.
     */
    public static final int CLASS_VFO = 2;
    public static final int CLASS_MODE = 3;
    public static final int CLASS_GROUP = 4;
    public static final int CLASS_BAND_SCOPE = 5;
    public static final int CLASS_MEMORY = 6;
    public static final int CLASS_FILTER = 7;
    public static final int CLASS_DEBUG = 10;
    public static final int CLASS_ANY = 11;
    public static final int CLASS_LOGOUT = 12;
    public static final int CLASS_TX = 13;
    public static final int CLASS_RX = 14;
    public static final int CLASS_CONTROL = 15;
    public static final int CLASS_LOGIN = 16;
    public static final int CLASS_EXIT = 17;
    public static final int CLASS_MESSAGE = 18;
    public static final int CLASS_WEB_PAGE = 19;
    public static final int CLASS_CHAT = 20;
    public static final int CLASS_RXTX = 21;
    public static final int CLASS_ERROR_MESSAGE = 22;
    public static final int CLASS_LOG_BOOK = 23;
    public static final int CLASS_SSL = 24;
    public static final int CLASS_EDITOR = 25;
    public static final int CLASS_TRANSCEIVER = 26;
    public static final int CLASS_SHOP = 27;
    public static final int CLASS_PURCHASE = 28;
    public static final int CLASS_BAND_SELECTOR = 29;
    public static final int CLASS_PLUGIN = 30;

    /* function values */
    public static final int FUNCTION_VOLUME = 1;
    /**
     * Function codes run without gaps from FUNCTION_VOLUME at 1 up to FUNCTION_CODEC_ALT at 37.
     */
    public static final int FUNCTION_POWER = 2;
    public static final int FUNCTION_MIC = 3;
    public static final int FUNCTION_RF_GAIN = 4;
    public static final int FUNCTION_VOX = 5;
    public static final int FUNCTION_ANTENNA = 6;
    public static final int FUNCTION_ROTATOR = 7;
    public static final int FUNCTION_LOGIN = 8;
    public static final int FUNCTION_EXIT = 9;
    public static final int FUNCTION_DEBUG = 10;
    public static final int FUNCTION_TCPIP = 11;
    public static final int FUNCTION_RX = 12;
    public static final int FUNCTION_RX_MSG = 13;
    public static final int FUNCTION_TX = 14;
    public static final int FUNCTION_TX_MSG = 15;
    public static final int FUNCTION_QRG = 16;
    public static final int FUNCTION_CHAT_MSG = 17;
    public static final int FUNCTION_PTT = 18;
    public static final int FUNCTION_PTT_LOCK = 19;
    public static final int FUNCTION_RXTX = 20;
    public static final int FUNCTION_INC_QRG = 21;
    public static final int FUNCTION_DEC_QRG = 22;
    public static final int FUNCTION_VOX_GAIN = 23;
    public static final int FUNCTION_VOX_DELAY = 24;
    public static final int FUNCTION_RX_EQUAL_TX = 25;
    public static final int FUNCTION_START = 26;
    public static final int FUNCTION_STOP = 27;
    public static final int FUNCTION_WEB_REGISTER = 28;
    public static final int FUNCTION_COMPR_THRESH = 29;
    public static final int FUNCTION_COMPR_ATTACK = 30;
    public static final int FUNCTION_COMPR_RELEASE = 31;
    public static final int FUNCTION_AGC_THRESH = 32;
    public static final int FUNCTION_AGC_ATTACK = 33;
    public static final int FUNCTION_AGC_RELEASE = 34;
    public static final int FUNCTION_CODEC_OFF = 35;
    public static final int FUNCTION_CODEC_SPEEX = 36;
    public static final int FUNCTION_CODEC_ALT = 37;

    /* server messages */
    public static final int SERVER_MSG_PRIVATE = 1;
    public static final int SERVER_MSG_SERVER = 2;
    public static final int SERVER_MSG_COMMAND = 3;
    public static final int SERVER_MSG_CLUSTER = 4;
    public static final int SERVER_MSG_CHAT = 5;
    public static final int SERVER_MSG_ALERT = 6;
    public static final int SERVER_MSG_KICKED = 7;
    public static final int SERVER_MSG_CONTROL = 8;
    public static final int SERVER_MSG_CREDENTIALS = 9;

    /* modes */
    public static final int MODE_CW = 0;
    /**
     * Mode codes start at 0, and the MODE_*_LABEL strings further down match them only by name,
     * since nothing in this class converts one into the other.
     */
    public static final int MODE_LSB = 1;
    public static final int MODE_USB = 2;
    public static final int MODE_FM = 3;

    /* antenna states */
    public static final int ANTENNA_GREY = 0;
    public static final int ANTENNA_GREEN = 1;
    public static final int ANTENNA_YELLOW = 2;
    public static final int ANTENNA_RED = 3;

    /* Commands */
    public static final int COMMAND_UPDATE = 1;
    public static final int COMMAND_SAVE = 2;
    public static final int COMMAND_DELETE = 3;
    public static final int COMMAND_ALERT = 4;

    /* Band constants */
    public static final int BAND_160 = 1;
    public static final int BAND_80 = 2;
    public static final int BAND_60 = 3;
    public static final int BAND_48 = 4;
    public static final int BAND_40 = 5;
    public static final int BAND_30 = 6;
    public static final int BAND_20 = 7;
    public static final int BAND_17 = 8;
    public static final int BAND_15 = 9;
    public static final int BAND_12 = 10;
    public static final int BAND_11 = 11;
    public static final int BAND_10 = 12;
    public static final int BAND_6 = 13;
    public static final int BAND_2 = 14;
    public static final int BAND_07 = 15;
    /**
     * Band codes run from 1 to 15 and MAX_BANDS is one more, so an array of MAX_BANDS entries can
     * be indexed directly by any band code, with index 0 left unused.
     */
    public static final int MAX_BANDS = 16;

    /* HS Memory size constant */
    public static final int MAX_MEMORY = 12;

    /* button size */
    public static final int SIZE_SMALL = 0;
    /**
     * Size, application and model codes each count from 0 within their own group, so equal numbers
     * across these groups mean nothing alike.
     */
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_LARGE = 2;

    /* applications */
    public static final int APPLICATION_LOGIN = 0;
    public static final int APPLICATION_EDITOR = 1;
    public static final int APPLICATION_TRANSCEIVER = 2;

    /* models */
    public static final int MODEL_ROUND = 0;
    public static final int MODEL_RECT_V = 1;
    public static final int MODEL_RECT_H = 2;

    /* Band labels */
    public static final String BAND_70CM_LABEL = "70cm";
    /**
     * Nothing in this class maps a band label to its BAND_ code, and the labels are listed in the
     * opposite order to the BAND_ numbering, so any pairing has to be made by hand.
     */
    public static final String BAND_2M_LABEL = "2m";
    public static final String BAND_6M_LABEL = "6m";

    public static final String BAND_10M_LABEL = "10m";
    public static final String BAND_11M_LABEL = "11m";
    public static final String BAND_12M_LABEL = "12m";
    public static final String BAND_15M_LABEL = "15m";
    public static final String BAND_17M_LABEL = "17m";
    public static final String BAND_20M_LABEL = "20m";
    public static final String BAND_30M_LABEL = "30m";
    public static final String BAND_40M_LABEL = "40m";
    public static final String BAND_BC_LABEL = "BC";
    public static final String BAND_60M_LABEL = "60m";
    public static final String BAND_80M_LABEL = "80m";
    public static final String BAND_160M_LABEL = "160m";

    public static final String BAND_ENTER_LABEL = "ENT";

    /* Modes labels */
    public static final String MODE_CW_LABEL = "CW";
    public static final String MODE_LSB_LABEL = "LSB";
    public static final String MODE_USB_LABEL = "USB";
    public static final String MODE_FM_LABEL = "FM";

    /* power constants */
    public static final double POWER_100W = 108.0;
    public static final double POWER_1KW = 200.0;

    /* button values */
    public static final double BUTTON_OFF = 0.0;
    public static final double BUTTON_ON = 1.0;

    /* plugin function latch types */
    public static final int LATCH_TYPE_ONE_SHOT = 0;
    /**
     * HSFunction stores its latch type as a plain int, which is the type these two codes have.
     */
    public static final int LATCH_TYPE_ON_OFF = 1;

    /* LEDS */
    /* gray / green */
    public static final int LED_GREEN_GRAY = 0;
    /* yellow / gray */
    public static final int LED_YELLOW_GRAY = 1;
    /* red / gray */
    public static final int LED_RED_GRAY = 2;
    /* toggle led */
    public static final int LED_GRAY = 0;
    /* colored led */
    public static final int LED_GREEN = 3;
    /**
     * The colored codes 3 to 5 follow the two-color codes 0 to 2, but LED_GRAY reuses 0 from
     * LED_GREEN_GRAY, so the two cannot be separate case labels in one switch.
     */
    public static final int LED_YELLOW = 4;
    public static final int LED_RED = 5;

    /* custom assembly errors */
    public static final int ASSEMBLY_ERROR_GENERAL = 1;
    /**
     * Error codes start at 1, and no constant here is named for 0.
     */
    public static final int ASSEMBLY_ERROR_COPYRIGHT_INTERSECT = 2;
    public static final int ASSEMBLY_ERROR_COPYRIGHT_NOT_FOUND = 3;
    public static final int ASSEMBLY_ERROR_COPYRIGHT_CONTAINS = 4;

    /* text styles */
    public static final String TEXT_STYLE_BOLD_BLACK = "bold_black";
    /**
     * Text styles are string keys rather than ints, so compare them with equals, and a misspelled
     * key still compiles but matches none of these.
     */
    public static final String TEXT_STYLE_PLAIN_BLACK = "plain_black";
    public static final String TEXT_STYLE_BOLD_RED = "bold_red";
    public static final String TEXT_STYLE_PLAIN_RED = "plain_red";
    public static final String TEXT_STYLE_BOLD_GREEN = "bold_green";
    public static final String TEXT_STYLE_PLAIN_GREEN = "plain_green";
    public static final String TEXT_STYLE_BOLD_BLUE = "bold_blue";
    public static final String TEXT_STYLE_PLAIN_BLUE = "plain_blue";
    public static final String TEXT_STYLE_BOLD_WHITE = "bold_white";
    public static final String TEXT_STYLE_PLAIN_WHITE = "plain_white";
    public static final String TEXT_STYLE_BOLD_YELLOW = "bold_yellow";
    public static final String TEXT_STYLE_PLAIN_YELLOW = "plain_yellow";
    public static final String TEXT_STYLE_ITALIC = "italic";
    public static final String TEXT_STYLE_UNDERLINE = "underline";
    public static final String TEXT_STYLE_HIGHLIGHT = "highlight";
    public static final String TEXT_STYLE_TABLE_PARAGRAPH = "table_paragraph";
    public static final String TEXT_STYLE_BLUE = "blue";
    public static final String TEXT_STYLE_BLACK = "black";
    public static final String TEXT_STYLE_GREEN = "green";
    public static final String TEXT_STYLE_RED = "red";
    public static final String TEXT_STYLE_WHITE = "white";
    public static final String TEXT_STYLE_YELLOW = "yellow";

    /* Audio constants: the TX buffer size is half the RX buffer size */
    public static final int TX_AUDIO_FRAME_SIZE = 320;
    public static final int RX_AUDIO_FRAME_SIZE = 320;
    /**
     * A frame of 320 fills one RX buffer of 320 but takes two TX buffers of 160.
     */
    public static final int TX_AUDIO_BUFFER_SIZE = 160;
    public static final int RX_AUDIO_BUFFER_SIZE = 320;

    /* HMB chain positions */
    public static final int HMB_PRE_CHAIN = 1;
    /**
     * Pre-chain is 1 and post-chain is 0, so sorting by this value in ascending order puts the
     * post-chain position first.
     */
    public static final int HMB_POST_CHAIN = 0;
    /* packet buffer size */
    public static final int PACKET_BUFFER_SIZE = 8 * 1024;
    /* text labels encoding */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    /* auto close timeout */
    public static final int PELTAREN_AUTO_CLOSE = 300;
    /**
     * These byte command codes are a separate set from the int codes COMMAND_UPDATE to
     * COMMAND_ALERT above: COMMAND_LOGIN and COMMAND_UPDATE both equal 1 but differ in type and
     * group.
     */
    public static final byte COMMAND_LOGIN = 0x01;
    /**
     * The literal 0xff is the int 255, outside the byte range of -128 to 127, so the cast is
     * needed and the stored byte is -1. Comparing this byte with the int 0xff is therefore always
     * false.
     */
    public static final byte COMMAND_SERVER_FULL = (byte) 0xff;

    /**
     * The codec command bytes 0x30 to 0x32 follow the same order as FUNCTION_CODEC_OFF,
     * FUNCTION_CODEC_SPEEX and FUNCTION_CODEC_ALT, which are 35 to 37.
     */
    public static final byte COMMAND_NO_CODEC = 0x30;
    public static final byte COMMAND_SPEEX_CODEC = 0x31;
    public static final byte COMMAND_ALT_CODEC = 0x32;
    public static final byte COMMAND_ANTENNA = 0x41;
    public static final byte COMMAND_BAND = 0x42;
    public static final byte COMMAND_CHAT = 0x43;
    public static final byte COMMAND_AZIMUTH = 0x44;
    public static final byte COMMAND_FILTER = 0x46;
    public static final byte COMMAND_AGC = 0x47;
    public static final byte COMMAND_INLINE_DATA = 0x49;
    public static final byte COMMAND_MODE = 0x4d;
    public static final byte COMMAND_POWER = 0x50;
    public static final byte COMMAND_RX_QRG = 0x51;
    public static final byte COMMAND_RF_GAIN = 0x52;
    public static final byte COMMAND_TX_QRG = 0x58;
    /**
     * The list is not sorted: COMMAND_PTT at 0x54 comes after COMMAND_TX_QRG at 0x58, so check
     * every entry for a clash before adding a code.
     */
    public static final byte COMMAND_PTT = 0x54;
}
