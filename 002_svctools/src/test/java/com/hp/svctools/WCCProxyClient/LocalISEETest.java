/*
 * Covers the report that LocalISEE.main prints about its registry keys, which are kept in
 * Preferences, and the temp files it writes for commands. The registry test writes its own value
 * first and runs StandIn.ensure(7920) before main. The temp-file tests point the file root at a
 * temp dir, or at a path that cannot be written, and put the old setting back afterwards.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LocalISEETest
{
	@Test
	public void mainReportsTheRegistryAndTheISEEInUse() throws Exception
	{
		StandIn.ensure(7920);
		// Recording whether /SOFTWARE existed lets cleanup remove only what this test added: the
		// whole /SOFTWARE tree if it was new, otherwise only Hewlett-Packard under it.
		boolean hadRoot = Preferences.systemRoot().nodeExists("/SOFTWARE");
		new AppRegistry().getAppRegistry(LocalISEE.ISEE_REGISTRY_KEY).writeRegistry(LocalISEE.REMOTE_SUPPORT_ROOT, "/opt/isee");
		try
		{
			String out = StandIn.stdout(() -> LocalISEE.main(new String[0]));
			assertTrue(out.contains("\n" + LocalISEE.ISEE_REGISTRY_KEY + " = /opt/isee\n"), out);
			assertTrue(out.contains(LocalISEE.ISEE_REGISTRY_64_KEY + " does not exist\n"), out);
			assertTrue(out.contains("isInstalled = false\nReturned com.hp.svctools.WCCProxyClient.DefaultISEE\n"), out);
		}
		finally
		{
			Preferences.systemRoot().node(hadRoot ? "/SOFTWARE/Hewlett-Packard" : "/SOFTWARE").removeNode();
		}
	}

	@Test
	public void tempFilesForCommands(@TempDir Path home) throws Exception
	{
		assertEquals("txt", LocalISEE.buildExtention("Text"));
		// buildTempFromBytes puts files under Svctools.Home/specific/wccproxy/data, with the
		// extension from buildExtention, so "Text" gives a .txt file; the property is cleared in
		// finally.
		System.setProperty("Svctools.Home", home.toString());
		try
		{
			File f = LocalISEE.buildTempFromBytes("some data".getBytes(), "Text");
			assertEquals(home.resolve("specific/wccproxy/data").toFile(), f.getParentFile());
			assertTrue(f.getName().endsWith(".txt"));
			assertEquals("some data", new String(Files.readAllBytes(f.toPath())));
		}
		finally
		{
			System.clearProperty("Svctools.Home");
		}
	}

	@Test
	public void tempFilesAreNullWhenTheFolderCannotBeWritten(@TempDir Path home) throws Exception
	{
		File saved = LocalISEE.s_tmpRoot;
		// A path below a regular file cannot become a directory, so each buildTemp method answers
		// null; the saved root is put back in finally.
		LocalISEE.s_tmpRoot = Files.createFile(home.resolve("file")).resolve("data").toFile();
		try
		{
			assertNull(LocalISEE.buildTempFromHash(new Hashtable()));
			assertNull(LocalISEE.buildTempFromBytes("some data".getBytes(), "Text"));
			assertNull(LocalISEE.buildTempFromDoc(new Document(new Element("incident"))));
		}
		finally
		{
			LocalISEE.s_tmpRoot = saved;
		}
	}
}
