/*
 * AppUtil.getStoreType picks one; GOOGLEPLAY is also its fallback.
 */
package com.raltenor.kazilavpn.util;

/** Where the app was installed from. */
public enum StoreType {
    GOOGLEPLAY,
    AMAZONAPPSTORE
}
