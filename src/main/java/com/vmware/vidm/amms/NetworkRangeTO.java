package com.vmware.vidm.amms;

/**
 * One IP address range of an org network, from its first to its last address.
 */
public class NetworkRangeTO {
    private String startAddress;
    private String endAddress;

    public NetworkRangeTO() {
    }

    public NetworkRangeTO(String startAddress, String endAddress) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }
}
