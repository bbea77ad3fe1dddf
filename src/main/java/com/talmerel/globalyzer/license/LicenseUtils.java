/*
 * Checks a license bundle: a zip named Globalyzer.license that holds an XML license and its
 * SHA256withRSA signature. validateLicenseAndCheckEndDate unzips it into a fresh temp directory
 * and verifies the XML bytes with a public key loaded from the classpath. It then deserializes the
 * XML through a type-restricted XStream, checks the end date, and deletes the temp directory on
 * success and failure alike. zipFile and zipDirectory build archives whose entry names are
 * relative to a base path. All members are static and share only the constants.
 */
package com.talmerel.globalyzer.license;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class LicenseUtils {

	/**
	 * The XML and signature names must be the exact top-level entry names inside the zip, because
	 * the validator looks for them directly under the extraction directory.
	 */
	public static final String LICENSE_XML = "GlobalyzerLicense.xml";
	public static final String LICENSE_SIG = "GlobalyzerLicense.sig";
	public static final String LICENSE_ZIP = "Globalyzer.license";
	public static final String LICENSE_VERSION = "1";

	/**
	 * Chunk size for the zip copy loops.
	 */
	public static final int BUFFER_SIZE = 2048;

	/**
	 * Returns the license only if extraction, signature check, parsing and date check all pass.
	 * Every exception raised inside, including the ones thrown here, is rewrapped at the catch
	 * with just its original message.
	 */
	public static GlobalyzerLicense validateLicenseAndCheckEndDate(String licenseLocation) throws GlobalyzerLicenseException
	{
		GlobalyzerLicense license = null;
		File tmpDir = null;
		try {
			if (licenseLocation == null) {
				throw new GlobalyzerLicenseException("Must specify license location");
			}

			// create tmp dirs to unzip file, etc
			tmpDir = createTempDir();

			// check if license exist and license data files exists
			String licensePath = licenseLocation + "/" + LICENSE_ZIP;
			File licenseFile = new File(licensePath);
			if (!licenseFile.exists()) {
				throw new GlobalyzerLicenseException("Cannot find license file");
			}

			List<File> files = unzipFile(licenseFile, tmpDir);

			// Exactly two regular files must be extracted. Directory entries and entries skipped
			// by unzipFile do not count, so a zip with a third file fails here.
			if (files == null || files.size() != 2) {
				throw new GlobalyzerLicenseException("Invalid license file");
			}

			// If the two extracted files carry other names, these paths do not exist, opening them
			// fails inside validateLicense, and the license is reported as invalid.
			File xmlFile = new File(tmpDir.getAbsolutePath() + "/" + LICENSE_XML);
			File sigFile = new File(tmpDir.getAbsolutePath() + "/" + LICENSE_SIG);

			boolean valid = validateLicense(xmlFile, sigFile);

			if (!valid) {
				throw new GlobalyzerLicenseException("Invalid data/sig/key");
			}

			// Parsing happens only after the signature check, so only verified bytes are
			// deserialized.
			license = LicenseUtils.importFromXmlFile(xmlFile.getAbsolutePath());

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date endDate = df.parse(license.getEndDate());

			// The parsed date is midnight at the start of that day in the default time zone. For
			// an end date of 2030-01-31, the license counts as expired from 00:00 on that day.
			if (endDate.before(new Date()))
			{
				throw new GlobalyzerLicenseException("License expired " + license.getEndDate());
			}
			return license;
		} catch (Exception ex) {
			throw new GlobalyzerLicenseException(ex.getMessage());
		} finally {
			// Removes the extracted copies whatever the outcome.
			if (tmpDir != null)
				deleteDirs(tmpDir);
		}
	}

	/**
	 * Any exception, such as an absent key resource, a malformed key or an unreadable file, is
	 * printed to standard error and reported as false rather than thrown.
	 */
	public static boolean validateLicense(File xmlFile, File sigFile) {
		try {
			// get public key
			try (InputStream is = LicenseUtils.class.getClassLoader().getResourceAsStream("com/talmerel/globalyzer/license/keys/GlobalyzerLicense.public.key");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					FileInputStream sigfis = new FileInputStream(sigFile);
					FileInputStream datafis = new FileInputStream(xmlFile);
					BufferedInputStream bufin = new BufferedInputStream(datafis);) {
				byte[] data = new byte[2048];
				int nRead;
				// Reads the whole key resource into memory. X509EncodedKeySpec expects the DER
				// SubjectPublicKeyInfo encoding.
				while ((nRead = is.read(data, 0, data.length)) != -1) {
					bos.write(data, 0, nRead);
				}

				bos.flush();

				byte[] encodedPublicKey = bos.toByteArray();

				// load public key
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
				PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

				// read sig into a byte array
				byte[] sigToVerify = new byte[sigfis.available()];
				// The whole .sig file is taken as the raw signature bytes.
				sigfis.read(sigToVerify);

				Signature sig = Signature.getInstance("SHA256withRSA");
				sig.initVerify(publicKey);

				/* Update and verify the data */
				byte[] buffer = new byte[1024];
				// Feeds the XML file to the verifier in 1024-byte chunks. The signature must
				// therefore cover the file byte for byte as stored in the zip, and any
				// reformatting of the XML makes verification fail.
				while (bufin.available() != 0) {
					int len = bufin.read(buffer);
					sig.update(buffer, 0, len);
				}

				boolean verifies = sig.verify(sigToVerify);

				return verifies;
			}
		} catch (Exception e) {
			System.err.println("Error attempting to validate xml/sig/key " + e.toString());
			return false;
		}
	}

	/**
	 * Returns null for a null name or a missing file instead of throwing. A read or parse error
	 * becomes an exception that names the file and drops the cause.
	 */
	public static GlobalyzerLicense importFromXmlFile(String importFileName) throws GlobalyzerLicenseException
	{
		GlobalyzerLicense license = null;
		if (importFileName == null) {
			return null;
		}

		File importFile = new File(importFileName);

		if (!importFile.exists()) {
			return null;
		}

		InputStream inputStream = null;
		Reader fileReader = null;

		try {
			inputStream = new FileInputStream(importFile);
			fileReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));

			XStream xstream = new XStream();

			// Denies every type first, then admits null, primitives and only GlobalyzerLicense and
			// String. XML that names any other class fails in fromXML and is reported at the catch
			// below.
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);

			//
			// ONLY allows the listed object types...others need to be added if new class introduced
			//
			xstream.allowTypes(new Class[]{GlobalyzerLicense.class, String.class});

			// Registers the annotation aliases so that the root element and child names map onto
			// GlobalyzerLicense fields.
			xstream.processAnnotations(GlobalyzerLicense.class);
			license = (GlobalyzerLicense) xstream.fromXML(fileReader);
		} catch (Exception e)
	{
			throw new GlobalyzerLicenseException("Cannot read Globalyzer License file: " + importFileName);
	}
		finally {
			// Closing the reader also closes the underlying stream, so the second close has no
			// further effect.
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) { }
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) { }
			}
		}
		return license;
	}

	/**
	 * Reserves a unique name through createTempFile, deletes that file and recreates the same path
	 * as a directory. Returns null if mkdirs fails.
	 */
	public static File createTempDir() throws IOException {
		File tmpFile = File.createTempFile("globalyzer", "export");
		String name = tmpFile.getAbsolutePath();
		tmpFile.delete();

		tmpFile = new File(name);

		return tmpFile.mkdirs() ? tmpFile :null;
	}

	/**
	 * For a directory, its contents, not the directory itself, are stored with names relative to
	 * it. Zipping /a/lic containing GlobalyzerLicense.xml gives the entry "GlobalyzerLicense.xml",
	 * the layout the validator expects. A single file is stored under its bare name.
	 */
	public static void zipFile(File outFile, File toZip) throws IOException {

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));)
		{
			out.setLevel(Deflater.DEFAULT_COMPRESSION);

			if (toZip.isDirectory()) {
				File[] list = toZip.listFiles();
				zipDirectory(out,list, toZip.getAbsolutePath());
			} else {
				zipFile(out, toZip, toZip.getAbsoluteFile().getParent());
			}

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Recursion keeps the same basePath, so nested files get names such as "sub/x.txt".
	 * Directories get no entries of their own, so empty directories are left out.
	 */
	public static void zipDirectory(ZipOutputStream outZip, File[] toZip, String basePath) throws IOException {
		for (File file:toZip ) {
			if (file.isDirectory()) {
				File[] list = file.listFiles();
				zipDirectory(outZip, list, basePath);
			} else {
				zipFile(outZip, file, basePath);
			}
		}
	}

	public static void zipFile(ZipOutputStream outZip, File toZip, String basePath) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];

		try (FileInputStream in = new FileInputStream(toZip);) {

			String name = toZip.getAbsolutePath();
			// Strips the base path and then a leading separator. With base /a/lic, the file
			// /a/lic/sub/x becomes "/sub/x" and then "sub/x".
			if (name.startsWith(basePath)) {
				name = name.substring(basePath.length());
			}

			if (name.startsWith(File.separator)) {
				name = name.substring(File.separator.length());
			}

			outZip.putNextEntry(new ZipEntry(name));

			int len;
			while ((len = in.read(buf)) > 0) {
				outZip.write(buf, 0, len);
			}

			outZip.closeEntry();

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Deletes depth-first, children before their directory, because File.delete does not remove a
	 * non-empty directory. Delete results are ignored.
	 */
	public static final void deleteDirs(File dir) {
		if (dir.isDirectory()) {
			File[] list = dir.listFiles();
			for (File file : list) {
				deleteDirs(file);
			}
			dir.delete();
		} else {
			dir.delete();
		}
	}

	/**
	 * Returns the extracted regular files. Directory entries only create folders and are not
	 * listed.
	 */
	public static List<File> unzipFile(File sourceZipFile, File unzipDestinationDirectory) throws IOException {
		List<File> retFiles = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);) {

			// Open Zip file for reading
			// Create an enumeration of the entries in the zip file
			Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

			// Process each entry
			while (zipFileEntries.hasMoreElements()) {
				ZipEntry entry = zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				File destFile = new File(unzipDestinationDirectory, currentEntry);

				// skip entries that would land outside the destination directory
				if (!destFile.getCanonicalPath().startsWith(unzipDestinationDirectory.getCanonicalPath() + File.separator)) {
					continue;
				}

				// grab file's parent directory structure
				File destinationParent = destFile.getParentFile();

				// create the parent directory structure if needed
				destinationParent.mkdirs();

				if (!entry.isDirectory()) {
					try (BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
							FileOutputStream fos = new FileOutputStream(destFile);
							BufferedOutputStream dest = new BufferedOutputStream(fos,BUFFER_SIZE);) {
						byte data[] = new byte[BUFFER_SIZE];
						int currentByte;
						// read and write until last byte is encountered
						while ((currentByte = is.read(data, 0, BUFFER_SIZE)) != -1) {
							dest.write(data, 0, currentByte);
						}
						dest.flush();
					} catch (Exception e) {

					}

					retFiles.add(destFile);
				}
			}
		} catch (Exception e) {

		}

		return retFiles;
	}

}
