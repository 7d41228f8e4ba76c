/*
 * Gives each thread its own Hibernate session and transaction, held in two ThreadLocals, over one
 * lazily built session factory. DAOs call beginTransaction and getSession. The caller then ends
 * the unit of work with commitAndClose or rollbackAndClose, which clear both slots so the thread's
 * next call opens a fresh session. shutdown closes the factory, and a later getSession builds it
 * again.
 */
package com.briteria.persistence;

import com.briteria.Logger;

import java.io.File;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Keeps one Hibernate session and transaction per thread, opened on first use.
 * The database is an embedded HSQLDB file database in the data folder: the
 * system property briteria.home, or ~/.briteria.
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;
	private static final ThreadLocal threadSession = new ThreadLocal();
	private static final ThreadLocal threadTransaction = new ThreadLocal();

	/**
	 * Synchronized so that concurrent first calls build only one factory.
	 */
	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			String home = System.getProperty("briteria.home",
					System.getProperty("user.home") + File.separator + ".briteria");
			// The folder must exist before HSQLDB creates its files in it.
			new File(home).mkdirs();
			Logger.info("Opening the database in " + home);
			Configuration cfg = new Configuration().configure();
			// Overrides the configured URL. For folder D it is jdbc:hsqldb:file:D/briteria; it
			// writes each commit to disk at once and shuts the database down when its last
			// connection closes.
			cfg.setProperty("hibernate.connection.url", "jdbc:hsqldb:file:" + new File(home, "briteria").getPath()
					+ ";hsqldb.write_delay=false;shutdown=true");
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	public static Session getSession() {
		Session s = (Session) threadSession.get();
		try {
			if (s == null) {
				s = getSessionFactory().openSession();
				threadSession.set(s);
			}
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to open a session", e);
		}
		return s;
	}

	public static void beginTransaction() {
		Transaction tx = (Transaction) threadTransaction.get();
		try {
			if (tx == null || !tx.isActive()) {
				tx = getSession().beginTransaction();
				threadTransaction.set(tx);
			}
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to begin a transaction", e);
		}
	}

	public static void commitTransaction() {
		Transaction tx = (Transaction) threadTransaction.get();
		// The slot is cleared before committing, so even after a failed commit the thread starts a
		// new transaction next time.
		threadTransaction.set(null);
		try {
			if (tx != null && tx.isActive()) tx.commit();
		} catch (HibernateException e) {
			Logger.error("Unable to commit the transaction", e);
			// Rolls back only if the failed commit left the transaction active.
			if (tx.isActive()) tx.rollback();
			throw new BriteriaPersistenceException("Unable to commit the transaction", e);
		}
	}

	public static void rollbackTransaction() {
		Transaction tx = (Transaction) threadTransaction.get();
		threadTransaction.set(null);
		try {
			if (tx != null && tx.isActive()) tx.rollback();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to roll back the transaction", e);
		}
	}

	public static void closeSession() {
		Session s = (Session) threadSession.get();
		threadSession.set(null);
		// The transaction belongs to the session, so both slots are cleared together.
		threadTransaction.set(null);
		try {
			if (s != null && s.isOpen()) s.close();
		} catch (HibernateException e) {
			throw new BriteriaPersistenceException("Unable to close the session", e);
		}
	}

	public static void commitAndClose() {
		try {
			commitTransaction();
		} finally {
			closeSession();
		}
	}

	public static void rollbackAndClose() {
		try {
			rollbackTransaction();
		} finally {
			closeSession();
		}
	}

	/**
	 * Closes the database cleanly: the session factory's last connection shuts it down.
	 */
	public static synchronized void shutdown() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}
