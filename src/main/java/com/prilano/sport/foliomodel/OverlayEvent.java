/*
 * Pairs a swipe event type with the handler that responds to it, either scrolling or changing
 * state, plus a reverseDirection flag that starts off.
 */
package com.prilano.sport.foliomodel;

public class OverlayEvent {

    public enum Type {

	VERTICAL_SWIPE("verticalSwipe"), HORIZONTAL_SWIPE("horizontalSwipe"),

	;

	private String _name;

	Type(String name) {
	    this._name = name;
	}

	public String toString() {
	    return _name;
	}

	/**
	 * Both parsers here match text exactly, including case: "verticalSwipe" parses, but
	 * "verticalswipe" or null throws IllegalArgumentException.
	 */
	public static Type fromString(String name) {
	    if (name != null) {
		for (Type state : Type.values()) {
		    if (name.equals(state.toString())) {
			return state;
		    }
		}
	    }

	    throw new IllegalArgumentException("Unknown container event type");
	}
    }

    public enum Handler {

	SCROLL("scroll"), CHANGE_STATE("changeState"),

	;

	private String _name;

	Handler(String name) {
	    this._name = name;
	}

	public String toString() {
	    return _name;
	}

	/**
	 * Likewise "changeState" parses while "changestate" throws.
	 */
	public static Handler fromString(String name) {
	    if (name != null) {
		for (Handler state : Handler.values()) {
		    if (name.equals(state.toString())) {
			return state;
		    }
		}
	    }

	    throw new IllegalArgumentException(
		    "Unknown container event handler");
	}
    }

    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
}
