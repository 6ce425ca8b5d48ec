/*
 * Part of the stand-in for the RxPermissions library (not served): one combined answer.
 */
package com.tbruyelle.rxpermissions2;

public final class Permission {
    /** Every permission asked for was granted. */
    public final boolean granted;
    /** A refused permission should show its rationale, so it may be asked again. */
    public final boolean shouldShowRequestPermissionRationale;

    /**
     * Takes no name, unlike the library's Permission, which also carries one.
     */
    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
