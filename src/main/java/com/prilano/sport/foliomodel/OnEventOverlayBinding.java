/*
 * Binding that ties one action to an event on a target; because OverlayActionGroup extends
 * BaseOverlayAction, that action may be a whole group, and the class is both a binding and an
 * action container.
 */
package com.prilano.sport.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer,
	IOverlayBinding {

    public enum Type {

	CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview"),

	;

	private String _name;

	Type(String name) {
	    this._name = name;
	}

	public String toString() {
	    return _name;
	}

	/**
	 * Parsing ignores case, so "Click" gives CLICK; null or unknown names throw
	 * IllegalArgumentException.
	 */
	public static Type fromString(String name) {
	    if (name != null) {
		for (Type state : Type.values()) {
		    if (name.equalsIgnoreCase(state.toString())) {
			return state;
		    }
		}
	    }

	    throw new IllegalArgumentException("Unknown event type value");
	}
    }

    public String target;
    public Type type;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
	this.type = type;
    }
}
