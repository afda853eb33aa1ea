/*
 * Checks that AppRememberMe stores a user id and password in encrypted form and reads them back.
 * It also checks that a file that no longer decrypts clears both values, and that Read returns
 * false after Delete.
 */
package com.quamemex.driver.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.DriverAppTest;
import com.quamemex.driver.app.common.CEncrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** CEncrypt's round trip through the remember-me file. */
public class AppRememberMeTest extends DriverAppTest {

	@Test
	public void savedPairReadsBackAndIsNotPlainTextOnDisk() throws Exception {
		Application.setFolders();
		AppRememberMe me = AppRememberMe.getInstance();
		assertTrue(me.Save("D1001", "secret1"));
		assertTrue(me.Read());
		assertEquals("D1001", me.getUserId());
		assertEquals("secret1", me.getPassword());

		File file = new File(Application.getConfigPath(), "remember.txt");
		String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(onDisk.contains("D1001") || onDisk.contains("secret1"));
		// The stored text decrypts to the id and password joined by '|', which is how Read can
		// split them back apart.
		assertEquals("D1001|secret1", CEncrypt.decryptString(onDisk));

		// a file that does not decrypt leaves empty values, not the earlier ones
		Files.write(file.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
		assertFalse(me.Read());
		assertEquals("", me.getUserId());
		assertEquals("", me.getPassword());

		// Once the file is deleted, Read has nothing to load and reports false.
		assertTrue(me.Delete());
		assertFalse(me.Read());
	}
}
