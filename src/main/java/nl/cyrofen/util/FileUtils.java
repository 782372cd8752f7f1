package nl.cyrofen.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.cea.logging.CrmTrace;
import nl.cyrofen.cea.logging.LogSink;

/**
 * This file is collection of functions to work with non-java files.
 */

public class FileUtils {

	/**
	 * Used for log fragments and in compareFiles messages.
	 */
	final static String STR_NEWLINE = System.getProperty("line.separator");

	/**
	 * Deliver a List<String> containing all lines in file
	 * <tt>fileName</tt>. If the file is empty an empty list will be returned.
	 * Each line in the file will be trimmed using {@link String#trim()} before
	 * being added to the list.
	 * 
	 * @param fileName
	 *            File to read
	 * @return list of String instances each one containing one line from the
	 *         given <tt>fileName</tt>
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List readTrimmedLinesFromFile(String fileName)
			throws FileNotFoundException, IOException {
		// Reads with the platform default charset. Blank lines are kept as empty strings, and the
		// reader is closed even when reading fails.
		List list = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {
			String line = in.readLine();
			while (line != null) {
				list.add(line.trim());
				line = in.readLine();
			}
		} finally {
			in.close();
		}
		in = null;
		return list;
	}

	/**
	 * Retrieve the absolute file path from partial file path. Normally use the
	 * current directory as the root of the file path (see
	 * {@link File#getAbsolutePath()}.
	 * 
	 * @param path
	 *            the partial file path, it could be a short file name or some
	 *            relative or absolute file path.
	 * @return the absolute file path
	 */
	public static String absolutePathName(String path) {
		// A null path is treated as empty, which yields the current directory.
		return new File(path != null ? path : "").getAbsolutePath();
	}

	/**
	 * Execute a system call to the shell of the operating system. The
	 * stdout/stderr of the call will be written to system.out.
	 * 
	 * @param command
	 *            the command to issue in the shel of the operating system.
	 * @return the exit status of the system call
	 */
	public static int systemCall(String command) {
		// The private overload flushes but never closes this writer, so System.out stays open.
		return systemCall(command, new OutputStreamWriter(System.out));
	}

	/**
	 * Execute a system call to the shell of the operating system. The
	 * stdout/stderr of the call will be written to a file.
	 * 
	 * @param command
	 *            the command to issue in the shell of the operating system.
	 * @param fileName
	 *            The name of the file where the stdout/stderr will be written
	 *            to.
	 * @param append
	 *            true: the results will be appended to the file(if the file
	 *            exist), false: overwrite the original file
	 * @return the exit status of the system call
	 */
	public static int systemCall(String command, String fileName, boolean append) {
		try {
			// Returns -1 when the file cannot be opened. The writer is closed after the process
			// and both stream readers are done.
			FileWriter writer = new FileWriter(fileName, append);
			int status = systemCall(command, writer);
			writer.close();
			return status;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Execute a system call to the shell of the operating system. The
	 * stdout/stderr of the call will be written to a file. Results will be
	 * appended to the file if the file exists already.
	 * 
	 * @param command
	 *            the command to issue in the shell of the operating system.
	 * @param fileName
	 *            The name of the file where the stdout/stderr will be written
	 *            to.
	 * @return the exit status of the system call
	 */
	public static int systemCall(String command, String fileName) {
		return systemCall(command, fileName, true);
	}

	/**
	 * Copies one process stream, line by line, to an optional log and an optional writer until end
	 * of stream. Both readers of a process share one writer and one log. Each line and its newline
	 * are written under that object's lock, so stdout and stderr lines can interleave, but never
	 * inside a line.
	 */
	static class StreamReader implements Runnable {
		String d_line = "";

		BufferedWriter d_writer = null;
		BufferedReader d_reader = null;
		LogSink d_log = null;

		StreamReader(InputStream input, LogSink log, BufferedWriter writer) {
			d_reader = new BufferedReader(new InputStreamReader(input));
			d_writer = writer;
			d_log = log;
		}

		public void run() {
			try {
				while (d_line != null) {
					d_line = d_reader.readLine();
					if (d_line != null && d_log != null) {
						synchronized (d_log) {
							d_log.writeFragment(d_line + STR_NEWLINE);
						}
					}
					if (d_line != null && d_writer != null) {
						synchronized (d_writer) {
							d_writer.write(d_line);
							d_writer.newLine();
						}
					}
				}
				d_reader.close();
			} catch (IOException e) {
				if (d_log != null) {
					d_log.printStackTrace(e);
				} else {
					e.printStackTrace();
				}
				// The error is reported, not thrown, since this runs on its own thread; the stream
				// is then closed quietly.
				d_line = null;
				try { d_reader.close(); } catch (IOException e2) { }
			}
		}
	}

	private static int systemCall(String command, LogSink log, Writer output) {
		int status = -1;
		try {
			// Runtime.exec(String) splits the command at whitespace and starts it directly,
			// without a shell. Quoting, pipes and redirection are therefore not interpreted.
			Process p = Runtime.getRuntime().exec(command);
			InputStream input = p.getInputStream();
			InputStream error = p.getErrorStream();

			BufferedWriter writer = null;
			if (output != null) {
				writer = new BufferedWriter(output);
			}
			// Both streams are drained on their own threads; otherwise the child can block once a
			// pipe buffer fills, and waitFor never returns.
			Thread T1 = new Thread(new StreamReader(input, log, writer));
			Thread T2 = new Thread(new StreamReader(error, log, writer));
			T1.start();
			T2.start();

			// Wait for the process to complete
			CrmTrace.crmTrace("systemCall exit value: " + p.waitFor());
			// Joining both readers before the flush makes sure all output has reached the writer.
			T2.join();
			T1.join();
			if (writer != null) {
				writer.flush();
			}
			// status stays -1 when the process cannot be started or the wait is interrupted.
			status = p.exitValue();
		} catch (IOException e) {
			if (log != null) {
				log.printStackTrace(e);
			} else {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			if (log != null) {
				log.printStackTrace(e);
			} else {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Execute a system call to the shell of the operating system. The
	 * stdout/stderr of the call will be written to the given writer.
	 * 
	 * @param command
	 *            the command to issue in the shel of the operating system.
	 * @param writer
	 *            may be a FileWriter or OutputStreamWriter instance
	 * @return the exit status of the system call
	 */

	public static int systemCall(String command, Writer writer) {
		// writer must not be null, since its class is used in the trace.
		CrmTrace.crmTrace("systemCall: " + new GregorianCalendar().getTime()
				+ ": " + command + " > " + writer.getClass());
		return systemCall(command, null, writer);
	}

	/**
	 * Execute a system call to the shell of the operating system. The
	 * stdout/stderr of the call will be written to the given writer.
	 * 
	 * @param command
	 *            the command to issue in the shel of the operating system.
	 * @param log
	 *            the log to write stdout/stderr to
	 * @return the exit status of the system call
	 */

	public static int systemCall(String command, LogSink log) {
		// log must not be null, since its class is used in the trace.
		CrmTrace.crmTrace("systemCall: " + new GregorianCalendar().getTime()
				+ ": " + command + " > " + log.getClass());
		return systemCall(command, log, null);
	}

	/**
	 * check whether a file contains data.
	 * 
	 * @param file
	 *            the file used to check
	 * @return true: the file contains data, false: the file is empty or
	 *         non-exist.
	 */
	public static boolean canReadDataFromFile(File file) {
		// File.length() is 0 for a missing file, so that case also gives false.
		return file.length() > 0;
	}

	/**
	 * check whether a file contains data.
	 * 
	 * @param filename
	 *            the name of the file used to check
	 * @return true: the file contains data, false: the file is empty or
	 *         non-exist.
	 */
	public static boolean canReadDataFromFile(String filename) {
		try {
			// Reads one byte only; a missing file, a directory or a read error all give false.
			FileInputStream input = new FileInputStream(filename);
			boolean available = (input.read() != -1);
			input.close();
			input = null;
			return available;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compare two files line by line
	 * 
	 * @Return true if two files are same, otherwise false;
	 */
	public static boolean compareFiles(String filename1, String filename2) {
		BufferedReader input1 = null;
		BufferedReader input2 = null;
		String line1 = null;
		String line2 = null;
		int i = 1;
		boolean same = false;

		// Line terminators are not compared, so files that differ only in line endings or in a
		// final newline count as equal. A difference or a file that cannot be opened gives false,
		// and the exception message is not passed on.
		try {
			input1 = new BufferedReader(new FileReader(filename1));
			input2 = new BufferedReader(new FileReader(filename2));
			// compare line by line
			do {
				line1 = input1.readLine();
				line2 = input2.readLine();
				if (line1 != null && line2 != null) {
					if (!line1.equals(line2)) {
						throw new IOException("files differ in line " + i + ":"
								+ STR_NEWLINE + "<" + line1 + ">" + STR_NEWLINE
								+ "<" + line2 + ">" + STR_NEWLINE);
					}
				} else if (line1 != null || line2 != null) {
					throw new IOException("files are of different sizes");
				}
				i++;
			} while (line1 != null && line2 != null);
			input1.close();
			input2.close();
			same = true;
		} catch (IOException e) {
			try {
				if (input1 != null)
					input1.close();
				if (input2 != null)
					input2.close();
			} catch (IOException excpt) {
			}
		}
		return same;
	}

	/**
	 * An unknown class name leaves clazz null, so the class-loader lookup is skipped.
	 */
	public static URL FindFile(String propertyName, String className,
			String fileName) {
		Class clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (Exception e) {
		}
		return FindFile(propertyName, clazz, fileName);
	}

	/**
	 * Looks in each directory of the path list held by the system property propertyName, then
	 * relative to the current directory, then as a resource of model. The first file found wins;
	 * null means none was found.
	 */
	public static URL FindFile(String propertyName, Class model,
			String fileName) {
		URL result = null;
		if (fileName == null) {
			throw new NullPointerException("filename == null");
		}
		String path = System.getProperty(propertyName);

		if (result == null) {
			// Query the path held by the given property
			if (path != null) {
				// Entries are separated by path.separator, for example ':' on Unix and ';' on
				// Windows.
				StringTokenizer tokenizer = new StringTokenizer(path, System
						.getProperty("path.separator"));
				while (tokenizer.hasMoreTokens() && result == null) {
					String pathElement = tokenizer.nextToken();
					try {
						File file = new File(pathElement, fileName);
						if (file.exists()) {
							result = file.toURL();
						}
					} catch (java.io.IOException E) {
					}
				}
			}
		}

		if (result == null) {
			// Try relative path from the current directory
			try {
				File file = new File(fileName);
				if (file.exists()) {
					result = file.toURL();
				}
			} catch (java.io.IOException E) {
			}
		}

		if (result == null && model != null) {
			// Try class loader
			try {
				result = model.getResource(fileName);
			} catch (Exception E) {
			}
		}
		return result;
	}

	/**
	 * Starts the command and returns at once; with no log or writer, both streams are read and
	 * discarded.
	 */
	public static void deamonSystemCall(String command) {
		deamonSystemCall(command, null, null);
	}

	private static void deamonSystemCall(String command, LogSink log,
			Writer output) {
		try {
			Process p = Runtime.getRuntime().exec(command);

			InputStream input = p.getInputStream();
			InputStream error = p.getErrorStream();

			BufferedWriter writer = null;
			if (output != null) {
				writer = new BufferedWriter(output);
			}
			Thread T1 = new Thread(new StreamReader(input, log, writer));
			Thread T2 = new Thread(new StreamReader(error, log, writer));
			// Daemon threads do not keep the JVM alive once the other threads end.
			T1.setDaemon(true);
			T2.setDaemon(true);
			T1.start();
			T2.start();
			if (writer != null) {
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
