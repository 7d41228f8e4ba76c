/*
 * Holds application settings as strings keyed by the name constants, with user overrides persisted
 * through Hibernate layered over a fixed table of defaults. Reads check the override table first
 * and fall back to the default. Typed getters parse integers, booleans and "first,second" pairs
 * from that string. setPreference accepts only names that have a default, records the override,
 * and writes it at once unless startBatchSave has deferred writing until endBatchSave. Until load
 * runs, reads return only defaults, and any new override is created as a fresh object with no id.
 */
package com.briteria.data;

import com.briteria.Logger;
import com.briteria.persistence.HibernateUtil;
import com.briteria.persistence.BriteriaPersistenceException;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class Preferences {
	
	public static final String ADGENTA_CLIENT_ID = "AdgentaClientId";
	public static final String ADGENTA_DEFAULT_DESIGN = "AdgentaDefaultDesign";
	public static final String ADVERTISING_USE_DEFAULT = "AdvertisingUseDefault";
	public static final String BLOG_MANAGER_AT_STARTUP = "BlogManagerAtStartup";	
	public static final String BLOG_MANAGER_DIMENSION = "BlogManagerDimension";
	public static final String BLOG_MANAGER_POSITION = "BlogManagerPosition";
	public static final String CHECK_FOR_UPDATES = "CheckForUpdates";
	public static final String DROP_PAD_DOUBLECLICK = "DropPadDoubleClick";
	public static final String DROP_PAD_ONTOP = "DropPadOnTop";	
	public static final String DROP_PAD_POSITION = "DropPadPosition"; 
	public static final String DROP_PAD_VISIBLE = "DropPadVisible";	
	public static final String INITIAL_SYNCHRONIZATION_SIZE = "InitialSyncSize";
	public static final String PING_ENABLED = "PingEnabled";
	public static final String PING_URLS = "PingUrls";	
	public static final String POST_EDITOR_AT_STARTUP = "PostEditorAtStartup";	
	public static final String POST_EDITOR_DIMENSION = "PostEditorDimension";
	public static final String POST_EDITOR_KEEP_OPEN = "PostEditorKeepOpen";
	public static final String POST_EDITOR_P_ON_ENTER = "PostEditorPOnEnter";
	public static final String POST_EDITOR_POSITION = "PostEditorPosition";
	public static final String POST_EDITOR_SPELLCHECK_AUTO = "PostEditorSpellcheckAuto";
	public static final String POST_EDITOR_SPELLCHECK_WARN = "PostEditorSpellcheckWarn";
	public static final String POST_EDITOR_TAGLINE = "PostEditorTagline";
	public static final String POST_EDITOR_WARN_ON_POST = "PostEditorWarnOnPost";
	public static final String TIMEZONE = "Timezone";
	
	/**
	 * While true, setPreference only changes memory; endBatchSave resets it and writes every
	 * override in one transaction.
	 */
	private boolean batchSave;
	
	/**
	 * Besides supplying fallback values, this table decides which names are valid, through
	 * preferenceExists.
	 */
	private Properties defaultPreferences = new Properties();
	
	/**
	 * Maps a name to its Preference, holding only loaded or user-set names; these same objects are
	 * handed to Hibernate, so changing one's value changes what the next save writes.
	 */
	private Hashtable userPreferences;
	
	public Preferences() {		
		setDefaultPreferences();
		userPreferences = new Hashtable();
	}
	
	private void setDefaultPreferences() {
		defaultPreferences.setProperty(ADGENTA_CLIENT_ID, "");
		defaultPreferences.setProperty(ADGENTA_DEFAULT_DESIGN,
									   "364,70,ffffff,000000,000000,ffffff,0000ff,0000ff,000000,0000ff,false,false");
		defaultPreferences.setProperty(ADVERTISING_USE_DEFAULT, "true");
		defaultPreferences.setProperty(BLOG_MANAGER_AT_STARTUP, "true");
		// Sizes and positions are stored as "first,second" text; for example, "800,600" becomes a
		// Dimension with width 800 and height 600 in getDimension.
		defaultPreferences.setProperty(BLOG_MANAGER_DIMENSION, "800,600");
		defaultPreferences.setProperty(BLOG_MANAGER_POSITION, "70,70");
		defaultPreferences.setProperty(CHECK_FOR_UPDATES, "false");
		defaultPreferences.setProperty(DROP_PAD_DOUBLECLICK, "editor");
		defaultPreferences.setProperty(DROP_PAD_ONTOP, "true");
		defaultPreferences.setProperty(DROP_PAD_POSITION, "0,70");
		defaultPreferences.setProperty(DROP_PAD_VISIBLE, "false");
		defaultPreferences.setProperty(INITIAL_SYNCHRONIZATION_SIZE, "10");
		defaultPreferences.setProperty(PING_ENABLED, "true");
		// Several addresses share one value, separated by a single space.
		defaultPreferences.setProperty(PING_URLS, "http://ping.pingservice.example http://rpc.technorati.com/rpc/ping");		
		defaultPreferences.setProperty(POST_EDITOR_AT_STARTUP, "false");
		defaultPreferences.setProperty(POST_EDITOR_DIMENSION, "800,600");
		defaultPreferences.setProperty(POST_EDITOR_KEEP_OPEN, "true");
		defaultPreferences.setProperty(POST_EDITOR_P_ON_ENTER, "true");
		defaultPreferences.setProperty(POST_EDITOR_POSITION, "50,50");
		defaultPreferences.setProperty(POST_EDITOR_SPELLCHECK_AUTO, "false");
		defaultPreferences.setProperty(POST_EDITOR_SPELLCHECK_WARN, "false");
		defaultPreferences.setProperty(POST_EDITOR_TAGLINE, "true");
		defaultPreferences.setProperty(POST_EDITOR_WARN_ON_POST, "false");		
		defaultPreferences.setProperty(TIMEZONE, "GMT");
	}

	public boolean preferenceExists(String name) {
		// Validity depends only on the default table, so a loaded row whose name has no default
		// still reports false here.
		return defaultPreferences.getProperty(name) != null;
	}
	
	public String getString(String name) {
		String result = null;
		// An override wins over the default: after setting PostEditorPosition to "120,80", this
		// returns "120,80" instead of "50,50". An unknown name gives null.
		Preference pref = (Preference)userPreferences.get(name);
		if (pref == null) {
			result = defaultPreferences.getProperty(name);
		} else {
			result = pref.getValue();
		}
		return result;
	}
	
	public Integer getInteger(String name) {
		String value = this.getString(name);
		if (value == null) return null;
		// Non-numeric text makes the Integer constructor throw NumberFormatException.
		return new Integer(value);
	}
	
	public Dimension getDimension(String name) {
		String value = this.getString(name);
		if (value == null) return null;
		// The first part becomes the width and the second the height; a value without a comma
		// leaves too few parts for the second index.
		String[] points = value.split(",");
		return new Dimension(Integer.parseInt(points[0]),
					         Integer.parseInt(points[1]));
	}

	public Point getPoint(String name) {
		String value = this.getString(name);
		if (value == null) return null;
		String[] points = value.split(",");
		return new Point(Integer.parseInt(points[0]),
					     Integer.parseInt(points[1]));
	}
	
	public Boolean getBoolean(String name) {
		String value = this.getString(name);
		if (value == null) return null;
		// The Boolean string constructor yields true only for "true" in any letter case, so "yes"
		// reads as false.
		return new Boolean(value);
	}

	public void startBatchSave() {
		batchSave = true;
	}
	
	public void endBatchSave() {
		// The guard makes a call without a matching startBatchSave do nothing, opening no
		// transaction.
		if (batchSave) {
			batchSave = false;
			saveAll();
		}
	}
	
	public String setPreference(String name, String value) {
		// An unknown name is ignored: nothing is stored and null is returned.
		if (!this.preferenceExists(name)) return null;
		Preference pref = (Preference)userPreferences.get(name);
		String oldValue = null;
		if (pref != null) {
			oldValue = pref.getValue();
			pref.setValue(value);
		} else {
			// On the first override of a name, the default is reported as the old value, and the
			// new Preference has no id, so saving inserts it.
			oldValue = defaultPreferences.getProperty(name);
			pref = new Preference(name, value);
			userPreferences.put(name, pref);
		}
		if (!batchSave) save(pref);
		return oldValue;
	}
	
	public Dimension setPreference(String name, Dimension value) {
		// For example, Dimension(1024,768) is stored as "1024,768", and the previous string is
		// parsed back into the returned Dimension.
		String dimensionString = value.width + "," + value.height;
		String oldValue = this.setPreference(name, dimensionString);
		String[] points = oldValue.split(",");
		return new Dimension(Integer.parseInt(points[0]),
						     Integer.parseInt(points[1]));
	}

	public Point setPreference(String name, Point value) {
		String pointString = value.x + "," + value.y;
		String oldValue = this.setPreference(name, pointString);
		String[] points = oldValue.split(",");
		return new Point(Integer.parseInt(points[0]),
						 Integer.parseInt(points[1]));
	}
	
	public Boolean setPreference(String name, Boolean value) {
		// Only the exact strings "true" and "false" are written, which getBoolean reads back
		// unchanged.
		String boolValue = "false";
		if (value.booleanValue()) {
			boolValue = "true"; 
		}
		String oldValue = this.setPreference(name, boolValue);
		// The old string is parsed with Boolean rules, so a null old value reads as false.
		return new Boolean(oldValue);
	}

	public void saveAll() {		
		// Writes every entry in the override table, changed or not, in a single transaction;
		// saveOrUpdate inserts objects without an id and updates the rest.
		HibernateUtil.beginTransaction();
		Session s = HibernateUtil.getSession();	
		Enumeration keys = userPreferences.keys();
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			Preference pref = (Preference)userPreferences.get(name); 
			s.saveOrUpdate(pref);
		}				
		HibernateUtil.commitAndClose();
	}
	
	/*
	 *  Saves a single preference to the repository in its own transaction
	 */
	public void save(Preference pref) {				
		HibernateUtil.beginTransaction();
		// setPreference calls this outside batch mode, so each such change commits on its own.
		HibernateUtil.getSession().saveOrUpdate(pref);
		HibernateUtil.commitAndClose();
	}
	
	/*
	 * Opens a new session to load all stored preferences.
	 */
	public void load() {				
		HibernateUtil.beginTransaction();
		Session s = HibernateUtil.getSession();		
		List preferences = null;
		try {
			// The query names the nested class with a "$" separator; a Hibernate failure is logged
			// and rethrown wrapped in BriteriaPersistenceException, so commitAndClose is not
			// reached.
			preferences = s.createQuery("from Preferences$Preference").list();
		} catch (HibernateException he) {
			Logger.error("Unable to load preferences");
			throw new BriteriaPersistenceException("Unable to load preferences", he);
		}
		HibernateUtil.commitAndClose();
		Logger.debug(Integer.toString(preferences.size())+" preferences loaded");
		for (Iterator i=preferences.iterator();i.hasNext();) {
			Preference pref = (Preference)i.next();
			// Each loaded row replaces any in-memory entry of the same name, so later saves update
			// stored rows instead of inserting new ones.
			userPreferences.put(pref.getName(), pref);
		}		
	}
	
	/**
	 * Hibernate-mapped name/value row; the no-argument constructor and setters serve loading, and
	 * id stays null until persistence assigns one.
	 */
	private static class Preference {
		
		private Long id;
		private String name;
		private String value;
		
		public Preference() {
			
		}
		
		public Preference(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public Long getId() {
			return id;
		}
		
		public void setId(Long id) {
			this.id = id;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public boolean equals(Object o) {
			// Equality compares name and value while hashCode uses the name alone, so equal
			// objects always share a hash code.
			Preference other = (Preference)o;
			return this.getName().equals(other.getName()) &&
			       this.getValue().equals(other.getValue());
		}
		
		public int hashCode() {
			return this.getName().hashCode();
		}		
		
	}
}
