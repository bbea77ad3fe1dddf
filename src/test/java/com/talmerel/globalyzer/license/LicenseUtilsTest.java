/*
 * Tests LicenseUtils: refusing bad license folders, reading license XML, zipping and unzipping
 * folders, and creating and deleting temp directories. A TemporaryFolder rule gives each test
 * fresh folders. Small helpers write text files, list zip entry names, list leftover temp
 * directories and capture the message of a refused license. The refusal test builds one license
 * folder step by step, so each fault is added on top of the previous ones.
 */
package com.talmerel.globalyzer.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseUtilsTest {

	/**
	 * Creates a new root folder for each test and deletes it afterwards, so files from one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Each number differs (100, 2, 3, 4), so a getter that read the wrong element would fail its
	 * assertion.
	 */
	private static final String LICENSE_XML_TEXT = "<globalyzer-license version=\"1\">"
			+ "<company-name>Acme</company-name><end-date>2030-01-31</end-date><num-lines>100</num-lines>"
			+ "<num-projects>2</num-projects><num-products>3</num-products><num-repositories>4</num-repositories>"
			+ "</globalyzer-license>";

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Sorted names let the tests compare against a fixed list whatever order the zip holds its
	 * entries in.
	 */
	private static List<String> entryNames(File zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().forEach(entry -> names.add(entry.getName()));
		}
		Collections.sort(names);
		return names;
	}

	private static List<String> tempDirs() {
		// Lists entries of the system temp folder whose names match globalyzer.*export, so the
		// tests can see whether validation left directories behind.
		String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.matches("globalyzer.*export"));
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/**
	 * Gives the refusal message; fail throws if the license is accepted, so a valid license can
	 * never pass as a refusal.
	 */
	private static String refusal(String licenseLocation) {
		try {
			LicenseUtils.validateLicenseAndCheckEndDate(licenseLocation);
			fail("license accepted");
			return null;
		} catch (GlobalyzerLicenseException e) {
			return e.getMessage();
		}
	}

	@Test
	public void checkLicenseFolderRefusesEachFault() throws Exception {
		List<String> before = tempDirs();
		assertEquals("Must specify license location", refusal(null));

		File folder = m_tmp.newFolder("license");
		assertEquals("Cannot find license file", refusal(folder.getPath()));

		File content = m_tmp.newFolder("content");
		write(new File(content, LicenseUtils.LICENSE_XML), LICENSE_XML_TEXT);
		write(new File(content, LicenseUtils.LICENSE_SIG), "not a signature");
		File licenseZip = new File(folder, LicenseUtils.LICENSE_ZIP);
		LicenseUtils.zipFile(licenseZip, content);
		// The zip holds the two expected entries, but the signature text is not a real signature,
		// so validation fails at the signature check.
		assertEquals("Invalid data/sig/key", refusal(folder.getPath()));

		// The content folder is zipped again with a third file; the refusal now changes from the
		// signature message to a general invalid-file message.
		write(new File(content, "extra.txt"), "extra");
		LicenseUtils.zipFile(licenseZip, content);
		assertEquals("Invalid license file", refusal(folder.getPath()));

		// Overwrites the zip with plain text, which is refused with the same message as the extra
		// entry.
		write(licenseZip, "no zip");
		assertEquals("Invalid license file", refusal(folder.getPath()));
		// Even after all five refusals, no matching temp directory remains.
		assertEquals(before, tempDirs());
	}

	@Test
	public void importFromXmlFileReadsAllValues() throws Exception {
		// The version is changed to 7 to show it is read from the attribute and not fixed.
		File xml = write(m_tmp.newFile(), LICENSE_XML_TEXT.replace("version=\"1\"", "version=\"7\""));
		GlobalyzerLicense license = LicenseUtils.importFromXmlFile(xml.getPath());
		assertEquals("7", license.getVersion());
		assertEquals("Acme", license.getCompanyName());
		assertEquals("2030-01-31", license.getEndDate());
		assertEquals(100, license.getNumLines());
		assertEquals(2, license.getNumProjects());
		assertEquals(3, license.getNumProducts());
		assertEquals(4, license.getNumRepositories());
	}

	@Test
	public void importFromXmlFileGivesNullForNoFile() throws Exception {
		assertNull(LicenseUtils.importFromXmlFile(null));
		// A null path and a path to a missing file both give null rather than an exception.
		assertNull(LicenseUtils.importFromXmlFile(new File(m_tmp.getRoot(), "missing.xml").getPath()));
	}

	@Test
	public void importFromXmlFileRefusesBadXmlAndOtherTypes() throws Exception {
		// A truncated document, and an element carrying a class attribute that names another type;
		// both get the same message naming the file.
		String[] texts = { "<globalyzer-license><company-name>",
				LICENSE_XML_TEXT.replace("<company-name>Acme", "<company-name class=\"java.io.File\">/etc") };
		for (String text : texts) {
			File xml = write(m_tmp.newFile(), text);
			try {
				LicenseUtils.importFromXmlFile(xml.getPath());
				fail("read " + text);
			} catch (GlobalyzerLicenseException e) {
				assertEquals("Cannot read Globalyzer License file: " + xml.getPath(), e.getMessage());
			}
		}
	}

	@Test
	public void zipFileKeepsPathsBelowFolder() throws Exception {
		File folder = m_tmp.newFolder("in");
		write(new File(folder, "top.xml"), "top");
		write(new File(folder, "a/b.xml"), "nested");
		File zip = new File(m_tmp.getRoot(), "folder.zip");
		LicenseUtils.zipFile(zip, folder);
		assertEquals(Arrays.asList("a/b.xml", "top.xml"), entryNames(zip));
	}

	@Test
	public void zipFileStoresSingleFileUnderItsName() throws Exception {
		File file = write(new File(m_tmp.newFolder("single"), "one.xml"), "one");
		// The file is given as a path relative to the working directory, yet the entry is stored
		// under its bare name.
		File relative = new File("").getAbsoluteFile().toPath().relativize(file.toPath()).toFile();
		File zip = new File(m_tmp.getRoot(), "single.zip");
		LicenseUtils.zipFile(zip, relative);
		assertEquals(Arrays.asList("one.xml"), entryNames(zip));
	}

	@Test
	public void unzipFileExtractsAndSkipsClimbingEntries() throws Exception {
		File zip = m_tmp.newFile("in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// For dest m_tmp/out, "../x" would land in m_tmp/x; it is skipped, and only a/b.xml is
			// returned.
			for (String name : new String[] { "a/b.xml", "../x" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		File dest = m_tmp.newFolder("out");
		List<File> files = LicenseUtils.unzipFile(zip, dest);
		assertEquals(Arrays.asList(new File(dest, "a/b.xml")), files);
		assertEquals("a/b.xml", Files.readString(files.get(0).toPath()));
		assertFalse(new File(m_tmp.getRoot(), "x").exists());

		// A file that is not a zip gives an empty list, not an exception.
		assertTrue(LicenseUtils.unzipFile(write(m_tmp.newFile(), "no zip"), dest).isEmpty());
	}

	@Test
	public void tempDirIsCreatedEmptyAndDeletedWhole() throws Exception {
		File dir = LicenseUtils.createTempDir();
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
		// The nested folders show that deleteDirs removes non-empty subfolders too.
		write(new File(dir, "a/b/c.txt"), "c");
		LicenseUtils.deleteDirs(dir);
		assertFalse(dir.exists());
	}
}
