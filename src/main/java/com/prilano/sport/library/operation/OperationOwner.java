package com.prilano.sport.library.operation;

/**
 * Interface for OperationManager to interact with map components that are
 * also Operation aware to get callbacks about operations
 *
 */
public interface OperationOwner {

	
	/**
	 * Called when an operation is added to the OperationManager
	 * @param operation operation being added
	 */
	public void registerOperation(Operation<?> operation);
	
	
	/**
	 * Called when an operation is removed from the OperationManager
	 * @param operation operation being removed
	 */
	public void operationComplete(Operation<?> operation);
	
}
