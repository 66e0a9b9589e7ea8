package com.calvodex.sdpod.v3api.handler;

/**
 * Where a request stands when it is reached through a parent record; the handlers here only pass
 * it along.
 */
public class NavigationInfo {
}
