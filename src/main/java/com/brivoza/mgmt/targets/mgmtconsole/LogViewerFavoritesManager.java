/*
 * Keeps per-user and public log viewer favorites in one XML document. The document is loaded from
 * an encrypted file in the console's config directory on registration and written back before
 * deregistration. Each favorite element carries userName and name attributes and a copy of a log
 * filter element, and the owner *PUBLIC makes a favorite visible to every user. The document stays
 * null until postRegister loads it, so the other public methods need registration to have
 * completed.
 */
package com.brivoza.mgmt.targets.mgmtconsole;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogViewerFavoritesManager implements MBeanRegistration
{
	@SuppressWarnings( "hiding" )
	private static final Logger logger = Logger.getLogger(LogViewerFavoritesManager.class.getName());
	ManagementConsole theConsole = null;
	XMLDocument saveFile = null;
	/**
	 * Holds the error from the latest saveFavorites call, or null when that write succeeded.
	 */
	private Throwable saveFailure = null;

	private ObjectName objectName = null;
	private MBeanServer mBeanServer = null;

	public LogViewerFavoritesManager( ManagementConsole theConsole )
	{
		this.theConsole = theConsole;
	}

	public ObjectName preRegister( MBeanServer mBeanServer, ObjectName objectName )
	{
		this.mBeanServer = mBeanServer;
		this.objectName = objectName;

		return this.objectName;
	}

	public void postRegister( Boolean registrationDone )
	{
		if (registrationDone)
			loadFavorites();
	}

	public void preDeregister()
	{
		saveFavorites();
	}

	public void postDeregister()
	{
		mBeanServer = null;
		objectName = null;
	}

	private void loadFavorites()
	{
		File favoritesFile = new File(theConsole.getConfigDir(), "log-viewer-favorites.sxml");
		// A missing file is treated as a first run: an empty log-viewer-favorites root is created
		// and written straight away, so the file exists after a successful write.
		if (!favoritesFile.exists())
		{
			saveFile = new XMLDocument();
			saveFile.appendChild(saveFile.createElement("log-viewer-favorites"));
			saveFavorites();
			return;
		}

		logger.log(Level.FINE, "Reading the log file viewer favorites to {0}", favoritesFile.getAbsolutePath());

		InputStream input = null;
		try
		{
			// The file is stored encrypted, so the stream is decrypted through E1Agent before
			// parsing.
			input = E1Agent.decrypt(new FileInputStream(favoritesFile));
			DOMParser parser = new DOMParser();
			parser.parse(input);
			saveFile = parser.getDocument();
		}
		catch (Throwable t)
		{
			// A read failure is logged and leaves an empty document so later calls still have a
			// document.
			logger.log(Level.WARNING, "Unable to read the log file viewer favorites.", t);
			saveFile = new XMLDocument();
			saveFile.appendChild(saveFile.createElement("log-viewer-favorites"));
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (Throwable t)
			{}
		}
	}

	public String[] listFavorites( String username )
	{
		List favoriteList = new ArrayList();
		NodeList favorites = saveFile.getElementsByTagName("favorite");
		for (int i = 0; i < favorites.getLength(); i++)
		{
			XMLElement favorite = (XMLElement) favorites.item(i);
			String owner = favorite.getAttribute("userName");
			String name = favorite.getAttribute("name");
			// Elements missing either attribute are skipped. A favorite is listed when its owner
			// is *PUBLIC or equals the given user, so a null user sees only public ones.
			if ((owner == null) || (name == null))
			{
				continue;
			}

			if (("*PUBLIC".equals(owner)) || ((username != null) && (username.equals(owner))))
				favoriteList.add(name);
		}
		return (String[]) favoriteList.toArray(new String[favoriteList.size()]);
	}

	public XMLDocument findfavorite( String theUser, String theName )
	{
		NodeList favorites = saveFile.getElementsByTagName("favorite");
		for (int i = 0; i < favorites.getLength(); i++)
		{
			XMLElement favorite = (XMLElement) favorites.item(i);
			String owner = favorite.getAttribute("userName");
			String favoriteName = favorite.getAttribute("name");
			if ((owner == null) || (favoriteName == null))
			{
				continue;
			}

			// Matches on exact name, and on an owner that is *PUBLIC or equal to theUser; the
			// first match in document order wins.
			if ((!favoriteName.equals(theName)) || ((!"*PUBLIC".equals(owner)) && (!owner.equals(theUser))))
				continue;
			// The loop starts at the matched favorite, which is an element, so it returns on the
			// first pass. The result is a new document whose root is a deep copy of that favorite,
			// leaving the stored document untouched.
			for (Node favoriteNode = favorites.item(i); favoriteNode != null; favoriteNode = favoriteNode.getNextSibling())
			{
				if (favoriteNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				XMLDocument newDoc = new XMLDocument();
				newDoc.appendChild(newDoc.importNode(favoriteNode, true));
				return newDoc;
			}
		}

		return null;
	}

	public void addFavorite( String user, String name, XMLElement logFilterNode ) throws SCFException
	{
		NodeList favorites = saveFile.getElementsByTagName("favorite");
		for (int i = 0; i < favorites.getLength(); i++)
		{
			XMLElement favorite = (XMLElement) favorites.item(i);
			String favoriteName = favorite.getAttribute("name");
			// Names must be unique across all users, so a name already used by anyone, public or
			// private, is refused with error code 106.
			if ((favoriteName != null) && (favoriteName.equals(name)))
			{
				String errMsg = "Unable to add the log file viewer favorite with name '" + name + "';  a favorite with that name already exists.";
				logger.log(Level.WARNING, errMsg);
				throw new SCFException(106L, errMsg);
			}
		}

		XMLElement favorite = (XMLElement) saveFile.createElement("favorite");
		favorite.setAttribute("userName", user);
		favorite.setAttribute("name", name);
		// The element is attached before the write, so if saving fails it stays in the in-memory
		// document while the exception below reports that the file was not updated.
		saveFile.getDocumentElement().appendChild(favorite);
		favorite.appendChild(saveFile.importNode(logFilterNode, true));
		saveFavorites();
		if (saveFailure != null)
			throw new IllegalStateException("Unable to save the log file viewer favorites.", saveFailure);
		logger.log(Level.INFO, "Saved the log file viewer favorite for user {0} with name {1}", new Object[] { user, name });
	}

	public void removeFavorite( String theUser, String theName ) throws SCFException
	{
		NodeList favorites = saveFile.getElementsByTagName("favorite");
		for (int i = 0; i < favorites.getLength(); i++)
		{
			XMLElement favorite = (XMLElement) favorites.item(i);
			String name = favorite.getAttribute("name");
			String user = favorite.getAttribute("userName");
			// Only a favorite whose owner equals theUser exactly is removed, so a *PUBLIC favorite
			// goes only when theUser is *PUBLIC; the loop stops after the first match.
			if (((user != null) && (user.equals(theUser))) && ((name != null) && (name.equals(theName))))
			{
				favorite.getParentNode().removeChild(favorite);
				break;
			}
		}
		// The file is rewritten even when nothing matched.
		saveFavorites();
		if (saveFailure != null)
			throw new IllegalStateException("Unable to save the log file viewer favorites.", saveFailure);
	}

	public XMLDocument getFavoritesDocument()
	{
		XMLDocument newDoc = null;
		// Copying under the same lock as saveFavorites keeps the copy and a file write from
		// overlapping, and the deep copy can be changed without touching the stored document.
		synchronized (saveFile)
		{
			newDoc = new XMLDocument();
			newDoc.appendChild(newDoc.importNode(saveFile.getDocumentElement(), true));
		}

		return newDoc;
	}

	private void saveFavorites()
	{
		File file = new File(theConsole.getConfigDir(), "log-viewer-favorites.sxml");
		logger.log(Level.FINE, "Saving the log file viewer favorites to {0}", file.getAbsolutePath());
		synchronized (saveFile)
		{
			OutputStream outStream = null;
			// Cleared before each attempt so a caller checking saveFailure afterwards sees only
			// this write's outcome.
			saveFailure = null;
			try
			{
				outStream = E1Agent.encrypt(new FileOutputStream(file));
				saveFile.print(outStream);
				outStream.flush();
				logger.log(Level.FINE, "Saved the log file viewer favorites to {0}", file.getAbsolutePath());
			}
			catch (Throwable t)
			{
				// Save failures are logged at FINE and recorded so callers can report that the
				// change was not persisted.
				logger.log(Level.FINE, "Unable to save the log file viewer favorites.", t);
				saveFailure = t;
			}
			finally
			{
				try
				{
					outStream.close();
				}
				catch (Throwable t)
				{}
			}
		}
	}
}
