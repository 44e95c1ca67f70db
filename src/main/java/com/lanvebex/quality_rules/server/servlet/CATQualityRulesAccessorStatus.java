package com.lanvebex.quality_rules.server.servlet;

import jakarta.servlet.http.HttpServletResponse;

public class CATQualityRulesAccessorStatus {

	// About encoding in JSON specification
	//
	// 8. Character Encoding JSON text SHALL be encoded in Unicode. The default
	// encoding is UTF-8.
	// Since the first two characters of a JSON text will always be ASCII
	// characters [RFC0020], it is possible to determine whether an octet stream
	// is UTF-8, UTF-16 (BE or LE), or UTF-32 (BE or LE) by looking at the
	// pattern
	// of nulls in the first four octets.
	// 00 00 00 xx UTF-32BE
	// 00 xx 00 xx UTF-16BE
	// xx 00 00 00 UTF-32LE
	// xx 00 xx 00 UTF-16LE
	// xx xx xx xx UTF-8
	//
	public static String JSON_ENCODING = "UTF-8";

	/**
	 * Built once at class load from JSON_ENCODING, so reassigning that non-final field later
	 * leaves this content type unchanged and the two can disagree.
	 */
	public static final String JSON_CONTENT_TYPE = "application/json; charset=" + CATQualityRulesAccessorStatus.JSON_ENCODING;

	/**
	 * Sets only the status and JSON content type and writes no body, so callers must write any
	 * error payload afterwards.
	 */
	public static void RaiseError(HttpServletResponse resp, int errorCode){
		resp.setStatus(errorCode);
		resp.setContentType(JSON_CONTENT_TYPE);
	}

}
