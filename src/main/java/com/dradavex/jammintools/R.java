package com.dradavex.jammintools;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
}
