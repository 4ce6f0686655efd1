package com.daldavel.module.util;

/**
 * A module version made of major, minor and build numbers, written as "major.minor.build".
 */
public class Version {
	private final int major;
	private final int minor;
	private final int build;

	public Version(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	@Override
	public String toString() {
		// E.g. Version(2, 0, 3) gives "2.0.3", with no padding or prefix.
		return major + "." + minor + "." + build;
	}
}
