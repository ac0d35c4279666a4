/*
 * Declares no members; DeviceManager extends it with its device accessors.
 */
package com.pelmevex.android.service.mdos.local;

public interface DeviceManagerLocal {
}
