/*
 * Decodes the bytes of one Netlogon response into a NetlogonResponse. The constructor wraps the
 * array in a little-endian Netty buffer. parse then reads the header, a GUID and eight compressed
 * names in order, and reads an IP address and a next closest site name only when the matching NT
 * version flags are set. parse advances the buffer's reader index and fills the same response
 * object each time, so a second call would start where the first one ended.
 */
package com.vmware.vidm.dirsynclib.filemanager.krb.utils;

import com.vmware.vidm.dirsynclib.filemanager.krb.NetlogonConstants;
import com.vmware.vidm.dirsynclib.filemanager.krb.model.NetlogonResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetlogonResponseParser {

private static final Logger logger = LoggerFactory.getLogger(NetlogonResponseParser.class);

/**
 * NT version bits that decide which optional trailing parts parse tries to read.
 */
private int ntVerFlags;
private ByteBuf buffer = null;
private NetlogonResponse response = null;

/**
 * Count of trailing bytes that parse treats as the normal tail after the last field it decodes.
 */
private static final int VERSION_AND_TOKEN_BYTE_COUNT = 8;
/**
 * One size byte plus a 16-byte socket address.
 */
private static final int SOCK_ADDR_AND_SIZE_BYTE_COUNT = 1 + 16;

public NetlogonResponseParser(int ntVerFlags, byte[] bytes) {
    this.ntVerFlags = ntVerFlags;
    ByteBuf temp = Unpooled.wrappedBuffer(bytes);
    buffer = temp.order(ByteOrder.LITTLE_ENDIAN);
    response = new NetlogonResponse();
}

/**
 * Each read moves the reader index, so the order of the reads matters. A truncated array makes
 * Netty throw IndexOutOfBoundsException.
 */
public NetlogonResponse parse() {
    short opcode = buffer.readShort();
    response.setOpcode(opcode);

    // Skip the second word
    buffer.readShort();

    int flags = buffer.readInt();
    response.setFlags(flags);

    byte[] domainGuid = new byte[16];
    buffer.readBytes(domainGuid);
    response.setDomainGuid(domainGuid);

    String forestName = readRfc1035CompressedString(buffer);
    response.setDnsForestName(forestName);

    String dnsDomainName = readRfc1035CompressedString(buffer);
    response.setDnsDomainName(dnsDomainName);

    String dnsHostName = readRfc1035CompressedString(buffer);
    response.setDnsHostName(dnsHostName);

    String netbiosDomainName = readRfc1035CompressedString(buffer);
    response.setNetbiosDomainName(netbiosDomainName);

    String netbiosComputerName = readRfc1035CompressedString(buffer);
    response.setNetbiosComputerName(netbiosComputerName);

    String userName = readRfc1035CompressedString(buffer);
    response.setUserName(userName);

    String dcSiteName = readRfc1035CompressedString(buffer);
    response.setDcSiteName(dcSiteName);

    String clientSiteName = readRfc1035CompressedString(buffer);
    response.setClientSiteName(clientSiteName);
    // Example: with 25 bytes left, parse reads the size byte and 16 address bytes and leaves 8.
    // Exactly 8 means there is no address. From 9 to 24 it only logs a warning.
    if ((ntVerFlags & NetlogonConstants.NETLOGON_NT_VERSION_5EX_WITH_IP) != 0) {
        int remainingBytes = buffer.readableBytes();
        if (remainingBytes == VERSION_AND_TOKEN_BYTE_COUNT) {
            logger.debug("Response from {} doesn't contain an IP address.", dnsHostName);
        } else if (remainingBytes < VERSION_AND_TOKEN_BYTE_COUNT
                           + SOCK_ADDR_AND_SIZE_BYTE_COUNT) {
            logger.warn(
                    "Response from {} doesn't contain an IP address. Unexpected bytes remaining {}.",
                    dnsHostName, remainingBytes);
        } else {
            byte dcSockAddrSize = buffer.readByte();
            response.setDcSockAddrSize(dcSockAddrSize);

            // The socket address is always read as 16 bytes
            byte[] dcSockAddr = new byte[16];
            buffer.readBytes(dcSockAddr);
            response.setDcSockAddr(dcSockAddr);
        }
    }

    // This check sees whatever the IP step left. More than 8 bytes means a name comes before the
    // tail.
    if ((ntVerFlags & NetlogonConstants.NETLOGON_NT_VERSION_WITH_CLOSEST_SITE) != 0) {
        int remainingBytes = buffer.readableBytes();
        if (remainingBytes > VERSION_AND_TOKEN_BYTE_COUNT) {
            String nextClosestSiteName = readRfc1035CompressedString(buffer);
            response.setNextClosestSiteName(nextClosestSiteName);
        } else if (remainingBytes == VERSION_AND_TOKEN_BYTE_COUNT) {
            logger.debug("Response from {} doesn't contain next closest site.", dnsHostName);
        } else {
            logger.warn("Response from {} doesn't contain next closest site." +
                                " Unexpected bytes remaining {}." ,
                    dnsHostName, remainingBytes);
        }
    }

    return response;
}


/**
 * Reads length-prefixed labels, which may be replaced by two-byte compression pointers. It returns
 * them joined by dots, or null for an empty name, and leaves the reader index just past the name
 * as stored.
 */
private static String readRfc1035CompressedString(ByteBuf buf) {
    StringBuilder str = new StringBuilder();
    // The reader index to restore after the first pointer, or -1 while no pointer has been
    // followed.
    int pos = -1;
    // Compression pointers must always refer to data located before the current name part
    int limit = buf.readerIndex();

    int len = buf.readUnsignedByte();
    while (buf.isReadable() && len != 0) {
        boolean pointer = (len & 0xc0) == 0xc0;
        if (pointer) {
            if (pos == -1) {
                pos = buf.readerIndex() + 1;
            }
            // Both top bits set mark a pointer. Example: at offset 30 the bytes C0 18 give pos 32
            // and target 24, which is below the limit of 30, so reading jumps back to offset 24.
            int target = (len & 0x3f) << 8 | buf.readUnsignedByte();
            // Every jump must go strictly backwards, so pointer chains cannot loop forever.
            if (target >= limit) {
                throw new IndexOutOfBoundsException(
                        "Invalid compression pointer " + target + ", expected below " + limit);
            }
            limit = target;
            buf.readerIndex(target);
        } else {
            str.append(buf.toString(buf.readerIndex(), len, CharsetUtil.UTF_8)).append(".");
            buf.skipBytes(len);
        }
        len = buf.readUnsignedByte();
    }

    // Resumes after the two pointer bytes, which is offset 32 in the example above.
    if (pos != -1) {
        buf.readerIndex(pos);
    }

    if (str.length() == 0) {
        return null;
    }

    // Drops the trailing dot, so the labels example and com give example.com.
    return str.substring(0, str.length() - 1);
}
}
