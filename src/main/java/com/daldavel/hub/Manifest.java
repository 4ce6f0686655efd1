package com.daldavel.hub;

/**
 * Holds the same C2D_MESSAGE permission name as the DaldaVelAndroid Manifest class.
 */
public final class Manifest {
	public static final class permission {
		public final static String C2D_MESSAGE = "com.daldavel.puzzlefamily.up.freefull.google.global.android.common.permission.C2D_MESSAGE";
	}
}
