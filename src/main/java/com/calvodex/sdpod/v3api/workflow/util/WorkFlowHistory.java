package com.calvodex.sdpod.v3api.workflow.util;

/**
 * The history a workflow keeps of its run on a record.
 */
public class WorkFlowHistory {
}
