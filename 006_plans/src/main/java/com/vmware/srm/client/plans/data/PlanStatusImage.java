package com.vmware.srm.client.plans.data;

/**
 * PlanStatusImage: A list of image definiton that is used to determine the image icon.
 */
public enum PlanStatusImage {
    // Ask UED about the image to use for default case
    Default,

    // Orange icon with alert
    Warning,

    // Blue icon with running process in progress corner
    Running,

    // Blue icon in waiting state
    Waiting,

    // Downward blue arrow in waiting state
    Complete,

    // Red icon with exclamation mark
    PlanError,

    // Red icon with groups required corner
    GroupsInUse
}
