package org.torravik.media;

/**
 * Player states, following the MediaPlayer state machine
 */
public enum MPMP$State {

	// @formatter:off
	IDLE,
	INITIALIZED,
	PREPARING,
	PREPARED,
	STARTED,
	PAUSED,
	STOPPED,
	PLAYBACKCOMPLETED,
	ERROR,
	/**
	 * END is the state after release(); MediaPlayer cannot leave it.
	 */
	END,
	// @formatter:on
	;

}
