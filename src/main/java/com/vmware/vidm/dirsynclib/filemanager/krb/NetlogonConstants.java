/*
 * Netlogon opcode values and NT version bit flags. Each flag is a distinct bit, and the parser
 * tests some of them with AND to decide which optional response fields to read.
 */
package com.vmware.vidm.dirsynclib.filemanager.krb;

public class NetlogonConstants {

private NetlogonConstants() {

}

public static final short LOGON_SAM_LOGON_RESPONSE_EX = (short) 23;

public static final short LOGON_SAM_PAUSE_RESPONSE_EX = (short) 24;

public static final int NETLOGON_NT_VERSION_5 = 0x00000002;

public static final int NETLOGON_NT_VERSION_5EX = 0x00000004;

public static final int NETLOGON_NT_VERSION_5EX_WITH_IP = 0x00000008;

public static final int NETLOGON_NT_VERSION_WITH_CLOSEST_SITE = 0x00000010;

}
