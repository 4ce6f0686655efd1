/*
 * Holds a custom C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.daldavel.DaldaVelAndroid;

public final class Manifest {
	public static final class permission {
		public final static String C2D_MESSAGE = "com.daldavel.puzzlefamily.up.freefull.google.global.android.common.permission.C2D_MESSAGE";
	}
}
