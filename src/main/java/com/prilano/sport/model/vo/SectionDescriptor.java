/*
 * Pairs a section name with a server version number, both null until set.
 */
package com.prilano.sport.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
	public String name = null;
	public Integer serverVersion = null;
}
