/*
 * Declares a single no-argument callback, MediationHasFailed, for implementers to receive.
 */
package com.pelmevex.android.workflow;

public interface MediationFailed {
    void MediationHasFailed();
}
