/*
 * Integer codes for a control's display mode: none, embedded, full screen.
 */
package com.pelmevex.android;

public interface ControlStyle {
	  int NONE=0, EMBEDDED=1, FULSCREEN=2;
}
