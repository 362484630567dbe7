/*
 * Stores a device endpoint as an IP string and port, plus a JSON map from sub-address names to
 * long values, which default to 0 when added through the constructor.
 */
package com.brilarex.haserver.abstracts;

import org.json.JSONObject;

public class Address {

    public Address(String ip, int port, String subAddress) {
        this.ip = ip;
        this.port = port;
        // A null subAddress throws here, since contentEquals is called on it; an empty name adds
        // no entry.
        if (!subAddress.contentEquals("")) {
            addSubAddress(subAddress, 0);
        }
    }

    public String ip = "";
    public int port = 0;

    /**
     * JSONObject.put replaces any value already stored under the same name, so re-adding a
     * sub-address overwrites it; a failure such as a null name is only printed.
     */
    public void addSubAddress(String s, long val) {
        try {
            subAddrObj.put(s, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both for a name that was never added and for a stored value that getLong cannot
     * read as a number.
     */
    public long getSubAddressNextTime(String s) {
        if (subAddrObj.has(s)) {
            try {
                return subAddrObj.getLong(s);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Field initializers run before the constructor body, so this map exists when the constructor
     * calls addSubAddress even though it is declared later.
     */
    public JSONObject subAddrObj = new JSONObject();

    /**
     * Sub-addresses are ignored: two addresses with the same ip and port are equal whatever names
     * they hold.
     */
    public boolean equalsAddress(Address addr2) {
        return ip.contentEquals(addr2.ip) && port == addr2.port;
    }

    public String getAddress() {
        return ip + ":" + port;
    }
}
