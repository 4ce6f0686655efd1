/*
 * Parses the module's manifest and requires exactly one declared permission. Its name must equal
 * the C2D_MESSAGE constant in both Manifest classes, so the manifest and both constants stay the
 * same.
 */
package com.daldavel;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManifestTest {
	@Test
	public void theManifestDeclaresTheC2dMessagePermissionThatBothClassesName() throws Exception {
		NodeList permissions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("permission");
		// A second permission element would fail this check before any name is compared.
		assertEquals(1, permissions.getLength());
		String declared = ((Element) permissions.item(0)).getAttribute("android:name");
		assertEquals(declared, com.daldavel.DaldaVelAndroid.Manifest.permission.C2D_MESSAGE);
		assertEquals(declared, com.daldavel.hub.Manifest.permission.C2D_MESSAGE);
	}
}
