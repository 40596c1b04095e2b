/*
 * Action holding a list of child actions tagged as a sequence or parallel group; as a
 * BaseOverlayAction it can nest inside other groups.
 */
package com.prilano.sport.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements
	IOverlayActionContainer {

    public enum Type {

	SEQUENCE("sequence"), PARALLEL("parallel"),

	;

	private String _name;

	Type(String name) {
	    this._name = name;
	}

	public String toString() {
	    return _name;
	}

	/**
	 * Matching is case-sensitive, so "Sequence" throws IllegalArgumentException, as does null; the
	 * actions list itself starts null.
	 */
	public static Type fromString(String name) {
	    if (name != null) {
		for (Type state : Type.values()) {
		    if (name.equals(state.toString())) {
			return state;
		    }
		}
	    }

	    throw new IllegalArgumentException("Unknown group type");
	}
    }

    public List<BaseOverlayAction> actions;
    public Type type;

    public OverlayActionGroup(Type type) {
	this.type = type;
    }
}
