package com.zoho.za.ueba.common.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and folder helpers: sizes, deletion, line edits of configuration files, closing streams
 * and zip archives (optionally protected by a password). Never instantiated.
 */
public class FileUtils {

	private FileUtils() {
	}

	public enum CompressType {
		ZIP
	}

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	// ---------------------------------------------------------------------------------------
	// Sizes
	// ---------------------------------------------------------------------------------------

	/**
	 * Bytes in the largest unit that keeps the value at 1 or more, with up to two decimals, for
	 * example 1536 gives "1.5 KB".
	 */
	public static String formatSize(long bytes) {
		// Zero and negative sizes both print as "0 B"; Math.log would give NaN or -Infinity for
		// them.
		if (bytes <= 0) {
			return "0 B";
		}
		// The unit stops at TB: 2^50 bytes gives "1,024 TB".
		int unit = (int) Math.min(SIZE_UNITS.length - 1, Math.floor(Math.log(bytes) / Math.log(1024)));
		return new DecimalFormat("#,##0.##").format(bytes / Math.pow(1024, unit)) + " " + SIZE_UNITS[unit];
	}

	/**
	 * Bytes in the named unit (B, KB, MB, GB or TB, ignoring case; anything else is bytes),
	 * rounded to two decimals.
	 */
	public static double convertBytes(long bytes, String unit) {
		// Unknown or null units keep power 0, so the bytes come back unchanged. 1,572,864 in "mb"
		// gives 1.5.
		int power = 0;
		for (int i = 0; i < SIZE_UNITS.length; i++) {
			if (SIZE_UNITS[i].equalsIgnoreCase(unit == null ? "" : unit.trim())) {
				power = i;
			}
		}
		return Math.round(bytes / Math.pow(1024, power) * 100.0) / 100.0;
	}

	public static long getSizeOfDirectory(String directory) {
		try {
			return getSizeOfDirectory(Paths.get(directory));
		} catch (IOException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return 0L;
		}
	}

	/**
	 * Total bytes of the regular files below the folder; 0 when it does not exist. Files that
	 * cannot be read are skipped.
	 */
	public static long getSizeOfDirectory(Path directory) throws IOException {
		final AtomicLong size = new AtomicLong(0);
		if (!Files.exists(directory)) {
			return 0L;
		}
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				size.addAndGet(attrs.size());
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				return FileVisitResult.CONTINUE;
			}
		});
		return size.get();
	}

	/**
	 * The root of the file system holding the working directory.
	 */
	public static Path getWorkingDrivePath() {
		return Paths.get("").toAbsolutePath().getRoot();
	}

	/**
	 * True when the folder has no entries (or is not a folder).
	 */
	public static boolean isEmpty(String directory) {
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(Paths.get(directory))) {
			// Missing, unreadable or non-folder paths throw and so count as empty.
			return !entries.iterator().hasNext();
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Paths of all files below the folder, each written as the folder's path plus the relative
	 * part, so a caller can cut the folder prefix off.
	 */
	public static List<String> generateFileList(File directory) {
		List<String> files = new ArrayList<>();
		addFiles(directory, files);
		return files;
	}

	private static void addFiles(File node, List<String> files) {
		if (node.isFile()) {
			files.add(node.getPath());
		} else if (node.isDirectory()) {
			String[] children = node.list();
			// list() gives null on an I/O error; that folder is skipped rather than failing the
			// listing.
			if (children != null) {
				for (String child : children) {
					addFiles(new File(node, child), files);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Deletion
	// ---------------------------------------------------------------------------------------

	/**
	 * Deletes the file, or the folder with everything in it. True when nothing is left.
	 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}
		try {
			if (file.isDirectory()) {
				// Files.delete refuses a non-empty folder, so its contents go first; anything left
				// makes it throw and the result false.
				cleanDirectory(path);
			}
			Files.delete(file.toPath());
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static boolean deleteFile(File file) {
		return file != null && deleteFile(file.getPath());
	}

	public static void deleteFiles(String[] paths) {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			deleteFile(path);
		}
	}

	/**
	 * Deletes everything inside the folder and keeps the folder. True when it ends up empty (or
	 * did not exist).
	 */
	public static boolean cleanDirectory(String directory) {
		File folder = new File(directory);
		if (!folder.exists()) {
			return true;
		}
		boolean cleaned = true;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				// The &= keeps deleting the remaining children after one fails.
				cleaned &= deleteFile(child.getPath());
			}
		}
		return cleaned;
	}

	// ---------------------------------------------------------------------------------------
	// Configuration files
	// ---------------------------------------------------------------------------------------

	/**
	 * Rewrites the text file in place: each line that starts with one of the keys (after leading
	 * blanks) is replaced by that key's value; other lines stay. False when the file cannot be
	 * read or written.
	 */
	public static boolean editFile(String filePath, Map<String, String> replacements) {
		try {
			Path path = Paths.get(filePath);
			// Text that is not valid UTF-8 makes the read throw, leaving the file untouched and
			// returning false.
			List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
			List<String> edited = new ArrayList<>(lines.size());
			for (String line : lines) {
				String newLine = line;
				String stripped = line.trim();
				for (Map.Entry<String, String> entry : replacements.entrySet()) {
					// Keys match as prefixes, so key "port" also rewrites a "portal=..." line; the
					// first matching key in the map's order wins. Blank keys are skipped, or they
					// would match every line.
					if (stripped.startsWith(entry.getKey().trim()) && !entry.getKey().trim().isEmpty()) {
						// The value replaces the whole line, leading blanks included.
						newLine = entry.getValue();
						break;
					}
				}
				edited.add(newLine);
			}
			Files.write(path, edited, StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Sets one key of a properties file, adding it when absent; the other entries are kept.
	 */
	public static boolean updatePopertiesFile(File file, String key, String value) {
		Properties properties = new Properties();
		try {
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				}
			}
			properties.setProperty(key, value);
			// store rewrites the whole file: its comments and entry order are not kept, and a date
			// comment line is added.
			try (OutputStream out = new FileOutputStream(file)) {
				properties.store(out, null);
			}
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * The name with characters that file systems refuse (\ / : * ? " < > | and control
	 * characters) replaced by "_".
	 */
	public static String getValidFilename(String name) {
		if (name == null) {
			return "";
		}
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	// ---------------------------------------------------------------------------------------
	// Closing
	// ---------------------------------------------------------------------------------------

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}

	public static void closeInputOutputStream(InputStream in, OutputStream out) {
		close(in);
		close(out);
	}

	public static void closeFileReaderWriter(FileReader reader, FileWriter writer) {
		close(reader);
		close(writer);
	}

	public static void closeBufferReaderWriter(BufferedReader reader, BufferedWriter writer) {
		close(reader);
		close(writer);
	}

	// ---------------------------------------------------------------------------------------
	// Archives
	// ---------------------------------------------------------------------------------------

	/**
	 * Packs the files (each under its own name) into targetFile. With a non-empty password the
	 * entries are encrypted with the standard zip password scheme (traditional PKWARE
	 * encryption), which common unzip tools open after asking for the password.
	 */
	public static boolean compressFiles(String[] files, CompressType type, String targetFile, String password) {
		if (files == null || type != CompressType.ZIP) {
			return false;
		}
		try {
			File target = new File(targetFile);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			// An empty password writes a plain archive, not an encrypted one.
			if (password == null || password.isEmpty()) {
				writePlainZip(files, target);
			} else {
				writeEncryptedZip(files, target, password);
			}
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	private static void writePlainZip(String[] files, File target) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
			for (String path : files) {
				// Null paths and anything that is not a regular file, folders included, are
				// skipped silently.
				if (path == null) {
					continue;
				}
				File file = new File(path);
				if (!file.isFile()) {
					continue;
				}
				// Entries are named by file name only; two files with the same name make
				// putNextEntry throw, and the whole call returns false.
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	private static final int[] CRC_TABLE = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// Lookup table for the CRC-32 step of the zip key update; any change makes
				// archives unreadable to other tools.
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	/**
	 * The three keys of the traditional zip encryption, seeded from the password.
	 */
	private static final class ZipCryptoKeys {
		/**
		 * Start values fixed by the zip encryption scheme; other tools derive the same keys only
		 * from these.
		 */
		private int key0 = 0x12345678;
		private int key1 = 0x23456789;
		private int key2 = 0x34567890;

		ZipCryptoKeys(byte[] password) {
			for (byte b : password) {
				update(b);
			}
		}

		private static int crc(int crc, int b) {
			return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
		}

		private void update(int plain) {
			key0 = crc(key0, plain);
			key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
			key2 = crc(key2, key1 >>> 24);
		}

		private int streamByte() {
			int temp = (key2 | 2) & 0xffff;
			return ((temp * (temp ^ 1)) >>> 8) & 0xff;
		}

		byte encrypt(byte plain) {
			byte cipher = (byte) (plain ^ streamByte());
			// Keys advance with the plain byte, not the cipher byte, so decryption must replay the
			// same plaintext order.
			update(plain);
			return cipher;
		}
	}

	private static void writeShort(OutputStream out, int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
	}

	private static void writeInt(OutputStream out, long value) throws IOException {
		writeShort(out, (int) (value & 0xffff));
		writeShort(out, (int) ((value >>> 16) & 0xffff));
	}

	/**
	 * Writes a zip whose entries are deflated and then encrypted; sizes are kept in the headers,
	 * so each file is compressed in memory first (no data descriptors, no zip64).
	 */
	private static void writeEncryptedZip(String[] files, File target, String password) throws IOException {
		byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
		SecureRandom random = new SecureRandom();
		ByteArrayOutputStream central = new ByteArrayOutputStream();
		int entries = 0;
		long offset = 0;
		Calendar now = Calendar.getInstance();
		// DOS time keeps seconds in 2-second steps: 14:30:45 gives (14<<11)|(30<<5)|22 = 29654.
		int dosTime = (now.get(Calendar.HOUR_OF_DAY) << 11) | (now.get(Calendar.MINUTE) << 5) | (now.get(Calendar.SECOND) / 2);
		// Years count from 1980 and Calendar.MONTH starts at 0, hence the +1.
		int dosDate = ((now.get(Calendar.YEAR) - 1980) << 9) | ((now.get(Calendar.MONTH) + 1) << 5) | now.get(Calendar.DAY_OF_MONTH);
		final int flags = 0x0001 | 0x0800; // encrypted, UTF-8 name
		try (OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(target))) {
			for (String path : files) {
				if (path == null) {
					continue;
				}
				File file = new File(path);
				if (!file.isFile()) {
					continue;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				CRC32 crc32 = new CRC32();
				crc32.update(data);
				long crc = crc32.getValue();

				// nowrap true gives raw deflate without the zlib header and checksum, which zip
				// method 8 expects.
				Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
				deflater.setInput(data);
				deflater.finish();
				ByteArrayOutputStream deflated = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Loop until the deflater reports all input written; one deflate call may not hold
				// the whole output.
				while (!deflater.finished()) {
					int count = deflater.deflate(buffer);
					deflated.write(buffer, 0, count);
				}
				deflater.end();

				ZipCryptoKeys keys = new ZipCryptoKeys(passwordBytes);
				byte[] header = new byte[12];
				// 12 random header bytes are encrypted before the data; the last is set to the
				// CRC's top byte, which unzip tools check to reject a wrong password early.
				random.nextBytes(header);
				header[11] = (byte) ((crc >>> 24) & 0xff);
				ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
				for (byte b : header) {
					encrypted.write(keys.encrypt(b));
				}
				for (byte b : deflated.toByteArray()) {
					encrypted.write(keys.encrypt(b));
				}
				byte[] body = encrypted.toByteArray();
				byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);

				ByteArrayOutputStream local = new ByteArrayOutputStream();
				writeInt(local, 0x04034b50L);
				writeShort(local, 20);
				writeShort(local, flags);
				writeShort(local, 8);
				writeShort(local, dosTime);
				writeShort(local, dosDate);
				writeInt(local, crc);
				// The compressed size includes the 12-byte encryption header.
				writeInt(local, body.length);
				writeInt(local, data.length);
				writeShort(local, name.length);
				writeShort(local, 0);
				local.write(name);
				local.writeTo(out);
				out.write(body);

				writeInt(central, 0x02014b50L);
				writeShort(central, 20);
				writeShort(central, 20);
				writeShort(central, flags);
				writeShort(central, 8);
				writeShort(central, dosTime);
				writeShort(central, dosDate);
				writeInt(central, crc);
				writeInt(central, body.length);
				writeInt(central, data.length);
				writeShort(central, name.length);
				writeShort(central, 0);
				writeShort(central, 0);
				writeShort(central, 0);
				writeShort(central, 0);
				writeInt(central, 0);
				writeInt(central, offset);
				central.write(name);

				// Offsets, sizes and counts are written as 32- and 16-bit fields, so they hold
				// only up to 4 GiB and 65,535 entries.
				offset += local.size() + body.length;
				entries++;
			}
			// The central directory follows all entry data; the end record then gives its entry
			// count, size and start offset.
			central.writeTo(out);
			writeInt(out, 0x06054b50L);
			writeShort(out, 0);
			writeShort(out, 0);
			writeShort(out, entries);
			writeShort(out, entries);
			writeInt(out, central.size());
			writeInt(out, offset);
			writeShort(out, 0);
		}
	}
}
