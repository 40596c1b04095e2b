/*
 * Value holder for one entitlement's product, type and subscriber fields, compared by content
 * rather than identity.
 */
package com.prilano.sport.entitlement;

import com.google.common.base.Objects;

/**
 * Utility class containing entitlement information.
 */
public class Entitlement {
	public String productId = null;
	public String type = null;
	public String subscriberId = null;
	public String subscriberType = null;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("productId", productId)
				.add("type", type)
				.add("subscriberId", subscriberId)
				.add("subscriberType", subscriberType)
				.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal entitlements produce equal
		// hashes and can serve as map keys or set members.
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Entitlement) {
			Entitlement e = (Entitlement) obj;
			// Objects.equal treats two nulls as equal, so two fresh instances with every field
			// null compare equal.
			result = Objects.equal(productId, e.productId) &&
					Objects.equal(type, e.type) &&
					Objects.equal(subscriberId, e.subscriberId) &&
					Objects.equal(subscriberType, e.subscriberType);
		}
		return result;
	}
}
