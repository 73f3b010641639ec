package com.beldanix.amsip;

import android.content.Context;

/**
 * Stand-in for the SIP library's licence check, whose licence server can't be had here. It always
 * refuses: the licence is invalid and not acceptable, so outgoing calls stay blocked.
 */
public class AmsipLicenseCheck {

    public AmsipLicenseCheck() {
    }

    /**
     * No licence server to ask: the answer stays a refusal.
     */
    public void pingServer(Context context) {
    }

    public boolean isNotAcceptable() {
        return true;
    }

    public boolean isValid() {
        return false;
    }

    public String getReason() {
        return "no licence server";
    }
}
