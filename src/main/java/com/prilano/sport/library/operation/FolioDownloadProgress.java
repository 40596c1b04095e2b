/*
 * Holds a folio download progress value that adds a download stage and a requested-byte count to
 * DownloadProgress. Updates are made through cloneForUpdate, which builds a new object, and equals
 * and hashCode cover both added fields.
 */
package com.prilano.sport.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

	/**
	 * A new progress value starts in QUOTA_PENDING with zero requested bytes.
	 */
	private State _state = State.QUOTA_PENDING;
	private long _totalRequestedBytes = 0;

	public FolioDownloadProgress(long totalBytes) {
		super(totalBytes);
	}

	public State getState() {
		return _state;
	}

	public long getTotalRequestedBytes() {
		return _totalRequestedBytes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		// Folds the 64-bit count into the hash by XOR-ing its upper and lower halves, the same way
		// Long.hashCode does.
		result = (int)(prime * result + (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32)));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		// Objects of different runtime classes are never equal, even when their fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}

		FolioDownloadProgress other = (FolioDownloadProgress)obj;
		if (_state != other._state) {
			return false;
		}

		if (_totalRequestedBytes != other._totalRequestedBytes) {
			return false;
		}

		return true;
	}

	public static enum State {
		QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED
	}

	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded,
			Long bytesExtracted, Long bytesValidated, State state) {
		// A null totalBytes keeps this object's total. The other base counters are passed to
		// DownloadProgress.override.
		FolioDownloadProgress progress = new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());
		super.override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
		override(progress, totalRequestedBytes, state);
		return progress;
	}

	protected void override(FolioDownloadProgress other, Long totalRequestedBytes, State state) {
		// A null argument keeps this object's value. For example, passing state DOWNLOADING with
		// totalRequestedBytes null copies the current requested bytes and sets the new state.
		other._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : this._totalRequestedBytes;
		other._state = state == null ? this._state : state;
	}

}
