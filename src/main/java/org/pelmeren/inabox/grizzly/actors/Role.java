/*
 * Chooses whether an endpoint connects out or listens for connections.
 */
package org.pelmeren.inabox.grizzly.actors;

public enum Role { CLIENT, SERVER }
