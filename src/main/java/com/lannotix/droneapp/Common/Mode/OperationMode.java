package com.lannotix.droneapp.Common.Mode;

/**
 * Mark operation mode can be browse or edit,
 * and  used to display different UI according to the operation mode
 */
public enum OperationMode {
    /**
     * The order of constants fixes ordinal(), so reordering changes ordinal-based comparisons.
     */
    MODE_BROWSE,//browser
    MODE_EDIT//video or photo edit
}
