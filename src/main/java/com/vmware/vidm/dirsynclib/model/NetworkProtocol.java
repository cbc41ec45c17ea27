/*
 * Network protocols a connection may use: plain HTTP, HTTPS or SOCKS.
 */
package com.vmware.vidm.dirsynclib.model;

public enum NetworkProtocol {
    HTTP,
    HTTPS,
    SOCKS;
}
