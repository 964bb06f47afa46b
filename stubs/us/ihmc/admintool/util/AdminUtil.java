package us.ihmc.admintool.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Stand-in for the admin tool's AdminUtil, written from its callers only: answers the
 * admin tool's questions about a service's GUI jar in the working directory.
 * A jar that can't be read is answered as the IOException it is.
 */
public class AdminUtil
{
	/** The directory holding the GUI jars (the start sets it to the working directory). */
	public static File _directory;

	/** The jar's Implementation-Version, else its Manifest-Version. */
	public static Serializable getVersion(String jar) {
		try (JarFile jf = new JarFile(new File(_directory, jar))) {
			Manifest m = jf.getManifest();
			if (m == null)
				return null;
			Attributes a = m.getMainAttributes();
			String version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			return version != null ? version : a.getValue(Attributes.Name.MANIFEST_VERSION);
		}
		catch (IOException ioe) {
			System.out.println("AdminUtil::getVersion: " + ioe);
			return ioe;
		}
	}

	/** The class to load and the jar's bytes: a Vector [className, byte[]]. */
	public static Serializable getGui(String jar, String className) {
		try {
			Vector v = new Vector();
			v.add(className);
			v.add(Files.readAllBytes(new File(_directory, jar).toPath()));
			return v;
		}
		catch (IOException ioe) {
			System.out.println("AdminUtil::getGui: " + ioe);
			return ioe;
		}
	}
}
