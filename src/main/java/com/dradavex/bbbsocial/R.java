package com.dradavex.bbbsocial;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
}
