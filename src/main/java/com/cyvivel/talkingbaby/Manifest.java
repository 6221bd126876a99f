/*
 * Holds a custom permission name as a string constant.
 */
package com.cyvivel.talkingbaby;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cyvivel.firescreen.permission.C2D_MESSAGE";
	}
}
