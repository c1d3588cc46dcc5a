package com.brivoza.mgmt.agent;

import com.brivoza.mgmt.SCFException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.servlet.ServletContext;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLNodeList;
import oracle.xml.parser.v2.XMLParseException;

import org.apache.commons.modeler.FeatureInfo;
import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.util.DomUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The set of methods are very generic and could be moved into an "all-purpose"
 * util bucket. Add anything you need here.
 * 
 * 
 */
public final class E1AgentUtils
{

	// Package-level logging
	private static Logger logger = Logger.getLogger(E1AgentUtils.class.getName());

	private static final String javaExe = System.getProperty("java.home")
			+ File.separatorChar + "bin" + File.separatorChar + "java";

	public static final String DADRIVER_ELEVEN_G_COMPNAME = "11g";

	/**
	 * Private constructor ensuring that this class can not be instantiated. All
	 * methods are static.
	 */
	private E1AgentUtils()
	{
		// empty
	}

	/**
	 * <p>
	 * This is a fairly generic method that attempts to "cast" a primitive value
	 * (ie. Object or Primitive wrapper), represented by a string, to it's
	 * Object/primitive counterpart. For example, if given an int, represented
	 * by a string ("5"), it will determine the primitive and return the
	 * corresponding wrapper (Integer). With Objects, it will attempt to find a
	 * public constructor (Object(String)), if it exists it will return the
	 * requested object after done otherwise it will return null.
	 * </p>
	 * <p>
	 * Only simple values are supported.
	 * </p>
	 * 
	 * @param value
	 *            The object's value as a string
	 * @param type
	 *            The type of object to be returned
	 * @return Object of the given type populated with the given string or null
	 *         to indicate that the type could not be coerced from the value, or
	 *         that null was the expressed value.
	 */

	public static Object castToObject(String value, String type)
	{
		// A missing type name cannot be resolved to any class, so there is nothing to convert to.
		if (type == null || type.length() == 0)
		{
			return null;
		}

		// the "[[null]]" marker stands for a null value
		if ("[[null]]".equals(value))
		{
			return null;
		}

		try
		{
			// java primitives and String.
			// NOTE that null is tracked outside of this structure

			// a
			// String can
			// be null
			if ("String".equals(type) || "java.lang.String".equals(type)
					|| "char[]".equals(type))
			{ // char[] is automatically cast from String
				// The string is returned as is for "char[]" too, so callers asking for char[]
				// receive a String.
				return value;
			} 

			// an integer can be null and thrown an error if it is - that error is ok
			else if ("int".equals(type) || "java.lang.Integer".equals(type))
			{
				return new Integer(value);
			} 
			
			// we we return false if we can't  interpret whether or not this should be a boolean
			else if ("boolean".equals(type) || "java.lang.Boolean".equals(type))
			{
				// Only the exact lowercase "true" gives TRUE; "TRUE", "yes" or null all give
				// FALSE.
				return "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
			} 

			// an long can be null and thrown an error if it is - that error is ok
			else if ("long".equals(type) || "java.lang.Long".equals(type))
			{
				return new Long(value);
			} 

			// an double can be null and thrown an error if it is - that error is ok
			else if ("double".equals(type) || "java.lang.Double".equals(type))
			{
				return new Double(value);
			} 
			
			// char not null- sets char = value.chatAt(0)
			else if ("char".equals(type) || "java.lang.Character".equals(type))
			{
				// Only the first character is kept, so "abc" gives 'a'; an empty or null value
				// throws and ends in null below.
				return new Character(value.charAt(0));
			} 

			// a byte can be null and thrown an error if it is - that error is ok
			else if ("byte".equals(type) || "java.lang.Byte".equals(type))
			{
				return new Byte(value);
			} 

			// a short can be null and thrown an error if it is - that error is ok
			else if ("short".equals(type) || "java.lang.Short".equals(type))
			{
				return new Short(value);
			} 
			// a float can be null and thrown an error if it is - that error is
			// ok
			else if ("float".equals(type) || "java.lang.Float".equals(type))
			{
				return new Float(value);
			}
			// the qualified name of a ObjectName can be null here
			else if ("ObjectName".equals(type)
					|| "javax.management.ObjectName".equals(type))
			{
				// Checked before the reflective branch so the JMX factory method is used rather
				// than a String constructor.
				return ObjectName.getInstance(value);
			} 
			// if they want a QueryExp, set it to null because you can't set
			// this a valid anything
			else if ("QueryExp".equals(type)
					|| "javax.management.QueryExp".equals(type))
			{
				// A query expression has no string form here, so both spellings always map to
				// null.
				return null;
			} else
			// attempt to find a String-based constructor and invoke
			{

				// the reflection class
				Class clazz = Class.forName(type);

				Constructor cons = clazz.getConstructor(String.class);

				return cons.newInstance(value);
			}
		} 

		// any failure means the value could not be converted
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Method to get the primitive class associated with a string representation
	 * e.g. "int" will return int.class whereas "Integer" will return null.
	 * 
	 * @param className
	 *            the primitive type name
	 * @return Primive Class.class or null
	 */
	public static Class getPrimitiveClass(String className)
	{

		// error
		if (className == null)
		{
			// A null name is rejected loudly, while an unknown name only yields null.
			throw new NullPointerException(
					"The specified class name is null");
		}

		if ("int".equals(className))
		{
			return int.class;
		} else if ("boolean".equals(className))
		{
			return boolean.class;
		} else if ("long".equals(className))
		{
			return long.class;
		} else if ("double".equals(className))
		{
			return double.class;
		} else if ("char".equals(className))
		{
			return char.class;
		} else if ("byte".equals(className))
		{
			return byte.class;
		} else if ("short".equals(className))
		{
			return short.class;
		} else if ("float".equals(className))
		{
			return float.class;
		} else
		{ // not found
			// Wrapper names such as "Integer" also end here.
			return null;
		}
	}

	/**
	 * Utility method that allows a jar file to be unpacked (extracted) to a new
	 * directory location.
	 * 
	 * @param jarPath
	 *            the jar file to unarchive
	 * @param destDir
	 *            the destination directory, which must exist before the call to
	 *            extract the jar. If a child directory needs to be made before
	 *            extracting the file, it will be made.
	 * @param overwrite
	 *            indicates if overwrites are allowed or not
	 * @return boolean true if the jar was extracted, false otherwise
	 * @exception IOException if we cannot extract the file
	 * 
	 * @see com.brivoza.mgmt.agent.E1AgentUtils#extractJarFile
	 */
	public static boolean extractJarFile(String jarPath, String destDir,
			boolean overwrite) throws IOException
	{
		// Delegates with no list to collect the extracted paths.
		return extractJarFile(jarPath, destDir, overwrite, null);
	}

	/**
	 * Utility method that allows a jar file to be unpacked (extracted) to a new
	 * directory location.
	 * 
	 * @param jarPath
	 *            the jar file to unarchive
	 * @param destDir
	 *            the destination directory, which must exist before the call to
	 *            extract the jar. If a child directory needs to be made before
	 *            extracting the file, it will be made.
	 * @param overwrite
	 *            indicates if overwrites are allowed or not
	 * @param filesExtracted
	 *            list that will be populated with the absolute paths of all
	 *            files (and directories) extracted
	 * @return boolean true if the jar was extracted, false otherwise
	 * @exception IOException, if we cannot extract the file
	 */
	public static boolean extractJarFile(String jarPath, String destDir,
			boolean overwrite, ArrayList filesExtracted)
			throws IOException
	{

		// return value
		boolean ok = true;

		// buffer for reading the file
		byte[] buffer = new byte[32768];

		// the jar file
		File jarFile = new File(jarPath);

		// check the jar file
		if (!jarFile.exists())
		{
			logger.warning("The specified jar file '" + jarPath
					+ "' does not exist");

			// failed
			return false;
		}

		// don't copy files unless we need to
		InputStream inputStream = null;
		OutputStream outputStream = null;
		JarFile jarOut = null;
		try
		{

			// open the jar file
			try
			{
				jarOut = new JarFile(jarFile);
			} catch (IOException ioe)
			{
				logger.log(Level.WARNING, "Unable to open jar file '"
						+ jarFile.getAbsolutePath() + "'", ioe);
				throw ioe; // rethrow
			}

			Enumeration enumdfm = jarOut.entries();

			JarEntry savedfiles;

			// look through all entries
			while (enumdfm.hasMoreElements())
			{
				savedfiles = (JarEntry) enumdfm.nextElement();

				// check for errors - should never happen
				if (savedfiles == null)
				{
					continue;
				}

				logger.finest("Extracting file " + savedfiles.getName() + " [overwrite="
								+ overwrite + "]");

				// this is the absolute path of the file or directory
				File outSFile = new File(destDir + File.separator
						+ savedfiles.getName());

				// the entry must resolve to a location under the destination
				if (!isWithinDirectory(new File(destDir + File.separator), outSFile))
				{
					throw new IOException("The jar entry '" + savedfiles.getName()
							+ "' resolves to a location outside of the directory '"
							+ destDir + "'");
				}

				// make the parent directories of a file entry
				if (!savedfiles.isDirectory())
				{
					outSFile.getParentFile().mkdirs();
				}

				// this is a directory
				if (savedfiles.isDirectory())
				{
					// create it if it does not exist
					if (!outSFile.exists())
					{
						
						// The directory is recorded before mkdirs, so it stays in the list even
						// when creation fails.
						if (filesExtracted != null)
						{
							filesExtracted.add(outSFile.getAbsolutePath());
						}						

						// make directories to ensure that the file can be
						// created
						if (!outSFile.mkdirs())
						{
							logger.log(Level.WARNING,
									"Unable to create output directories for '"
											+ outSFile.getAbsolutePath() + "'");
							ok = false;
							// A failed directory creation stops the whole extraction; entries
							// after it are not processed.
							break;
						}
					}
				} 
				
				// data output files
				else if ((overwrite && outSFile.canWrite())
						|| (outSFile.createNewFile()))
				{
					if (filesExtracted != null)
					{
						filesExtracted.add(outSFile.getAbsolutePath());
					}
	
					// the buffer for reading and writing
					int inlen = 0;

					// set the stream and the file to read
					inputStream = jarOut.getInputStream(savedfiles);
					outputStream = new FileOutputStream(outSFile);

					// now transfer the buffer
					while (true)
					{

						// read the input stream into the buffer, saving
						// the number read to inlen.
						inlen = inputStream.read(buffer, 0, buffer.length);

						// used all the numbers
						if (inlen < 0)
						{
							break;
						}
						// write the data to disk
						else
						{
							outputStream.write(buffer, 0, inlen);
						}
					}

					// close the streams; a failure to close marks the
					// extraction as failed
					try
					{
						inputStream.close();
					} catch (IOException ioe)
					{
						ok = false;
					}
					try
					{
						outputStream.close();
					} catch (IOException ioe)
					{
						ok = false;
					}
				}

				// bad status
				if (ok == false)
				{
					break;
				}
			}
		} catch (Exception e)
		{
			logger.log(Level.WARNING, "Caught exception extracting jar file '"
					+ jarPath + "'", e);
			ok = false;
		} finally
		{
			if (jarOut != null)
			{
				jarOut.close();
			}
		}

		return ok;
	}

	/**
	 * Determines whether the target resolves to the base directory or to a
	 * location beneath it.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException
	{
		// Both paths are canonicalised first, so ".." segments and symbolic links are resolved
		// before the prefix test.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
		{
			return true;
		}
		// The separator is appended so that a sibling such as "/dest2" does not pass the prefix
		// test for base "/dest".
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	/**
	 * <p>
	 * Utility method that allows a specific named entry in a jar file to be
	 * unpacked (extracted) to the specified directory location.
	 * </p>
	 * 
	 * @param jarPath
	 *            the jar file to unarchive
	 * @param destDir
	 *            the destination directory. Missing parent directories of the
	 *            extracted file will be made.
	 * @param jarEntryToExtract
	 *            the entry in the jar that should be extracted
	 * @param overwrite
	 *            indicates if overwrites are allowed or not
	 * @return boolean true if no error occurred, false otherwise
	 * @exception IOException, if we cannot extract the file
	 */
	public static boolean extractJarFileEntry(String jarPath, String destDir,
			String jarEntryToExtract, boolean overwrite) throws IOException
	{
		logger.log(Level.FINE, "Extracting the JAR entry {0} from JAR {1} to directory {2} " +
							"(overwriting existing file: {3})", new Object[] {jarEntryToExtract, jarPath, destDir, 
								(overwrite ? "true" : "false")} 
		);

		// return value
		boolean ok = true;

		// buffer for reading the file
		byte[] buffer = new byte[32768];

		// the jar file
		File jarFile = new File(jarPath);

		// check the jar file
		if (!jarFile.exists())
		{
			logger.log(Level.WARNING, "Unable to extract the JAR entry {0} from JAR {1} " +
							"to directory {2} (overwriting existing file: {3}" +
							";  the specified JAR file does not exist", new Object[] {jarEntryToExtract, jarPath, destDir, 
								(overwrite ? "true" : "false")} 
			);
			return false;
		}

		// don't copy files unless we need to
		InputStream inputStream = null;
		OutputStream outputStream = null;
		JarFile jarOut = null;
		try
		{

			// open the jar file
			try
			{
				jarOut = new JarFile(jarFile);
			} catch (IOException ioe)
			{
				logger.log(Level.WARNING, "Unable to open jar file '"
						+ jarFile.getAbsolutePath() + "'", ioe);
				throw ioe; // rethrow
			}

			Enumeration enumdfm = jarOut.entries();

			JarEntry savedfiles;

			// look through all entries
			while (enumdfm.hasMoreElements())
			{
				savedfiles = (JarEntry) enumdfm.nextElement();

				// check for errors - should never happen
				if (savedfiles == null)
				{
					continue;
				}

				// We are only interested in the file described by 'jarEntryToExtract'
				if (!savedfiles.getName().equalsIgnoreCase(jarEntryToExtract))
				{
					continue;
				}


				// this is the absolute path of the file or directory
				File outSFile = new File(destDir + File.separator
						+ savedfiles.getName());

				// the entry must resolve to a location under the destination
				if (!isWithinDirectory(new File(destDir + File.separator), outSFile))
				{
					throw new IOException("The jar entry '" + savedfiles.getName()
							+ "' resolves to a location outside of the directory '"
							+ destDir + "'");
				}
				
				logger.log(Level.FINE, "Extracting the JAR entry {0} from JAR {1} to directory {2} " +
						"(overwriting existing file: {3}) to the location {4}", new Object[] {jarEntryToExtract, jarPath, destDir, 
							(overwrite ? "true" : "false"), outSFile.getAbsolutePath()} 
				);

				// this is a directory
				if (savedfiles.isDirectory())
				{
					// create it if it does not exist
					if (!outSFile.exists())
					{	
						if (!outSFile.mkdirs())
						{
							logger.log(Level.WARNING, "Unable to extract the JAR entry {0} from JAR {1} " +
									"to directory {2} (overwriting existing file: {3}" +
									";  unable to create the required output directories for the location {4}",
										new Object[] {jarEntryToExtract, jarPath, destDir, 
										(overwrite ? "true" : "false"), outSFile.getAbsolutePath()} 
							);
							ok = false;
							break;
						}
					}
				} 
				
				// data output files
				else 
				{
					// Ensure the parent directory structure has been created, as we do not
					// assume that each of the directories has been included into the JAR
					// fle.
					//
					File parentDirs = new File(outSFile.getParent());
					if (!parentDirs.exists())
					{
						if (!parentDirs.mkdirs())
						{
							String msg = MessageFormat.format("Unable to extract the JAR entry {0} from JAR {1} " +
									"to directory {2} (overwriting existing file: {3}" +
									";  unable to create the required output directories for the location {4}",
										new Object[] {jarEntryToExtract, jarPath, destDir, 
										(overwrite ? "true" : "false"), parentDirs.getAbsolutePath()} 
							);
							logger.log(Level.WARNING, msg);
							// Thrown only to reach the outer catch, which turns it into a false
							// result.
							throw new Exception(msg);
						}
					}
					
					// As in extractJarFile, an existing read-only file is skipped when overwrite
					// is true, and any existing file is skipped when it is false.
					if ((overwrite && outSFile.canWrite())
						|| (outSFile.createNewFile()))
					{
						// the buffer for reading and writing
						int inlen = 0;
	
						// set the stream and the file to read
						inputStream = jarOut.getInputStream(savedfiles);
						outputStream = new FileOutputStream(outSFile);
	
						// now transfer the buffer
						while (true)
						{
	
							// read the input stream into the buffer, saving
							// the number read to inlen.
							inlen = inputStream.read(buffer, 0, buffer.length);
	
							// used all the numbers
							if (inlen < 0)
							{
								break;
							}
							// write the data to disk
							else
							{
								outputStream.write(buffer, 0, inlen);
							}
						}

						// close the streams; a failure to close marks the
						// extraction as failed
						try
						{
							inputStream.close();
						} catch (IOException ioe)
						{
							ok = false;
						}
						try
						{
							outputStream.close();
						} catch (IOException ioe)
						{
							ok = false;
						}
					}
				}

				// bad status
				if (ok == false)
				{
					break;
				}
			}
		} catch (Exception e)
		{
			logger.log(Level.WARNING, MessageFormat.format("Unable to extract the JAR entry {0} from JAR {1} to directory {2} " +
					"(overwriting existing file: {3};  an exception occurred while extracting the file",
						new Object[] {jarEntryToExtract, jarPath, destDir, 
						(overwrite ? "true" : "false")}), e);
			
			// Any failure, including the path-containment check, yields false instead of an
			// exception.
			return false;
		} finally
		{
			if (jarOut != null)
			{
				jarOut.close();
			}
		}

		logger.log(Level.FINE, "Successfully extracted the JAR entry {0} from JAR {1} to directory {2} " +
				"(overwriting existing file: {3}", new Object[] {jarEntryToExtract, jarPath, destDir, 
			(overwrite ? "true" : "false")} 
		);
		
		return ok;
	}

	/**
	 * <p>
	 * Utility method that allows a jar file to be created given a source
	 * directory tree. All parameters are required.
	 * </p>
	 * 
	 * @param jarPath
	 *            the full path of the jar file to create
	 * @param sourceDir
	 *            the source directory to jar up, which must exist
	 * @param overwrite
	 *            indicates if overwrites are allowed or not. If the jar file
	 *            already exists, this setting determines if the file will be
	 *            overwritten or not.
	 * @return boolean true if the jar was created, false otherwise
	 * @exception IOException
	 *                if we cannot create the file
	 */
	public static boolean createJarFile(String jarPath, String sourceDir,
			boolean overwrite) throws IOException
	{

		// the jar file to create
		File jarFile = new File(jarPath);

		// check destination file
		if (jarFile.exists())
		{
			if (!overwrite)
			{
				logger.warning("The specified jar file '" + jarPath
						+ "' already exists.");
				return false;
			}
			
		}

		// the directory to pack
		File sourceDirectory = new File(sourceDir);

		// check that we have a valid source
		if (!sourceDirectory.exists() || !sourceDirectory.isDirectory())
		{
			logger.warning("Invalid target directory '" + sourceDir
					+ "' specified.");
			return false;
		}

		// this is the output stream
		JarOutputStream jarOut = null;

		// create the output stream
		try
		{
			jarOut = new JarOutputStream(new FileOutputStream(jarPath));
		} catch (IOException ioe)
		{
			logger.log(Level.WARNING, "Unable to create jar file '"
					+ jarFile.getAbsolutePath() + "'", ioe);
			throw ioe;
		}

		// bounded-length for buffer
		byte[] buffer = new byte[32768];

		// the current directory
		String baseName = null;

		// the directory we are packing
		File srcDir = sourceDirectory;

		// recursively walk the tree to find all files
		packDirectory(jarOut, srcDir, baseName, buffer);

		// Closing writes the jar's central directory; without it the file is not a valid archive.
		jarOut.close();

		return true;
	}

	/**
	 * Helper method for createJarFile(). Recursively walks the directory
	 * structure and places all directories and files into the JarOuputstream
	 * 
	 * @param stream
	 *            the output stream to send the packed files to
	 * @param dir
	 *            the directory to pack
	 * @param baseName
	 *            the diretory name
	 * @param buffer
	 *            the buffer to use for reading data
	 * @exception IOException
	 */
	public static void packDirectory(JarOutputStream stream, File dir,
			String baseName, byte[] buffer) throws IOException
	{

		// a single buffer is passed in and must not be null
		if (buffer == null)
		{
			throw new NullPointerException(
					"packDirectory() : buffer must not be null");
		}
		
		logger.finer("packing directory '" + dir + "' with basename '" + baseName + "' using buffer length " + buffer.length);

		// get all the files at this baseName level
		File[] tarfiles = dir.listFiles();

		// process all files in this directory
		if (tarfiles == null || tarfiles.length == 0)
		{
			return;
		} else
		{

			// process
			for (int ii = 0; ii < tarfiles.length; ii++)
			{

				// directories need recursion
				if (!tarfiles[ii].isDirectory())
				{
					
					logger.finest("packing file '" + dir + "' with name '" + (baseName != null ? (baseName + "/") : "") + tarfiles[ii].getName());

					// file track is the jar entry name that is the file
					// name. It contains the slashes that describe the relative
					// directory
					stream.putNextEntry(new JarEntry((baseName != null ? (baseName + "/") : "")
									+ tarfiles[ii].getName()));

					// open the input file
					InputStream inputStream = new FileInputStream(tarfiles[ii]);

					// read the input stream into the buffer, saving the
					// number read to inlen.
					int inlen = 0;

					// set the file and the stream
					while (true)
					{
						inlen = inputStream.read(buffer, 0, buffer.length);

						// we are done
						if (inlen < 0)
						{
							break;

							// write data to jar file
						} else
						{
							stream.write(buffer, 0, inlen);
						}
					}
					try
					{
						inputStream.close();
					} catch (IOException ioe)
					{
						logger.log(Level.WARNING,
										"Caught exception while closing file input stream for file '"
												+ tarfiles[ii].getName(),
										ioe);
					}
					
				} 
				
				// obtain the children of this directory
				else
				{
					
					logger.finest("packing file '" + dir + "' with name '" + (baseName != null ? (baseName + "/") : "") + tarfiles[ii].getName());
					
					// Directory entries end with "/" so readers of the jar treat them as
					// directories.
					stream.putNextEntry(new JarEntry((baseName != null ? (baseName + "/") : "")
							    + tarfiles[ii].getName() + "/"));
					
					// recursively parse this directory
					packDirectory(stream, tarfiles[ii], (baseName != null ? (baseName + "/")	: "") + tarfiles[ii].getName(), buffer);
				}
			}
		}
	}

	/**
	 * Escapes special characters such as quotes, less-than and greater-than
	 * signs, backslashes and dollar signs by prefixing them with a backslash.
	 * This method is currently a little basic and may be improved upon.
	 * 
	 * @param text
	 *            the text to parse and escape
	 * @return String A String containing the given input string but with
	 *         special characters escaped with backslashes
	 */
	public static String escapeSpecialChars(String text)
	{

		// Null becomes an empty string rather than an exception.
		if (text == null)
		{
			return "";
		}

		// Twenty spare characters avoid regrowing the buffer for a few escapes.
		StringBuffer returnStr = new StringBuffer(text.length() + 20);

		StringCharacterIterator iterator = new StringCharacterIterator(text);

		char next = iterator.current();

		while (next != CharacterIterator.DONE)
		{

			// let's use a bit of brute force here
			if (next == '<')
			{
				returnStr.append("\\<");
			} else if (next == '>')
			{
				returnStr.append("\\>");
			} else if (next == '"')
			{
				returnStr.append("\\\"");
			} else if (next == '\'')
			{
				returnStr.append("\\'");
			} else if (next == '\\')
			{
				// The backslash itself is doubled so an escaped string can be unescaped
				// unambiguously, e.g. a\$ becomes a\\\$.
				returnStr.append("\\\\");
			} else if (next == '$')
			{
				returnStr.append("\\$");
			} else
			{
				returnStr.append(next);
			}

			next = iterator.next();
		}

		return returnStr.toString();
	}

	/**
	 * Method used to parse the application.xml file in the META-INF of the EAR
	 * file and retrieve the text content of the given element.
	 * 
	 * <BR>
	 * This method operates the same for both windows and *nix environments
	 * 
	 * @param absolutePathToEar The full path to the ear file for processing.
	 * @param elementToGet The name of the element to get from the xml
	 * @return The value of the element in the xml file
	 * @throws Exception An exception with a description for what occurred
	 */
	public static String getApplXmlElementValue(String absolutePathToEar,
			String elementToGet) throws Exception
	{
		String returnValue = null;
		
		// the entry to read from the ear
		String META_INF = "META-INF/application.xml";
		File earFile = new File(absolutePathToEar);
		DOMParser parser = null;
		
		logger.info("Processing jar file '" + absolutePathToEar 
				+ "'. Retrieving application.xml element '" + elementToGet + "'");

		// the ear file must exist
		if (!earFile.exists())
		{	String msg = "The specified jar file '"
					+ absolutePathToEar + "' does not exist";
			logger.log(Level.SEVERE, msg);
			throw new Exception(msg);
		}

		// The temp directory is used to extract out the files
		File _tmpDirectory = new File(earFile.getParentFile(), "cntxttmp");

		// Check if there was an old directory and delete
		if (_tmpDirectory.exists())
		{
			logger.finest("Deleting '"
					+ _tmpDirectory.getAbsolutePath() + "'");
			// Any leftover content is removed so a stale application.xml cannot be read.
			recursiveDelete(_tmpDirectory);
		}

		String msg;
		// Make the directory to process the extracted of the ear file
		logger.finest("Making directory '"
				+ _tmpDirectory.getAbsolutePath() + "'");
		if (!_tmpDirectory.mkdirs())
		{
			msg = "Could not make the temp directory '"
					+ _tmpDirectory.getAbsolutePath()
					+ "' to execute retrieving the element from the xml file.";
			logger.severe(msg);
			throw new Exception(msg);
		}
		
		try
		{			
			// Pull META-INF/application.xml from the ear
			extractJarFileEntry(absolutePathToEar, 
					_tmpDirectory.getAbsolutePath(), META_INF , true);
			
			File applxml = new File(_tmpDirectory, META_INF);
			XMLDocument xmldoc = new XMLDocument();

			//get xml file and read it in
			parser = new DOMParser();
			// Validation is off so the document type declaration is not checked against the XML.
			parser.setValidationMode(0);
			parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
			parser.parse(applxml.toURL());

			// Get owner document
			xmldoc = parser.getDocument();

			// Find the element to match and need parse through all elements in file
			NodeList nl = xmldoc.getElementsByTagName(elementToGet);
			
			for (int idx = 0; idx < nl.getLength(); ++idx) 
			{	
				// Every match is still inspected, so a later match overwrites the value taken from
				// the first one.
				if (idx > 0){
					logger.log(Level.INFO,"Processing can only handle one web-uri node." +
							" Using the first found.");
				}
				
				XMLElement tn = (XMLElement) nl.item(idx);
				//getting child nodes to get the text
				NodeList children = tn.getChildNodes();
				// The element must have exactly one child; mixed content or an empty element is an
				// error.
				if (children.getLength() != 1){
					logger.log(Level.SEVERE, "There is no TEXT_NODE associated" +
							" with this element.");
					throw new Exception("There is no TEXT_NODE associated with" +
							" this element.");
				}
				else {
					Node child = children.item(0);
					// There is only one child that has to be a text node.
					if (child.getNodeType() == Node.TEXT_NODE)  {		
						// Get the text node and set the returnValue
						returnValue = child.getNodeValue();
						logger.log(Level.FINE, "Text node value is: " + returnValue);
					}					
				}				
			} 
		}catch (XMLParseException e)
		{
			logger.log(Level.SEVERE,"Caught exception parsing jar entry '"
								+ META_INF + "'"+ e.getMessage());
			
			throw new Exception("Caught exception parsing jar entry '"
					+ META_INF + "'" + e.getMessage()) ;
		} 
		catch (SAXException e)
		{
			logger.log(Level.SEVERE,"Caught SAX exception for ear '"
								+ absolutePathToEar + "'"+ e.getMessage());			
			throw new Exception("Caught SAX exception for ear '"
								+ absolutePathToEar + "'"+ e.getMessage());	
		} finally{
			// The working directory is removed on every exit path, including errors.
			if (_tmpDirectory.exists()) {
				recursiveDelete(_tmpDirectory);
			}
		}		
		return returnValue;
	}

	
	/**
	 * Utility method to recursively delete a directory and all the files under
	 * the directory. If the first argument is a file, it alone will be deleted.
	 * 
	 * <BR>
	 * This method operates the same for both windows and *nix environments
	 * 
	 * @param file
	 *            the file or directory to delete
	 * @return boolean true if everything was deleted, false if an error
	 *         occurred
	 */
	public static boolean recursiveDelete(File file)
	{

		// return value - if error, this will be set to false
		boolean result = true;

		// A missing or null file counts as failure, so deleting an already deleted tree returns
		// false.
		if ((file != null) && (file.exists()))
		{
			logger.log(Level.FINEST,
					"Deleting the directory or file '"
							+ file.getAbsolutePath() + "'.");

			// file is a directory, so delete its contents first
			if (file.isDirectory())
			{
				File[] listfile = file.listFiles();
				if (listfile != null)
				{
					for (int i = 0; i < listfile.length; i++)
					{
						// The contents go first because a directory can be deleted only when
						// empty; one failed child makes the whole result false but the rest are
						// still attempted.
						result &= recursiveDelete(listfile[i]);
					}
				}
			}

			// delete the file and check to see that it was deleted
			if (!file.delete())
			{
				logger.log(Level.WARNING,
						"Unable to delete the "
								+ (file.isDirectory() ? "directory" : "file")
								+ " '" + file.getAbsolutePath() + "'.");
				result = false;
			}
		}else{
			result = false;
		}

		return result;
	}

	/**
	 * Cheap copy function, Copy the source to target using a temp buffer. For
	 * files, use E1AgentUtils.copyFile
	 * 
	 * @param in
	 *            the input source
	 * @param out
	 *            the output target
	 * @return int the number of bytes copied
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[4096];
		int nBytes;
		int count = 0;
		// Reads until end of stream; the count is an int, so more than about 2 GB of data wraps
		// around.
		while (-1 != (nBytes = in.read(buffer)))
		{
			out.write(buffer, 0, nBytes);
			count += nBytes;
		}
		return count;
	}

	
	/**
	 * Utility method to copy a file to a new location.
	 * 
	 * <BR>
	 * This method operates the same for both windows and *nix environments
	 * 
	 * @param source
	 *            a File object representing the file to copy
	 * @param target
	 *            the target file, or an existing directory to copy the file
	 *            into; missing parent directories of a target file are created
	 * @return boolean true if the file was copied, false otherwise
	 * @exception IOException
	 *                if the target file cannot be created
	 */
	public static boolean copyFile(File source, File target)
			throws IOException
	{
		if ((source == null) || (!source.exists()))
		{
			return false;
		}
		logger.log(Level.FINER,
				"Copying the file '" + source.getAbsolutePath()
						+ "' to location '" + target.getAbsolutePath() + "'.");

		File returnTarget;

		// Indicates that target is a directory need to create files under it
		if (target.isDirectory())
		{
			returnTarget = new File(target, source.getName());
		} else
		{
			returnTarget = target;
			// Must be a top level directory that needs to be created
			returnTarget.getParentFile().mkdirs();
		}

		// Top level directory will be create to place the files under it
		returnTarget.createNewFile();

		FileChannel inchannel = null;

		FileChannel outchannel = null;

		try
		{

			inchannel = new FileInputStream(source).getChannel();
			outchannel = new FileOutputStream(returnTarget).getChannel();
			// A single transferFrom call copies up to the source size from position 0.
			outchannel.transferFrom(inchannel, 0, inchannel.size());
			inchannel.close();
			outchannel.close();

		} catch (IOException ioe)
		{
			logger.log(Level.WARNING,
					"Unable to copy the file '" + source.getAbsolutePath()
							+ "' to location '" + target.getAbsolutePath()
							+ "'.", ioe);
			return false;
		} finally
		{

			if (inchannel != null)
			{
				try
				{
					inchannel.close();
				} catch (Throwable e)
				{
					logger.log(Level.WARNING, MessageFormat.format(
							"Caught an exception while closing the input stream for file {0} during copyFile",
							new Object[] { source.getAbsolutePath() }), e);
				}
			}

			if (outchannel != null)
			{
				try
				{
					outchannel.close();
				} catch (Throwable e)
				{
					logger.log(Level.WARNING, MessageFormat.format(
							"Caught an exception while closing the output stream for file {0} during copyFile",
							new Object[] { returnTarget.getAbsolutePath() }),
							e);
				}
			}
		}
		return true;
	}

	
	/**
	 * Utility method to copy a file or directory to a new location.
	 * 
	 * <BR>
	 * This method operates the same for both windows and *nix environments
	 * 
	 * <BR>
	 * A file is copied into the target; a directory is recreated under the
	 * target (target/sourceName) and its contents are copied recursively.
	 * 
	 * @param source
	 *            a File object representing the file or directory to copy
	 * @param target
	 *            a File object indicating that target directory
	 * @return boolean true if the file or directory was copied, false otherwise
	 * @exception IOException
	 *                if an error occurs during FileInputStream and FileOutputStream
	 *                write
	 */
	public static boolean copyDirectory(File source, File target)
			throws IOException
	{
		boolean copyStatus = true;

		if ((source == null) || (target == null))
		{
			return false;
		}

		if (source.isFile())
		{
			// A file is passed to copyFile with the directory, so it lands as target/name.
			copyStatus &= copyFile(source, target);
		} else if (source.isDirectory())
		{
			// Each level nests under its own name: copying /a/src into /b gives /b/src/...
			target = new File(target, source.getName());
			target.mkdirs();
			File[] files = source.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					copyStatus &= copyDirectory(files[i], target);
				}
			}
		}
		return copyStatus;
	}

	
	/**
	 * Determine the owner of a given file resource
	 * 
	 * <BR>
	 * 
	 * <i>Note: This method does nothing unless executed on UNIX platforms.</i>
	 * 
	 * @param m_remFile
	 *            File representing the file or directory to inspect
	 * @return Returns the user name of the file owner, or null if the file does
	 *         not exist or could not be inspected
	 */
	public static String getFileOwner(File m_remFile)
	{
		if (m_remFile == null)
		{
			return null;
		}
		if (!m_remFile.exists())
		{
			return null;
		}
		String result = null;

		E1Agent agent = E1Agent.getAgent();
		String os = agent.getPlatform();

		// Platform names are matched exactly; on any other platform, such as Windows, the result
		// is null.
		if (os.equals("aix") || os.equals("hpia64") || os.equals("hpux")
				|| os.equals("linux") || os.equals("solaris"))
		{

			// construct command to list the file details
			String[] args =
			{ "ls", "-ld", m_remFile.getAbsolutePath() };

			// execute the command
			CommandLineReader rdr = CommandLineReader.getInstance(args);
			String stdout = rdr.getStdout();
			String stderr = rdr.getStderr();

			// Success
			if (stdout.length() > 0)
			{

				// Example input:
				// drwxrwxr-x 2 e1 dba 111 Jun 29 23:17 foo
				String[] parts = null;

				// Split on blanks and tabs
				parts = stdout.split("[ \t]+");

				// the owner is the third column
				result = parts[2];

				logger.finest("File owner for '"
						+ m_remFile.getAbsolutePath() + "' is '" + result + "'");

			} else
			{
				logger.fine("Failed to determine file owner for '"
						+ m_remFile.getAbsolutePath() + "': " + stderr);
			}
		}
		return result;
	}

	
	/**
	 * Utility method to remove a path entry from a path string (each value
	 * is delimited by the platform path separator)
	 * 
	 * <BR>
	 * This method operates the same for both windows and *nix environments
	 * 
	 * @param path
	 *            the path string with the directory to remove
	 * @param pathToRemove
	 *            the path entry to remove from the given path string
	 * @return String an updated path string with the given entry removed
	 */
	public static String removePathEntry(String path, String pathToRemove)
	{
		// if either are null or zero-length - just ignore
		if (path == null || path.length() == 0)
		{
			return "";
		} 
		if ((pathToRemove == null || pathToRemove.length() == 0))
		{
			return path;
		}

		// tmp
		int idx;
		int pathlen;
		// Trimmed after the empty check, so a path of blanks passes that check.
		path = path.trim();
		String rc = "";

		// check the first directory - since there's not a leading ":" on the
		// first directory, we need to special-case this
		// check that we didn't end up with a zero-length string
		// check for no instances at all
		if ((idx = indexOfEntry(path, pathToRemove)) != -1)
		{

			// index for string pathToRemove
			pathlen = pathToRemove.length();

			// this is the index at 0
			if ((idx == 0) || (idx == 1))
			{

				// ignore the pathToRemove directory at index 0 and the ":"
				// following it
				if (path.length() > (pathlen + 1))
				{
					rc = path.substring(idx + pathlen + 1);
				}
			} else if (idx > 1)
			{

				// extract the portion of the string near the index at 0
				rc = path.substring(0, idx - 1);

				// append the portion of the string following the
				// occurrence of pathToRemove
				if (path.length() > idx + pathlen)
				{
					rc += path.substring(idx + pathlen);
				}
			}

			// check for leading colon
			if ((rc.substring(0)).equals(File.pathSeparator))
			{
				rc = rc.substring(1);
			}

			// check for trailing colon
			if (rc.length() > 0
					&& (rc.substring(rc.length() - 1, rc.length()))
							.equals(File.pathSeparator))
			{
				rc = rc.substring(0, rc.length() - 1);
			}
		}
		// no instances of pathToRemove
		else
		{
			// no changes
			rc = path;
		}

		return rc;
	}

	
	/**
	 * Returns the index of the first occurrence of entry that forms a whole
	 * path entry, or -1 if there is none.
	 */
	private static int indexOfEntry(String path, String entry)
	{
		int idx = path.indexOf(entry);
		while (idx != -1)
		{
			int end = idx + entry.length();
			if ((idx == 0 || path.startsWith(File.pathSeparator, idx - 1))
					&& (end == path.length() || path.startsWith(File.pathSeparator, end)))
			{
				return idx;
			}
			idx = path.indexOf(entry, idx + 1);
		}
		return -1;
	}

	/**
	 * Method to generate a random id, appropriate for an XML atttribute value.
	 * 
	 * @return String a new id
	 */
	public static String createUniqueId()
	{
		// Math.random() text has the form "0.xxxx"; substring(3) drops "0." and the first digit,
		// so "0.48271" gives "271".
		String temp = new Double(Math.random()).toString();
		return temp.substring(3);

	}

	/**
	 * Tells whether this JVM is a managed instance: the agent names it (an embedded agent or the
	 * management console) and knows the management console it reports to. Runtime metrics are
	 * registered only then.
	 * 
	 * @return whether the runtime is managed through the management console
	 */
	public static boolean isRunningInSCFManagedEnviroment()
	{
		E1Agent agent = E1Agent.getAgent();
		return agent != null && agent.getInstanceName() != null && agent.getManagementServerName() != null;
	}

	
	/**
	 * Method to quote a String, using the JMX rules for quoting object
	 * names and keys.
	 * 
	 * @param s
	 *            the String to quote
	 * @return the quoted String
	 */
	public static String quote(String s)
	{
		// The JMX quoting wraps the text in double quotes and escapes quote, asterisk, question
		// mark, newline and backslash.
		return (ObjectName.quote(s));
	}

	
	/**
	 * Method to unquote a String, using the JMX rules for unquoting
	 * object names and keys.
	 * 
	 * @param s
	 *            the String to unquote
	 * @return the unquoted String
	 */
	public static String unquote(String s)
	{
		return (ObjectName.unquote(s));
	}

	
	/**
	 * <p>
	 * Convenience method to simplify locating a FieldInfo by its field name
	 * from a FeatureInfo object. Returns a String object (in characters)
	 * representing the value or null if not found. Does not specify the type of
	 * the FieldInfo, allowing this to be used for various javax.management
	 * attributes
	 * </p>
	 * 
	 * @param featureInfo
	 *            The feature info object containing the fields
	 * @param fieldName
	 *            The name of the field to search for
	 * @return String containing the field's value or null to indicate failure
	 */
	public static String getField(FeatureInfo featureInfo, String fieldName)
	{
		if (featureInfo != null && fieldName != null)
		{
			return (getField(featureInfo.getFields(), fieldName));
		} else
		{
			return null;
		}
	}

	
	/**
	 * <p>
	 * Convenience method to simplify locating a FieldInfo by its field name
	 * from a FieldInfo List. Returns a String object (in characters)
	 * representing the value or null if not found. Does not specify the type of
	 * the FieldInfo, allowing this to be used for various javax.management
	 * attributes
	 * </p>
	 * 
	 * @param fieldInfos
	 *            A List containing the field to search
	 * @param fieldName
	 *            The name of the field to search for
	 * @return String containing the field's value or null to indicate failure
	 */
	public static String getField(List fieldInfos, String fieldName)
	{
		if (fieldInfos != null && fieldName != null)
		{
			ListIterator iter = fieldInfos.listIterator();

			FieldInfo fieldInfo;

			while (iter.hasNext())
			{
				fieldInfo = (FieldInfo) iter.next();

				if (fieldName.equals(fieldInfo.getName()))
				{

					// attempt to cast to a String
					return (fieldInfo.getValue().toString());
				}
			}

			// not found
			return null;
		} else
		{
			return null;
		}
	}

	
	/**
	 * <p>
	 * Given an XPath query, an XML file, and the expected return data type,
	 * this method will retrieve the contents of the first node, and then return
	 * either null, or a Java object corresponding to the return data type.
	 * </p>
	 * <p>
	 * If the requested data could not be found or could not be converted to the
	 * given data type e.g. for order_id to an int, null will be returned.
	 * </p>
	 * 
	 * @param xmlFileName
	 *            The name of the XML file to process
	 * @param xpath
	 *            The XPath expression used to locate the node(s)
	 * @param type
	 *            The Java data type of the desired return value
	 * @param ns
	 *            An name space resolver used to resolve prefixes (can be null)
	 * @return Object The value of the first node with the specified type, or
	 *         null
	 */
	public static Object extractXMLValue(String xmlFileName, String xpath,
			String type, NSResolver ns)
	{

		// extract the node list from the "environment" node
		XMLNodeList list = extractMultipleXMLNodes(xmlFileName, xpath, ns);

		// Check that at least one node has been found
		if (list == null || list.getLength() == 0)
		{
			logger.log(Level.FINEST, "Failed to retrieve any results using xpath '" 
					   + xpath + "' in file '"
								 + xmlFileName + "'");
			return null;
		}

		// obtain the first of the nodes.
		XMLNode node = (XMLNode) list.item(0);
		if (node == null)
		{
			return null;
		}

		// extract the title
		String val = null;
		// Attributes carry their text as the node value, elements as child content.
		if (node.getNodeType() == XMLNode.ATTRIBUTE_NODE)
		{
			val = node.getNodeValue();
		} else
		{
			val = DomUtil.getContent(node);
		}

		// Conversion rules and null results are those of castToObject.
		Object abc = castToObject(val, type);

		// return
		return abc;
	}

	
	/**
	 * <p>
	 * Given an XPath query, and an XML file, this method will retrieve the
	 * details for the each matching node, and then return a set of XMLNodes
	 * that meet the criteria.
	 * </p>
	 * <p>
	 * If there was a parsing exception null will be returned.
	 * </p>
	 * 
	 * @param xmlFileName
	 *            The name of the XML file to process
	 * @param xpath
	 *            The XPath expression used to locate the node(s)
	 * @param ns
	 *            An name space resolver used to resolve prefixes (can be null)
	 * @return Object The retrieved nodes or null on failure
	 */
	public static XMLNodeList extractMultipleXMLNodes(String xmlFileName,
			String xpath, NSResolver ns)
	{
		// instantiate a new document
		XMLNodeList list = null;
		DOMParser parser = null;

		try
		{
			// get and read the xml file in
			parser = new DOMParser();
			parser.setAttribute(
					"oracle.xml.parser.XMLParser.Standalone",
					Boolean.TRUE);
			// The file name is turned into a file URL so relative references resolve against the
			// file's location.
			parser.parse(new File(xmlFileName).toURL());

			// with or without NSResolver
			if (ns != null)
			{
				list = (XMLNodeList) parser.getDocument().selectNodes(xpath, ns);
			} else
			{
				list = (XMLNodeList) parser.getDocument()
						.selectNodes(xpath);
			}

			// The parser is reset after the node list is taken; the nodes still belong to the
			// parsed document.
			parser.reset();
		} catch (Throwable t)
		{
			logger.severe("Error extracting XML Nodes: " + t.getMessage());
			list = null;
		}

		// return
		return list;
	}

	
	public static String getJavaExe()
	{
		return javaExe;
	}

	
	/** Combine all contained text node values into a single string.
	 *  
	 * @param element
	 * @return Concatentates XML node text values into a single string.
	 */
	public static String getNodeContent(Element element)
	{
		if (element == null){
			return null;
		}
		StringBuffer nodestring = new StringBuffer(30);
		/* Treat it like you would access a two dimensional array. */
		for (int x = 0; x < element.getChildNodes().getLength(); x++){
			Node n = element.getChildNodes().item(x);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				nodestring.append(getNodeContent((Element)n));
			}
			else if (n.getNodeType() == Node.TEXT_NODE) {
				nodestring.append(n.getNodeValue());
			}
		}  
		return nodestring.toString();
	}
	
	/** Utility method for setting the contents of an element. 
	 * 
	 * @param element
	 * @param text
	 */
	public static void setElementContent(Element element, String text)
	{
		if (element == null) {
			return;
		}
		// All existing children, including child elements, are removed before the single text node
		// is added.
		while (element.getLastChild() != null)
			element.removeChild(element.getLastChild());
		
		element.appendChild(element.getOwnerDocument().createTextNode(text));
	}
	
	/** Utility method for getting the first child of an element matching a certain name.
	 * 
	 * @param parent
	 * @param name
	 * @return the first child parent.child of type name, or null if not found
	 */
	public static Element xmlFindFirstChild(Element parent, String name) 
	{
		if (parent == null || name == null || parent.getNodeType() != Node.ELEMENT_NODE
				|| parent.getChildNodes() == null) 
		{
			return null;
		}
		
		for (int x = 0; x < parent.getChildNodes().getLength(); x++) {
			if (parent.getChildNodes().item(x).getNodeType() == Node.ELEMENT_NODE &&
					name.equals(parent.getChildNodes().item(x).getNodeName())) {
					return (Element)parent.getChildNodes().item(x);
			}
		}
		return null;
	}
	
	/** Looks up the operation of an MBean with the given name. An operation
	 *  matches if no parameter types are given, if both it and the request have
	 *  no parameters, or if it has as many parameters as types were given.
	 *  
	 * @param con the JMX connection to the MBean server
	 * @param objName the name of the MBean
	 * @param opName name of the operation
	 * @param paramTypes names of the types of parameters to pass to the method 
	 *        (i.e. ["int", "String", "double"]). 
	 * @return the first matching operation descriptor
	 * @throws IntrospectionException if there is no such operation
	 */		
	public static MBeanOperationInfo getOperationInfo(final MBeanServerConnection con, 
			final ObjectName objName, final String opName, final String[] paramTypes) 
		throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
	{
		
		// the operations of the MBean
		MBeanOperationInfo[] methodDescriptors = null;
		
		// Query the MBean Server to get the MBean info
		MBeanInfo beanInfo = con.getMBeanInfo(objName);
		methodDescriptors = beanInfo.getOperations();
		
		// return the first operation that matches
		for (int x = 0; x < methodDescriptors.length; x++) {
			// no match.
			if (!methodDescriptors[x].getName().equals(opName)) {
				continue;
			}
			
			// match and handles all methods.
			if (paramTypes == null ||
				(paramTypes.length == 0 && methodDescriptors[x].getSignature().length == 0)) {
				return methodDescriptors[x];
			}
			else {   
				// there is a specific signature.
				MBeanParameterInfo[] parameters = methodDescriptors[x].getSignature();			
			
				// if the number of parameters match, do a specific check, else skip it.
				if ( parameters.length != paramTypes.length) {
					// skip it... it's not what we really want.
					continue;
				}
			
				// the parameter types are compared, but a mismatch does not
				// reject the operation
				for (int y = 0; y < paramTypes.length; y++) {
					if (!paramTypes[y].equals(parameters[y].getType())) {
						continue;
					}
				}
				
				return methodDescriptors[x];
			
			}		
		}	
		
		throw new IntrospectionException("The requested method could not be found.");
	
	}

	/**
	 * Processes the META-INF/MANIFEST.MF of the context and returns the value of the given main attribute.
	 * 
	 * @param manifestAttribute the manifest attribute to search
	 * @param context the servlet context holding the manifest
	 * @return the manifest attribute's value or null if not found. 
	 */
	
	public static String readManifest(String manifestAttribute, ServletContext context) {	
		
		// check for null argument
		if (manifestAttribute == null) {
			return null;
		}
		
		String value = null;
		InputStream fin = null; 	
		try {
			// getRealPath can return null, for example when the application is served from an
			// unexpanded archive; that and every other failure give null.
			String webPath = context.getRealPath("META-INF/MANIFEST.MF");
			File mf = new File(webPath);
					 
			fin = mf.toURL().openStream();
			Manifest manifest = new Manifest(fin);
			// The stream is closed and cleared here so the finally block does not close it twice.
			fin.close();
			fin = null;
			Attributes attr = manifest.getMainAttributes();		
			value = attr.getValue(manifestAttribute);		
		}
		catch (Exception e) {
			/* the call should do it - no message */
			return null;
		}
		finally {
			if (fin != null) {
				try { fin.close(); } catch (Throwable t) {}
			}
		}	
		return value;	
	
	}

	/** Utility method for recording an exception with our xml format.
	 * 
	 * @param parent
	 * @param e the exception to record 
	 */
	public static void recordException(XMLElement parent, Throwable e) {
		
		// create our throwable element and append
		XMLElement throwable = (XMLElement)parent.getOwnerDocument().createElement("throwable");
		parent.appendChild(throwable);
		throwable.setAttribute("className", e.getClass().getName());
		// The cause chain is recorded as nested "throwable" elements, innermost cause deepest.
		throwable.setAttribute("message", e.getMessage());
		if (e.getCause() != null) {
			recordException(throwable, e.getCause());
		}
	}

	/**
	 * This little method finds the given key (first time through the file) and returns
	 * the value associated with it. It is very basic and does no validation.
	 * @param key the key to get the value from and is case-sensitive.
	 * @param file the file to read
	 * @return the key value or null if it can't find it.
	 */
	public static String findValueInFile(String key, String file){
		BufferedReader reader = null;
		
		if (!(new File(file)).exists()){
			return null;
		}
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((null != (line = reader.readLine()))){		
				// Matching is a plain substring test on each line, and the value is taken after
				// the key plus one separator character: key "port" in "port=8080" gives "8080".
				if (line.indexOf(key) >= 0){
					reader.close();					
					return line.substring(line.indexOf(key) + key.length() + 1);
					}				
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Given a file, we replace all occurrences of match with the replaceText and output to the modifiedFile
	 * @param baseFile the input file.
	 * @param modifiedFile the output file.
	 * @param match the regular expression to match.
	 * @param replaceText the text to update.
	 * @throws IOException if there's a problem reading or writing the file.
	 */
	public static void replaceFileText(File baseFile, File modifiedFile, String match, String replaceText) throws IOException{

		BufferedReader in = new BufferedReader(new FileReader(baseFile));
		PrintWriter out = new PrintWriter(new FileWriter(modifiedFile));
		String line = null;
		
		while ((line = in.readLine()) != null) {
			// match is a regular expression and replaceText follows replaceAll rules, so "$" and
			// "\" in it are special.
			out.println(line.replaceAll(match, replaceText));
		}
		in.close();
		out.close();
		
		logger.info("Replaced text '" + match + "' with '" + replaceText + "'");
		logger.finest("Original file '" + baseFile.getAbsolutePath() + 
				"' Target file '" + modifiedFile.getAbsolutePath() + "'");
	}

	/**
	 * Given a mbeanconnection and an object name, generate a specific XML representation
	 * of the MBean and its readable attributes and append it to the parent.
	 * @param con the MBeanServerConnection.
	 * @param objectName the MBean's ObjectName.
	 * @param parent the parent node to attach the element to.
	 * @return the appended XMLElement, or null if something goes wrong.
	 */
	public static XMLElement generateXMLFromMBean(MBeanServerConnection con,
			ObjectName objectName, XMLNode parent) {
		
		return generateXMLFromMBean(con, objectName, parent, null);
		
	}
	
	/**
	 * Given a mbeanconnection and an object name, generate a specific XML representation
	 * of the MBean and its readable attributes and append it to the parent.
	 * @param con the MBeanServerConnection.
	 * @param objectName the MBean's ObjectName.
	 * @param parent the parent node to attach the element to.
	 * @param skipAttrs map whose values are the attribute names to skip
	 * @return the appended XMLElement, or null if something goes wrong.
	 */
	public static XMLElement generateXMLFromMBean(MBeanServerConnection con,
			ObjectName objectName, XMLNode parent, Map skipAttrs) {
		
		logger.log(Level.FINE, "Generating XML for the mbean '" + 
							   (objectName != null ? objectName.toString() : "[null]"));

		try {											   
														  				
			// arg checks
			if (con == null) {
				throw new NullPointerException("Invalid MBeanServerConnection supplied.");
			}
			if (objectName == null) {
				throw new NullPointerException("Invalid ObjectName supplied.");
			}
			if (!con.isRegistered(objectName)) {
				throw new IllegalStateException("The object nane '" + objectName.toString() +
										        "' is not registered in the MBeanServer.");
			}
		
			// get the metadata for the server connection
			MBeanInfo metaData = con.getMBeanInfo(objectName);
			
			// create our mbean element which we use to store the values for fields and tack it onto the return object
			XMLElement mbean = (XMLElement)parent.getOwnerDocument().createElement("mbean");
			mbean.setAttribute("objectName", objectName.toString());
			mbean.setAttribute("className", metaData.getClassName());
			
			// get the message id if it exists
			if (metaData instanceof ModelMBeanInfo) {
				ModelMBeanInfo info = (ModelMBeanInfo)metaData;
				String tmp = (String)info.getMBeanDescriptor().getFieldValue("messageID");				
				if (tmp != null) {
					mbean.setAttribute("messageID", tmp);
				}				
			}		
			
			// process though the attributes
			MBeanAttributeInfo[] attrs = metaData.getAttributes();
			for (int ii = 0; ii < attrs.length; ++ii) {
				// ignore things we can't read and JMX attributes.
				if (!attrs[ii].isReadable() ||
				  "modelerType".equals(attrs[ii].getName())) {					
					// "modelerType" is left out of the output as it is not an attribute of the
					// managed resource.
					continue;
				} 
									
				// check the set of known parameters to skip and if this exists -- skip it.
				else if (skipAttrs != null && skipAttrs.containsValue(attrs[ii].getName())) {				
					logger.fine("Skipping attribute '" + attrs[ii].getName() + 
							   "', as call to method dictates with skipAttrs HashMap.");					
					continue;
				} 
				
				try {
					
					// get the value of the field
					Object value = null;
					// A failure reading one attribute drops only that attribute, via the inner
					// catch, leaving the rest of the element intact.
					value = con.getAttribute(objectName, attrs[ii].getName());
					
					// create our attribute element and tack it onto the return object
					XMLElement attr = (XMLElement)mbean.appendChild(parent.getOwnerDocument().createElement("attribute"));
					attr.setAttribute("name", attrs[ii].getName());					
					attr.setAttribute("type", attrs[ii].getType());
					// messageID if present
					if ((attrs[ii] instanceof ModelMBeanAttributeInfo)) {
						Descriptor d = ((ModelMBeanAttributeInfo)attrs[ii]).getDescriptor();
						if (d != null && d.getFieldValue("messageID") != null) {
							attr.setAttribute("messageID", (String)d.getFieldValue("messageID"));
						}						
					}		
								
					// attribute is null.
					if (value == null) {
						attr.setAttribute("null", "true");					
					}
					
					// no error to this point.
					if (value instanceof XMLDocument) {					
						Element docElement = ((XMLDocument)value).getDocumentElement();
						Node node = parent.getOwnerDocument().importNode(docElement, true);
						attr.appendChild(node);
					} else {
						// A null value reaches this line too and throws, so the inner catch drops
						// that attribute after it was already appended with null="true".
						attr.setAttribute("value", value.toString());
					}
						
				} 
				// can't do anything about it
				catch (Throwable t) { /* ignored */ }				
			}
			
			// Then the output.
			return (XMLElement)parent.appendChild(mbean);
			
		}
		catch(Throwable t) {
			String msg = "Unable to generate the XML for the object name '" +
						 (objectName != null ? objectName.toString() : "[null]") +
						 ".";
			logger.log(Level.WARNING, msg, t);
			return null;
		}
	
	}
	
	/**
	 * Updates the file xmi.bnd passed in with the endPointUri passed in.  
	 * @param xminBndFile the xmi.bnd file
	 * @param endPointUri the default Uri Prefix to update the file with
	 * @throws SCFException if there is an exception while updating the file
	 */	
	public static void dftUriUpdateXmi_bnd( String xminBndFile, String endPointUri ) throws SCFException
	{
		logger.info("Updating file '" + xminBndFile + "' with URI endpoint '" + endPointUri + "'");
		try {
			// get the file as a file
			File xmiBndFile = new File(xminBndFile);
			XMLDocument xmiBndDoc = new XMLDocument();
			
			//get the xmi bnd file and read it in
			DOMParser dp = new DOMParser();	
			dp.setValidationMode(0);
			dp.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
			dp.parse(xmiBndFile.toURL());
			
			// Get owner document
			xmiBndDoc = dp.getDocument();
			
			//normalize root node
			xmiBndDoc.getDocumentElement().normalize();
			logger.info("Root element " + xmiBndDoc.getDocumentElement().getNodeName());
			
			//get the "wsdescBindings" elements of the xmi.bnd
			NodeList concreteElementList = xmiBndDoc.getElementsByTagName("wsdescBindings"); 
			
			// create the unique id
			final long timeMillis = System.currentTimeMillis();
			// The id combines the current time with a non-negative random number so repeated
			// updates get distinct xmi:id values.
			long randomNumberSeed = (new Random()).nextLong();
			if ( randomNumberSeed < 0 )
			{
				randomNumberSeed = -randomNumberSeed;
			}
			final String timeMillisString = String.valueOf(timeMillis);
			final String randomNumberString = String.valueOf(randomNumberSeed);
			final String candidateID = timeMillisString + randomNumberString;
			String firstAttr	=	"xmi:id";
			
			// Only the first wsdescBindings element is updated; with none, item(0) is null and the
			// call fails into the SCFException below.
			Node concreteElement = concreteElementList.item(0);
			if (concreteElement.getNodeType() == Node.ELEMENT_NODE) {		
		     
	           //create the defaultEndpointURIPrefix tag to go into the node
				Element   defaultEndpointURIPrefixes;
				defaultEndpointURIPrefixes = xmiBndDoc.createElement("defaultEndpointURIPrefixes");
			    defaultEndpointURIPrefixes.setAttribute(firstAttr, "DefaultEndpointURIPrefix_"+candidateID);
			    defaultEndpointURIPrefixes.setAttribute("text", endPointUri);
				
			    //add it!
				concreteElement.appendChild(defaultEndpointURIPrefixes);
		    }	
			
			// write the document back to the file
			FileOutputStream fos = null;
			// The whole document is written back over the source file.
			xmiBndDoc.print( fos = new FileOutputStream(xmiBndFile) );	
			
		}catch (Exception e) {
			String errorMsg = "Failure to change the file '" + 
							   xminBndFile + "' and set the Endpoint URI '"
								+ endPointUri + "'";
			logger.log(Level.SEVERE, errorMsg + e.getMessage(), e);
			throw new SCFException(40001L, errorMsg, e);
		}
		logger.info("Updated file '" + xminBndFile + "' with Endpoint value '" 
				+ endPointUri + "'");
	}

	
	/**
	 * This will accept an xml file, a single element node name and return the first found.
	 * @param node should reference the type of element you want to find.
	 * @param fileName should reference the specific file to load into memory
	 * @return the found node, or null.
	 */
	public static XMLElement getSingleElementNode(String node, String fileName) {
		
		// the instance used to return
		DOMParser dp = null;
		
		// get nodes of the type specified by the node
		Node rn = null;
		
		try {
			// get and read the xml file in
			dp = new DOMParser();	
			dp.setValidationMode(0);
			dp.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
			dp.parse(new File(fileName).toURL());
			
			// find it, check it, return it
			rn = dp.getDocument().selectSingleNode("//" + node);	
			if (rn != null && rn.getNodeType() == Node.ELEMENT_NODE) {
				return (XMLElement)rn;
			}
			
			// we return null anyway.
			return null;
				
		}catch (Exception e){
			logger.finer("Unable to obtain XML document builder, unable to continue modifying web.xml " + e.getMessage());
			
			return null;
		}
	
	}
	
	/**
	 * Utility method to give the value of the child node.  In the case of
	 * nodes the children are in the formation of name=value.
	 * 
	 * 
	 * @param n the parent node with the children text values undeneath that we
	 *          wish to obtain the value of the requested nodename
	 * @param findnode the name of the child node to find it's value
	 * @return the text value of the node, "" if there is no such child node
	 *         or it doesn't contain a text value, or null if an error occurred.
	 */
	public static String getChildElementValue(Node n, String findnode){
		try{
			if (n == null){
				// no node to inquire
				return "";
			}
			
			Node firstNode = null;
			firstNode = n.getFirstChild();
			
			// find child node to look under
			while (firstNode != null && !firstNode.getNodeName().equals(findnode)){
				firstNode = firstNode.getNextSibling();
			} 
			
			if (firstNode == null || !firstNode.hasChildNodes()){
				return "";
			}
			
			firstNode = firstNode.getFirstChild();
			
			// Returns the first text child only; text after an intervening element is not joined.
			while (firstNode != null){
				if (firstNode.getNodeType() == Node.TEXT_NODE) {
					return firstNode.getNodeValue();
				}
				firstNode = firstNode.getNextSibling();
			}
			return "";
		}
		catch(Throwable t){
			return null;
		}
	}
	
	/**
	 * Utility method which will set the text value of the first child node
	 * with the given name within the parent node.  In the case of nodes the
	 * children are in the formation of name=value.
	 * 
	 * 
	 * @param n the parent node with the children text values underneath that we
	 *          wish to set the value of the requested nodename
	 * @param findnode the name of the child node to set it's value
	 * @param newvalue the new value to set the child node to
	 */
	public static void setChildElementValue(Node n, String findnode, String newvalue){
		try{
			if (n == null){
				// no node to inquire
				System.out.println("Element value is null.");
				return;
			}

			Node firstNode = null;
			firstNode = n.getFirstChild();
			
			// find child node to look under
			while (firstNode != null && !firstNode.getNodeName().equals(findnode)){
				firstNode = firstNode.getNextSibling();
			}

			if (firstNode != null && firstNode.hasChildNodes()) {
				
				// set every text node of the child
				Node nextNode = firstNode.getFirstChild();
				// Every direct text child gets the new value, so split text ends up with the value
				// repeated.
				while (nextNode != null) {
					if (nextNode.getNodeType() == Node.TEXT_NODE) {
						
						nextNode.setNodeValue(newvalue);							
						
						System.out.println("Set the text node value to '" 
								   + newvalue + "' for child element '" + findnode + "'");
					}					
					nextNode = nextNode.getNextSibling();
				} 
			}			
			return;
		}
		catch(Throwable t){
			System.out.println("Error occurred: " + t.getLocalizedMessage());
			return;
		}
	}

	/** Return an attribute's value for all elements matching a given tag.
	 * 
	 * @param parent the document to search
	 * @param tagName child element name under parent
	 * @param attrName name of the attribute to get
	 * @return an array list of String or null if none found
	 */
	static public ArrayList getElementValues(XMLElement parent, String tagName, String attrName){

		// storage 
		ArrayList rc = null;
		
		logger.finer("Attempting to get value (s) from children element(s) [" 
					 + tagName + "] attribute [" + attrName + "]");
		try {
			if (parent != null) {
				
				// this is what to search for
				NodeList children = parent.getElementsByTagName(tagName);				
				// No matches give null rather than an empty list; missing attributes give empty
				// strings in the list.
				if (children.getLength() != 0) {
					
					// allocate
					rc = new ArrayList();
					for (int x = 0; x < children.getLength(); x++) {
						rc.add(((XMLElement)children.item(x)).getAttribute(attrName));
					}					
				}				
			}			
		}
		// no error
		catch (Throwable t) { /* ignored */ }
		
		logger.finer("Completed getting values from children element(s) [" 
				 + tagName + "] attribute [" + attrName + "]");
		
		return rc;
	}
	
	/**
	 * This method will take in an XMLElement and add whatever it has under 
	 * it to a calling files element
	 * @param nodeToAdd what we want to add
	 * @param fileToChange the fileName to change
	 * @param parentNodeName the node that will be the parent of nodeToAdd
	 * @param insertBeforeTag the name of the tag to insert before (sibling)
	 * it defaults to just adding at the end if == null
	 * @returns true if it was sucessfull false otherwise.
	 */
	public static boolean addNodeSubElements(XMLElement nodeToAdd, 
			String fileToChange, String parentNodeName, String insertBeforeTag){
		
		logger.info("Adding nodes to file '" + fileToChange + "'");
		
		try{
			
			DOMParser fileToHandle;
			Node tempNode;
			
			//get xml file
			fileToHandle = new DOMParser();  
			fileToHandle.setValidationMode(0);
			fileToHandle.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
			fileToHandle.parse(new File(fileToChange).toURL());  
			
			// get the readied file
			XMLDocument readiedFile = fileToHandle.getDocument();
			
			// import the node into the document
			Node importedNode = readiedFile.importNode(nodeToAdd, true);
			
			// for the use of the insert ref method
			NodeList insertBeforeNode = null;
			
			// this will hold a reference to the insert before node
			Node foobarNodeReference = null;
			
			if (insertBeforeTag != null){
				insertBeforeNode = readiedFile.getElementsByTagName(insertBeforeTag);

				if (insertBeforeNode != null && 
						insertBeforeNode.getLength() > 0){
				
					// The first element with that tag anywhere in the file is used; insertBefore
					// requires it to be a child of the parent element.
					foobarNodeReference = insertBeforeNode.item(0);
				}
			}
		
			// get the root node
			tempNode = readiedFile.getFirstChild();
			
			// find the first top level element with the parent name
			while (tempNode != null){
				
				if (tempNode.getNodeType() == Node.ELEMENT_NODE &&
						parentNodeName.equals(tempNode.getNodeName())) {
					
					// got it - now append the children
					NodeList nodesToAdd = importedNode.getChildNodes();

					// copy the children first, moving them changes the live list
					Node[] childNodes = new Node[nodesToAdd.getLength()];
					for (int ii = 0; ii < childNodes.length; ii++){
						childNodes[ii] = nodesToAdd.item(ii);
					}
					
					for (int ii = 0; ii < childNodes.length; ii++){
						
						Node currentNode = childNodes[ii];
						
						if (currentNode.getNodeType() == Node.ELEMENT_NODE){
							
							logger.info("Adding node to file '" + fileToChange + "'");
							
							// only element nodes are added
							if (foobarNodeReference != null){
								tempNode.insertBefore(currentNode, foobarNodeReference);
							} else {
								tempNode.appendChild(currentNode);
							}							
							
						} else {
							logger.finest("Not adding node:\nNode type is '" + currentNode.getNodeType() + 
									"' Node name is '" + currentNode.getNodeName() +
							"'");
						}
						
					}
					break;
				}
				tempNode = tempNode.getNextSibling();
			}		
			
			// write the document back to the file
			OutputStream outStream = null;
			try {
				// The file is rewritten even when no parent element matched.
				outStream = new FileOutputStream(fileToChange);	
			    readiedFile.print(outStream);				
				logger.info("Saved updated file '" + fileToChange + "'");
			}
			finally {
				
				try {
					// flush and close
					outStream.close();	
				}
				catch (Throwable t) { /* ignored */ }	
			}
			//successfull return true
			return true;
			
		} catch (Exception e) {
			System.out.println("Unable to obtain XML document builder, unable to continue modifying web.xml " + e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * Checks whether the targetType property of the j2eeServer ObjectName
	 * passed in contains the given String.
	 * @param j2eeServer j2eeServer ObjectName containing the property 
	 *        targetType
	 * @param targetType	String to look for in the targetType property
	 * @return true if the targetType from the j2eeServer contains targetType,
	 * false otherwise
	 */
	public static boolean compareTargetType(String j2eeServer, String targetType) {
	  logger.finer("Entering E1AgentUtils.compareTargetType with j2eeServer set to " +
	               j2eeServer + " and str set to " + targetType);
	  
	  String keyPropVal = null;
	  ObjectName j2eeServerObjName = null;
	  
	  try {
	    j2eeServerObjName = new ObjectName(j2eeServer);
	    keyPropVal = j2eeServerObjName.getKeyProperty("targetType");
	  }
	  catch (MalformedObjectNameException e) {
	    logger.severe("Invalid j2eeServer object passed to E1AgentUtils.compareTargetType, the exception is " + 
	                   e.getMessage());
	    return false;
	  }
	  
	  // The property text must contain targetType, so "dev" also matches "devtest"; a missing
	  // property gives false.
	  if (keyPropVal != null && keyPropVal.indexOf(targetType) != -1) {
	    logger.finer("compareTargetType returning true for targetType=" + targetType);
	    return true;
	  } else {
	    logger.finer("compareTargetType returning false for targetType=" + targetType);
	    return false;
	  }
	}

	/**
	 * Joins the non-null Strings of the array passed in, separated by the
	 * delimeter.
	 * @param tosplit the array containing the Strings to join
	 * @param delimeter the string to put between the Strings
	 * @return String containing all of the non-null Strings. This can
	 * be broken up later on based off of the delimeter passed in.
	 */
	public static String joinStringArray(String[] tosplit, String delimeter){
		StringBuffer toproc = new StringBuffer(1024);
		
		// Null entries are skipped without leaving empty delimiters: {"a", null, "b"} with ","
		// gives "a,b".
		for (int ii = 0; ii < tosplit.length; ii++) {
			if (tosplit[ii] != null) {
				if (toproc.length() > 0) {
					toproc.append(delimeter);
				}
				
				toproc.append(tosplit[ii]);
			}
		}
		
		return toproc.toString();
	}

	/**
	 *  A class for extracting information from child processes. Should not be
	 *  used to obtain a large amount of data send to the stdout or stderr since
	 *  this data accumulates in a StringBuffer. 
	 */
	public static class CommandLineReader
	{
		
		// the lines
		ArrayList lines = new ArrayList();

		// the raw out
		StringBuffer stdoutBuffer = new StringBuffer();

		// raw error
		StringBuffer errorBuffer = new StringBuffer();

		// the command we ran
		String[] command = null;

		// returncode
		int exitCode = -2;

		/** 
		 * Disallow this constructor, use CommandLineReader.getInstance().
		 */
		private CommandLineReader()
		{
			// empty
		}


		/**
		 * Get instance method, return the results
		 * 
		 * @param cmd command to run
		 * @return the command read with the results from calling run(cmd)
		 */
		public static CommandLineReader getInstance(String[] cmd)
		{
			// the __command line reader
			CommandLineReader clr = new CommandLineReader();

			// run it
			clr.run(cmd);

			// return the results
			return clr;
		}

		
		/**
		 * Factory method for the WlstExecTask. 
		 * @param cmd a string[] containing the wlst call to execute. 
		 * @param environment some special environment variables used to control the execution - null for none.
		 * @param wd the working directory or null for the current directory.
		 * @return the CommandLineReader instance 
		 */
		public static CommandLineReader getWlstInstance(String[] cmd, Map environment, String wd) {
			
			// the __command line reader
			CommandLineReader clr = new CommandLineReader();
	
			// run it
			clr.run(cmd, environment, wd);
	
			// log the command that was run
			StringBuffer sb = new StringBuffer();
			// The command is logged after it has run.
			for (int ii = 0; ii < cmd.length; ii++) {
				if (ii == 0) {
					sb.append(cmd[ii]);					
				}
				else {
					sb.append(" " + cmd[ii]);
				}
			}
			
			logger.finest("Command to run: '" + sb.toString() + "'");
			
			return clr;
		}
		
		/** 
		 * Factory method that runs the command with a time limit.
		 *
		 * @param cmd array of command arguments to pass into the run
		 * @param environment environment variables for the process
		 * @param wd working directory; null for the current directory
		 * @param timeout how long to wait for the command, in milliseconds
		 * @return the CommandLineReader instance
		 * */
		public static CommandLineReader getWlstInstance(String[] cmd, Map environment, String wd,
					 long timeout)
		{
			// the __command line reader
			CommandLineReader clr = new CommandLineReader();

			// run it
			clr.run(cmd, environment, wd, timeout);

			// return the results
			return clr;
		}
		

		/**
		 * Run a command line and store its output. The process inherits the
		 * current environment.
		 *
		 * @param cmd array of command arguments to pass into the run
		 * @param environment environment variables for the process
		 * @param wd working directory; null for the current directory
		 * @return int the exit status of the command
		 */
		public int run(String[] cmd, Map environment, String wd)
		{

			// need something to execute
			if (cmd == null)
			{
				logger.warning(
						"No command to process. Command value is NULL.");
				return -1;
			}
			this.command = cmd;
			
			// start the process, get in and err streams
			Process p = null;
			
			try
			{
				ProcessBuilder pb = new ProcessBuilder(cmd);	
				// This form keeps the agent's own environment for the child process.
				pb.environment();
				if (environment != null)
				{
					pb.environment().putAll(environment);
				}
                if (wd != null)
                {
                        pb.directory(new File(wd));
                }
				p = pb.start();
			}
			catch (IOException io)
			{
				p = null;
				return -1;
			}

			// start the stream reader
			StreamHandler s_in = new StreamHandler("stdout", p.getInputStream());
			StreamHandler s_err = new StreamHandler("stderr", p.getErrorStream());

			// start listening on other date streams
			s_in.start();
			s_err.start();

			// wait for process to end, get message stream
			try
			{
				// The reader threads are given 5 seconds each to drain output after the process
				// ends; whatever they collected by then is kept.
				exitCode = p.waitFor();

				long timeout = 5000L;
				s_in.getThread().join(timeout);
				s_err.getThread().join(timeout);
			}
			// process did not end, exit abnormally
			catch (InterruptedException ie)
			{
				p = null;
				return -1;
			}

			// process the results
			stdoutBuffer = s_in.getBuffer();
			errorBuffer = s_err.getBuffer();
			

			// return the exit code
			return exitCode;
		}

		 /**
		 * Run a command line and store its output and err. The environment of
		 * the process is cleared before it starts.
		 * @param cmd String [] array of command arguments to pass into the run
		 * @param environment Map of environment variables for the process
		 * @param wd String working directory
		 * @param timeout long how long to wait for the process, in milliseconds
		 * @return int the exit status of the command
		 * */
		public int run(String[] cmd, Map environment, String wd, long timeout)
		{
			
			// need something to execute
			if (cmd == null)
			{
				logger.warning("No command to process. Command value is NULL.");
				return -1;
			}
			
			// this is set here.
			this.command = cmd;
			Process p = null;
			
			try
			{
				ProcessBuilder pb = new ProcessBuilder(cmd);		
				// This form starts the child with an empty environment.
				pb.environment().clear();
				if (environment != null)
				{
					pb.environment().putAll(environment);
				}
	            if (wd != null)
	            {
	                    pb.directory(new File(wd));
	            }
				p = pb.start();
			}
			catch (IOException io)
			{
				p = null;
				return -1;
			}

			// start the stream reader
			StreamHandler s_in = new StreamHandler("stdout", p.getInputStream());
			StreamHandler s_err = new StreamHandler("stderr", p.getErrorStream());

			// start listening on other date streams
			s_in.start();
			s_err.start();
			
			// a worker to wait
			Worker worker = new Worker(p);
			worker.start();

			// wait for process to end, get message stream
			try
			{
				
				// this is a bit more sane.
				worker.join(timeout);
					
				// Null value indicates we timed out:
				Integer retVal = worker.getExitValue();
				if (retVal == null) {
					String msg = "The command [" + this.command.toString() + "] timed out.";
					logger.warning(msg);	
					throw new Exception(msg);
				}
				exitCode = retVal.intValue();
				
				// this is what really happened.
				long timeout2 = 5000L;
				s_in.getThread().join(timeout2);
				s_err.getThread().join(timeout2);
			}
			// process did not end, exit abnormally
			catch (Exception ie)
			{
				// stop waiting for the process
				worker.interrupt();
				p.destroy();
				// The caller's interrupt flag is restored only when this thread was interrupted.
				if (ie instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
				}
				
			}

			// process the results
			stdoutBuffer = s_in.getBuffer();
			errorBuffer = s_err.getBuffer();

			// return the exit code
			return exitCode;
		}


		/**
		 * Run a command line and store its output
		 * 
		 * @param cmd String [] array of command arguments to pass into the run
		 * @return int the exit status of the command
		 */
		public int run(String[] cmd)
		{
			this.command = cmd;
			// get the java runtime and execute the command, get in and err
			// streams
			Process p = null;
			try
			{
				Runtime runTime = Runtime.getRuntime();
				p = runTime.exec(cmd);
			}
			catch (IOException io)
			{
				p = null;
				return -1;
			}

			// start the stream reader
			StreamHandler s_in = new StreamHandler("stdout", p.getInputStream());
			StreamHandler s_err = new StreamHandler("stderr", p.getErrorStream());

			// start listening on other date stream
			s_in.start();
			s_err.start();

			// wait for process to end, get message stream
			try
			{
				exitCode = p.waitFor();
				// This form waits for both readers with no limit, so it returns only after both
				// streams reach end of file.
				s_in.getThread().join();
				s_err.getThread().join();
			}
			// process did not end, exit abnormally
			catch (InterruptedException ie)
			{
				p = null;
				return -1;
			}
			
			
			// process the results
			stdoutBuffer = s_in.getBuffer();
			errorBuffer = s_err.getBuffer();

			return exitCode;
		}

		
		/**
		 * Return the content of stdout as a String
		 * 
		 * @return String the content of stdot as a String
		 */
		public String getStdout()
		{
			return stdoutBuffer.toString();
		}

		
		/**
		 * Return the content of stderr as a String
		 * 
		 * @return String the content of stderr as a String
		 */
		public String getStderr()
		{
			return errorBuffer.toString();
		}

		
		/**
		 * Return the content of stdout as lines in a String[]
		 * 
		 * @return String[] the content of stdot as lines in a String[]
		 */
		public String[] getStdoutAsArray()
		{

			// Always yields at least one element, [""] for empty output.
			return stdoutBuffer.toString().split("\n");
		}

		
		/**
		 * Return the content of stderr as lines in a String[]
		 * 
		 * @return String the content of stderr as lines in a String[]
		 */
		public String[] getStderrAsArray()
		{
			return errorBuffer.toString().split("\n");
		}

		
		/**
		 * Returns the exit code from the process that was just executed
		 * 
		 * @return int the exit code
		 */
		public int getExitCode()
		{
			return exitCode;
		}

		
		/**
		 * Private class used to read bytes from the buffer and populate the
		 * buffer. <strong>Don't instantiate by hand</strong>. Although <code>
		 * in and err</code> should be interlaced to avoid overflow, the chance
		 * that both streams are the exact same size is probably very small. To
		 * save time, we get one, then the other.
		 */
		private class StreamHandler implements Runnable
		{

			// the name of the log process - just used in the thread naming
			// convention.
			String name;

			// input stream reader
			InputStream outputSource;

			// the thread used to read the data
			Thread thread;

			// the collected output
			StringBuffer buffer = new StringBuffer();

			/**
			 * Create a StreamHandler particular to the name passed in
			 * 
			 * @param name the thread name
			 * @param outputSource src data
			 */
			public StreamHandler(String name, InputStream outputSource)
			{
				this.name = name;
				this.outputSource = outputSource;
			}

			
			/** 
			 * Start the thread that is running. 
			 */
			public void start()
			{
				// create the thread and run
				thread = new Thread(this);
				
				// set as daemon thread
				thread.setDaemon(true);
				thread.setName("ProcessStreamReader-" + this.name);
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				thread.start();
			}

			
			/**
			 * Get the buffer containing all the data resulting from
			 * InputSource.read
			 * 
			 * @return StringBuffer error and in
			 */
			public StringBuffer getBuffer()
			{
				return buffer;
			}


			/**
			 * Get the thread running this handler
			 *
			 * @return Thread the thread currently processing
			 */
			public Thread getThread() 
			{
				return thread;
			}
			
			
			/* Read it and spit out the results */
			public void run()
			{
				// open a stream and run
				try
				{
					// read it
					InputStreamReader inSReader = new InputStreamReader(outputSource);
					BufferedReader bufReader = new BufferedReader(inSReader);

					// read it
					String temp = null;
					// readLine strips the line terminators, so each collected line is followed
					// by "\n" for getStdoutAsArray to split on.
					while ((temp = bufReader.readLine()) != null)
					{
						// collect the line
						buffer.append(temp).append('\n');
					}
					// Reading both streams on their own threads keeps the child from blocking when
					// one pipe fills up.
					outputSource.close();
				}
				// NOTE: we can't do anything about exceptions here
				catch (Exception e)
				{}
			}
		}
	}
	
	/** Waits for a process so that CommandLineReader can bound the wait with a
	 * timeout. **/
	private static class Worker extends Thread {
	    private final Process process;
	    private int exitCode;
	    private Integer exitValue = null;
	    Worker(Process process) {
	        this.process = process;
	    }
	    
	    public Integer getExitValue() {
	        return exitValue;
	    }
	    
	    public void run() {
	        try {
	        	exitCode = process.waitFor();
	        	// exitValue stays null until the process ends, which is how a timeout is
	        	// recognised.
	        	exitValue = new Integer(exitCode);
	        } catch (InterruptedException ignore) {
	            return;
	        }       
	    }
	    
	}

	/**
	 * <p>
	 * ClassLoader used to load J2EE deployable resources (jars, wars, ears, and
	 * rars) and their dependent libraries, indicated by a "Class-Path" entry in
	 * the manifest. All sub-jars are evaluated recursively.
	 * </p>
	 * <p>
	 * Note that resources are cached as each level of evaluation is made, such
	 * that each resource is evaluated at most once to determine one of its
	 * dependent libraries.
	 * </p>
	 *
	 */
	public static class JarURLLoader extends URLClassLoader
	{


		/** The set of URLs that we track to prevent infinite recursion */
		private HashSet urls = new HashSet();

		public JarURLLoader(URL[] urls, ClassLoader parent)
		{
			// Every URL given is evaluated for Class-Path dependencies after being registered with
			// the parent class.
			super(urls, parent);

			for (int i = 0; i < urls.length; i++)
			{
				evaluteJar(urls[i]);
			}
		}

		
		/**
		 * Adds the libraries named in the Class-Path manifest entry of the
		 * given JAR to this loader, recursively.
		 */
		protected void evaluteJar(URL jarLocation)
		{
			logger.log(Level.FINE, "Evaluting JAR file '" + jarLocation.toString() + "'.");
			
			// this is the JAR manifest
			Manifest mf = null;

			// build the jar: URL of the archive
			StringBuffer urls = new StringBuffer(jarLocation.toExternalForm().length() + 20);

			// this seems to be the formula to accessing jar resources.
			urls.append("jar:").append(jarLocation.toExternalForm()).append("!/");

			try
			{
				// jar URL
				URL jarURI = new URL(urls.toString());

				mf = ((JarURLConnection) jarURI.openConnection()).getJarFile().getManifest();

				// responsible for telling the classpath the order the jars should
				// be linked.
				StringTokenizer st = null;
				if (mf != null)
				{
					Attributes attrSet = mf.getMainAttributes();
					if (attrSet != null)
					{
						String cp = attrSet.getValue(Attributes.Name.CLASS_PATH);
						if (cp != null)
						{
							// Class-Path entries are space-separated and resolved relative to the
							// jar that names them, so "lib/a.jar" next to /x/app.jar gives
							// /x/lib/a.jar.
							st = new StringTokenizer(cp, " ");
							while (st.hasMoreElements())
							{
								String rawURL = st.nextToken();
								try
								{
									URL finalURL = new URL(jarLocation, rawURL);
									// The set of seen URLs stops cycles between jars that
									// reference each other; a URL given to the constructor is not
									// in it.
									if (!this.urls.contains(finalURL))
									{
										// track that we added this so we don't do this again
										this.urls.add(finalURL);
										
										logger.log(Level.FINE, "JarURLClassLoader : adding URL '" + finalURL.toString() + "' to classpath.");
										addURL(finalURL);
										
										// evaluate the dependencies of the added library
										evaluteJar(finalURL);
									}
								} catch (Throwable t)
								{
									// can't really do anything on this failure.
								}
							}
						}

					}

				}

			} catch (Throwable t)
			{
			}
		}
	}
}
