package com.zero.magicshow.common.entity;

/** Stand-in for MagicShow's (zerochl) edit result; the app reads none of its members. */
public class MagicShowResultEntity {
}
