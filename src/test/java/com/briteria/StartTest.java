/*
 * Points the data home at an ordinary file, so no database can open there, and checks that main
 * throws and leaves no window showing, the splash included.
 */
package com.briteria;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The start when the data folder cannot hold the database (job 1) */
public class StartTest {

	@Test
	public void aDatabaseThatCannotBeOpenedEndsTheStartWithNoWindowLeft() throws Exception {
		// A file, not a folder.
		File notAFolder = Files.createTempFile("briteria", ".home").toFile();
		System.setProperty("briteria.home", notAFolder.getPath());
		try {
			BriteriaApp.main(new String[0]);
			fail("the start fails");
		} catch (RuntimeException expected) {
		}
		for (Window w : Window.getWindows()) assertFalse("the splash is gone", w.isShowing());
	}
}
