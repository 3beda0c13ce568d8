package com.zenlevex.uaf.client.data;

/**
 * Status codes an ASM returns in its response statusCode field.
 */
public class AsmStatusCode {
	// 没有错误。操作成功完成。
	public static final short UAF_ASM_STATUS_OK = 0;
	
	// 出现错误. ASM没有向FIDO Client提供细节.
	public static final short UAF_ASM_STATUS_ERROR = 1;
	
	// FIDO Client未获ASM授权, 或客户端提供的TrustedFacet字串不在TrustedFacets列表中。
	public static final short UAF_ASM_STATUS_ACCESS_DENIED = 2;
	
	// User has cancelled the operation.
	public static final short UAF_ASM_STATUS_USER_CANCELLED = 3;
}
