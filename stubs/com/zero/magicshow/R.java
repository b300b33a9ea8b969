package com.zero.magicshow;

/** Stand-in for the R of the app's MagicShow (zerochl) module: its colour, linked with the app's resources. */
public final class R {
    public static final class color {
        public static final int quavenia_blue = com.norveto.quavenia.pocketoa.R.color.quavenia_blue;
    }
}
