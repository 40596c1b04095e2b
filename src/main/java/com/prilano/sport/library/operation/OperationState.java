/*
 * The seven lifecycle states an operation can be in.
 */
package com.prilano.sport.library.operation;

public enum OperationState {
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED, SUSPENDED
}
