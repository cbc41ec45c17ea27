/*
 * Mutable holder pairing an id with an array of network ranges; it is built empty and filled by
 * setters, or filled at once by the two-argument constructor.
 */
package com.vmware.vidm.amms;

public class OrgNetworkAssociationTO {
    private String id;
    private NetworkRangeTO[] ipAddressRanges;
    
    public OrgNetworkAssociationTO() {
        super();
    }
    
    public OrgNetworkAssociationTO(String id, NetworkRangeTO[] ipAddressRanges) {
        super();
        this.id = id;
        this.ipAddressRanges = ipAddressRanges;
    }
    
    public String getId() {
        return id;
    }
    
    /**
     * Returns the held array itself, not a copy.
     */
    public NetworkRangeTO[] getIpAddressRanges() {
        return ipAddressRanges;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setIpAddressRanges(NetworkRangeTO[] ipAddressRanges) {
        this.ipAddressRanges = ipAddressRanges;
    }
 
}
