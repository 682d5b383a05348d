package com.fennotix.m737729d3254141ce89a67d7e393779ea;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
