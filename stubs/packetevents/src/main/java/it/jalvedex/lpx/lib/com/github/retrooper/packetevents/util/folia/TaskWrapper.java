// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia;

/** Handle of a scheduled task, handed to the task itself. */
public class TaskWrapper {
}
