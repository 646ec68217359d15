/*
 * Declares an abstract class that adds no members, so subclasses inherit nothing.
 */
package com.lorverix.musicplayer.service;

public abstract class PlayerHelper {
}
