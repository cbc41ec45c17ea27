package com.tricipher.saas.to.net;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IPv4 ranges of a network, read from its stored JSON: an object whose array under the given
 * key lists the ranges, each with an inclusive "startAddress" and "endAddress", e.g.
 * {"ranges":[{"startAddress":"10.0.0.1","endAddress":"10.0.0.254"}]}. Malformed JSON raises
 * org.json's JSONException.
 */
public class IPAddressRanges {

    public static final String START_ADDRESS = "startAddress";
    public static final String END_ADDRESS = "endAddress";

    private final List<long[]> ranges = new ArrayList<>();

    public IPAddressRanges(String json, String rangesKey) throws IPAddressException, IPAddressRangeException {
        JSONArray array = new JSONObject(json).getJSONArray(rangesKey);
        for (int i = 0; i < array.length(); i++) {
            JSONObject range = array.getJSONObject(i);
            String start = range.optString(START_ADDRESS, null);
            String end = range.optString(END_ADDRESS, null);
            if (start == null || end == null) {
                throw new IPAddressRangeException("Range " + i + " needs both " + START_ADDRESS + " and " + END_ADDRESS);
            }
            long startValue = IPAddress.parseLong(start);
            long endValue = IPAddress.parseLong(end);
            if (startValue > endValue) {
                throw new IPAddressRangeException("Range start " + start + " lies after its end " + end);
            }
            ranges.add(new long[] {startValue, endValue});
        }
    }

    /**
     * True when the address lies in one of the ranges, bounds included.
     */
    public boolean isInRange(long address) {
        for (long[] range : ranges) {
            if (address >= range[0] && address <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
