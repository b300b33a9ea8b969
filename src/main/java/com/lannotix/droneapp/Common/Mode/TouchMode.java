package com.lannotix.droneapp.Common.Mode;

/**
 * The TouchMode changed while the touch event value changed,
 * and it should be one of{@link TouchMode#NONE},{@link TouchMode#DRAG},
 * {@link TouchMode#ZOOM},{@link TouchMode#MOVE}.
 */
public enum TouchMode {
    MOVE,//one touch down will change to move status
    DRAG,//one touch down will change to drag status
    /**
     * NONE is the initial state even though it is not first; MOVE has ordinal 0.
     */
    NONE,//initial state, no touch down
    ZOOM//two touch down will change to zoom status
}
