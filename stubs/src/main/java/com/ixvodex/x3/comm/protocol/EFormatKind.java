// Replacement of an outside library that cannot be had here: the form in which a value is given to X3.
package com.ixvodex.x3.comm.protocol;

/**
 * Form of a value in a {@link CStructIstDatas}: SHOW is the form shown to and typed by the user.
 */
public enum EFormatKind {
	SHOW
}
