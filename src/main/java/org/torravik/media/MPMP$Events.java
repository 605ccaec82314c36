/*
 * Fixed integer codes for player events, read through getValue; the explicit numbers match
 * declaration order today, so reordering or inserting constants must keep each existing value.
 */
package org.torravik.media;

/**
 * Unity events
 */
public enum MPMP$Events {	
	
	// @formatter:off
	LOAD                    (0),
	LOADED                  (1),
	PLAY                    (2),
	PAUSE                   (3),
	STOP                    (4),
	DESTROY                 (5),
	ERROR                   (6),
	PLAYBACKCOMPLETED       (7),
	AVF_PIXELBUFFER_ERROR   (8),
	TEXTURE_CHANGED         (9),
	BUFFERING          		(10),
	// @formatter:on
	;

	
	MPMP$Events(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}

	private final int value;

}
