/*
 * Gathers shared constants: negative error and status codes, header and tag names, sizes, retry
 * settings, an IP list address, ID type values and AES mode selectors. Each group forms its own
 * value space. Equal numbers in different groups, such as 1 in DROI_STATUS_CORRECT,
 * UID_TYPE_FREEMEOS and CBC_128, carry unrelated meanings.
 */
package com.teltaria.aidlservice.internal;

public class Constants {
	//droi
	public static final String DROI_TAG = "Droi";
	public static final String GZIP_TAG = "gzip";
	/**
	 * DROI_GZIP_TAG is the two tags above joined by a hyphen.
	 */
	public static final String DROI_GZIP_TAG = "Droi-gzip";
	      
	//return code
	public static final int RET_OK = 0;
	/**
	 * Local result codes are negative and RET_OK is 0. Each value from -1001 to -1015 is used
	 * exactly once across the groups below, so one of these codes points to one cause.
	 */
	public static final int UNSET = -1001;
	public static final int KEY_DISTRIBUTION_ERROR = -1007;
	public static final int PARSER_ERROR = -1009;
	public static final int CANCELLED_ERROR = -1008;
	public static final int APP_ID_ERROR = -1014;
	public static final int APP_ID_INVALID = -1015;
	public static final int QUEUE_FULL_ERROR = -1100;
	public static final int JSONEXCEPTION_ERROR = -1099;
	/**
	 * Key file codes use the -1020x values for reading the file named by KLKEY_FILE_NAME and the
	 * -1021x values for the key itself.
	 */
	public static final int KLKEY_FILE_EMPTY_ERROR = -10201;
	public static final int KLKEY_FILE_NOT_FOUND_ERROR = -10202;
	public static final int KLKEY_FILE_IO_ERROR = -10203;
	public static final int KLKEY_EMPTY_ERROR = -10211;
	public static final int KLKEY_ALLOC_ERROR = -10212;
	public static final String KLKEY_FILE_NAME = "droi.key";
	/**
	 * These positive status values sit apart from the negative error codes.
	 */
	public static final int DROI_STATUS_CORRECT = 1;
	public static final int DROI_STATUS_FAILED = 2;
	//For KeyDistribution 
	public static final int KD_DROI_STATUS_PARSE_ERROR = -10004;
	/**
	 * Key distribution codes lie in the -10000 range, and -10003 is not assigned.
	 */
	public static final int KD_DROI_TS_PARSE_ERROR = -10005;
	public static final int KD_GENKEYVALIDATION_ERROR = -10000;
	public static final int KD_NETWORK_ERROR = -10001;
	public static final int KD_STATUSCODE_ERROR = -10002;
	public static final int KD_DROI_XOR_PARSE_ERROR= -10006;
	public static final int KD_DROISTATUS_ERROR = -10007;
	//for encrypt and descrypt
	public static final int ENC_ERROR = -1002;
	public static final int DEC_ERROR = -1003;
	public static final int DECOMPRESS_ERROR = -1004;
	public static final int UNSUPPORTED_ENCODING_BODY_ERROR = -1005;
	//For http code
	public static final int HTTP_STATUS_CODE_ERROR = -1006;
	public static final int NETWORK_ERROR = -1011;
	public static final int IP_LIST_ERROR = -1013;
	public static final int EXCEPTION_ERROR = -1012;
	//for Udp timestamp
	public static final int TIMESTAMP_UPDATE_ERROR = -1030;
	/**
	 * DROI_STATUS_ERROR belongs to the -1001 to -1015 block, although it is listed under the
	 * timestamp group.
	 */
	public static final int DROI_STATUS_ERROR = -1010;
	//magic number 
	public static final byte MAGIC_DROIVC = (byte)0xA1;
	//secure UDP version
	public static  final int SecUDP_VERSION = 1;
	// adler checksum length
	public static final int ADLER_LEN = 4;
	// md5 length
	public static final int MD5_LEN = 16;
	
	// for http connection
	public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HTTP_HEADER_DROI_ZC = "X-Droi-ZC";
	public static final String HTTP_HEADER_DROI_ID = "X-Droi-ID";
	public static final String HTTP_HEADER_DROI_STATUS = "X-Droi-Status";
	public static final String HTTP_HEADER_DROI_TS = "X-Droi-TS";
	public static final String HTTP_HEADER_DROI_OTP = "X-Droi-Otp";
    // for http connection retry
	public static final int RETRY_DELAY_MIN = 1000;
	public static final int RETRY_DELAY_MAX = 5000;
	public static final int RETRY_TIMES = 1; 
	
	/**
	 * Unlike the other fields this one is not final. Any code can reassign it at runtime, and
	 * every later read sees the new address.
	 */
	public static String IP_LIST_URL = "http://203.0.113.10:18080/ip_list";
	//com protocol version
	public static final int COMMUNICATION_PROTOCOL_VERSION = 1;
	
	//validate check
	public static final String VALIDATE_RESOURCE = "/validate";
	
	//uid type
	public static final int UID_TYPE_RESERVED = 0;
	/**
	 * UID type values start at 0 for the reserved type.
	 */
	public static final int UID_TYPE_FREEMEOS = 1;
	public static final int UID_TYPE_TAIPEI	=2;
	
	//xdroi stat corresponding with server-side 
	public static final int X_DROI_STAT_OK = 0;
	/**
	 * Server-side stat codes use 0 and small negatives, a range kept apart from local codes, which
	 * start at -1001. Compare them only with other X_DROI_STAT values.
	 */
	public static final int X_DROI_STAT_KEY_SERVER_NETWORK_ERROR = -1;
	public static final int X_DROI_STAT_ID_SERVER_NETWORK_ERROR = -2;
	public static final int X_DROI_STAT_ILLEGAL_CLIENT_KEY = -3;
	public static final int X_DROI_STAT_VALIDATE_AGAIN = -4;
	public static final int X_DROI_STAT_TS_TIMEOUT = -5;
	public static final int X_DROI_STAT_RB_DECRYPT_ERROR = -6;
	public static final int X_DROI_STAT_RB_GUNZIP_ERROR = -7;
	public static final int X_DROI_STAT_RB_TS_VERIFY_ERROR = -8;
	public static final int X_DROI_STAT_GENKEY_VALIDATE_COR_ERROR =  -9;
	public static final int X_DROI_STAT_GENKEY_VALIDATE_FAI_ERROR =  -10;
	public static final int X_DROI_STAT_BACKEND_NETWORK_ERROR = -11;
	public static final int X_DROI_STAT_KEY_SERVER_ISSUE_REKEY = -12;
	public static final int X_DROI_STAT_SERVER_INTERNAL_ERROR = -13;
	public static final int X_DROI_STAT_RSA_PUBKEY_ERROR = -14;
	
	/**
	 * Zone codes use -21 to -23, leaving -15 to -20 unassigned, and OTHER_ERROR sits alone at -99.
	 */
	public static final int X_DROI_STAT_ZONE_EXPIRED_INVALID = -23;
	public static final int X_DROI_STAT_ZONECODE_EXPIRED = -22;
	public static final int X_DROI_STAT_ZONECODE_MISSING = -21;
	public static final int X_DROI_STAT_OTHER_ERROR = -99;
	
	//AES mode
	public static final int CBC_128 = 1;
	/**
	 * Modes are numbered 1 to 4, pairing CBC and CTR with the 128 and 256 in their names. 0 is not
	 * a mode value.
	 */
	public static final int CBC_256 = 2;
	public static final int CTR_128 = 3;
	public static final int CTR_256 = 4;
}
