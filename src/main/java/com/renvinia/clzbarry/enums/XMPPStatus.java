package com.renvinia.clzbarry.enums;

import com.renvinia.clzbarry.R;

/**
 * The state of the connection to the XMPP server, with the picture the connection buttons show.
 */
public enum XMPPStatus {
    XMPP_DISCONNECTED(R.drawable.ic_status_disconnected),
    XMPP_CONNECTING(R.drawable.ic_status_connecting),
    XMPP_CONNECTED(R.drawable.ic_status_connected);

    private final int drawableID;

    XMPPStatus(int drawableID) {
        this.drawableID = drawableID;
    }

    public int drawableID() {
        return drawableID;
    }
}
