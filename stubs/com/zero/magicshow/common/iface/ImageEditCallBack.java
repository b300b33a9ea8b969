package com.zero.magicshow.common.iface;

import com.zero.magicshow.common.entity.MagicShowResultEntity;

/** Stand-in for MagicShow's (zerochl) edit callback: called once the edited copy is saved. */
public interface ImageEditCallBack {
    void onCompentFinished(MagicShowResultEntity result);
}
