/*
 * Drives the installer window through its dialogs from the test thread and checks what ends up in
 * the target folder. Each test presses the copy button asynchronously through press(), because the
 * action does not return until its dialogs are answered. The test thread then polls the window's
 * owned dialogs by title and answers file choosers and option panes on the event thread. setUp
 * creates a fresh source folder with an ini file and a binary keyring, plus an empty target
 * folder, before starting the installer.
 */
package de.jalnovan.theros.ambos.clientinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientInstallerTest {
  /**
   * Titles of the three file choosers, in the order the action opens them.
   */
  private static final String DB = "AmbOS-Datenbankkonfiguration (ambosdb.ini)";
  private static final String KEY = "AmbOS-Schlüsselbund (keyring.txt)";
  private static final String TARGET = "Zielverzeichnis wählen";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File src;
  private File dst;
  private File ini;
  private File keyring;
  /**
   * Filled from a fixed seed, so all 5000 bytes are the same on every run, and arbitrary binary
   * content shows whether the copy is byte-exact.
   */
  private byte[] key = new byte[5000];
  private ClientInstaller ci;

  @Before
  public void setUp() throws Exception {
    src = tmp.newFolder("src");
    dst = tmp.newFolder("dst");
    ini = new File(src, "ambosdb.ini");
    keyring = new File(src, "keyring.txt");
    Files.write(ini.toPath(), "[db]\nhost=localhost\n".getBytes("UTF-8"));
    new Random(1).nextBytes(key);
    Files.write(keyring.toPath(), key);
    ci = new ClientInstaller();
    ci.start();
  }

  /** Presses "Dateien kopieren" on the event thread; the latch opens when its action returns. */
  private CountDownLatch press() {
    final CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      find(ci.getContentPane(), JButton.class).doClick();
      done.countDown();
    });
    return done;
  }

  /**
   * Depth-first search in child order that tests each child before descending into it, returning
   * null if nothing matches.
   */
  private static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      T found = child instanceof Container ? find((Container) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Waits for the window's showing dialog of that title and returns its first component of the type. */
  private <T> T in(String title, Class<T> type) throws InterruptedException {
    // 200 polls of 50 ms give the dialog about ten seconds to appear.
    for (int i = 0; i < 200; i++) {
      for (Window w : ci.getOwnedWindows()) {
        // Hidden dialogs are skipped, so two same-titled prompts in a row match the second one and
        // not the first, already answered one.
        if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
          return find((JDialog) w, type);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  private void choose(String title, final File f) throws Exception {
    final JFileChooser fc = in(title, JFileChooser.class);
    // Selecting on the event thread and waiting for it means the chooser has been approved or
    // cancelled before the next dialog is looked for.
    SwingUtilities.invokeAndWait(() -> {
      // A null file stands for pressing Cancel.
      if (f == null) {
        fc.cancelSelection();
      } else {
        fc.setSelectedFile(f);
        fc.approveSelection();
      }
    });
  }

  private void answer(String title, final Object value) throws Exception {
    final JOptionPane pane = in(title, JOptionPane.class);
    // Setting the pane's value closes a dialog created by JOptionPane, which then returns that
    // value to the installer.
    SwingUtilities.invokeAndWait(() -> pane.setValue(value));
  }

  /** Waits for the success message, which is left open: its OK would end the JVM. */
  private void assertSuccess() throws Exception {
    assertEquals("Die Dateien wurden erfolgreich kopiert. Der Assistent beendet sich nun.",
        in("OK", JOptionPane.class).getMessage());
  }

  @Test
  public void copiesBothFilesIntoTheTargetFolder() throws Exception {
    press();
    choose(DB, ini);
    choose(KEY, keyring);
    choose(TARGET, dst);
    assertSuccess();
    assertArrayEquals(Files.readAllBytes(ini.toPath()), Files.readAllBytes(new File(dst, "ambosdb.ini").toPath()));
    assertArrayEquals(key, Files.readAllBytes(new File(dst, "keyring.txt").toPath()));
  }

  @Test
  public void pickersFilterByNameAndTheSecondStartsInTheFirstFolder() throws Exception {
    press();
    JFileChooser first = in(DB, JFileChooser.class);
    // Folders must pass so the user can navigate, and the name match ignores case.
    assertTrue(first.accept(src));
    assertTrue(first.accept(new File(src, "AMBOSDB.INI")));
    assertFalse(first.accept(keyring));
    choose(DB, ini);
    // Canonical forms keep symlinked temporary paths from failing the comparison.
    assertEquals(src.getCanonicalFile(), in(KEY, JFileChooser.class).getCurrentDirectory().getCanonicalFile());
    // Cancelling ends the action so no dialog stays open.
    choose(KEY, null);
  }

  @Test
  public void existingFileIsReplacedOnlyAfterYes() throws Exception {
    Files.write(new File(dst, "ambosdb.ini").toPath(), "old".getBytes("UTF-8"));
    Files.write(new File(dst, "keyring.txt").toPath(), "old".getBytes("UTF-8"));
    press();
    choose(DB, ini);
    choose(KEY, keyring);
    choose(TARGET, dst);
    // The ini file is asked about before the keyring, so No keeps the old ini and Yes replaces the
    // keyring.
    answer("Datei vorhanden", JOptionPane.NO_OPTION);
    answer("Datei vorhanden", JOptionPane.YES_OPTION);
    assertSuccess();
    assertEquals("old", new String(Files.readAllBytes(new File(dst, "ambosdb.ini").toPath()), "UTF-8"));
    assertArrayEquals(key, Files.readAllBytes(new File(dst, "keyring.txt").toPath()));
  }

  @Test
  public void replacingTheFilesWithThemselvesKeepsTheirContent() throws Exception {
    press();
    choose(DB, ini);
    choose(KEY, keyring);
    // With the source as target, each file is copied onto itself, and the check shows the keyring
    // was not truncated.
    choose(TARGET, src);
    answer("Datei vorhanden", JOptionPane.YES_OPTION);
    answer("Datei vorhanden", JOptionPane.YES_OPTION);
    assertSuccess();
    assertArrayEquals(key, Files.readAllBytes(keyring.toPath()));
  }

  @Test
  public void cancelInAnyPickerCopiesNothingAndOpensNoFurtherDialog() throws Exception {
    // Each row cancels one picker further along: after 0, 1 or 2 choices, the DB, KEY or TARGET
    // picker is cancelled.
    File[][] answers = { { null }, { ini, null }, { ini, keyring, null } };
    String[] titles = { DB, KEY, TARGET };
    for (File[] files : answers) {
      CountDownLatch done = press();
      for (int i = 0; i < files.length; i++) {
        choose(titles[i], files[i]);
      }
      // The opened latch shows the action returned without waiting in a further dialog.
      assertTrue(done.await(10, TimeUnit.SECONDS));
      assertEquals(0, dst.list().length);
    }
  }

  @Test
  public void copyErrorIsReportedAndTheWindowStaysOpen() throws Exception {
    // The chooser still accepts the deleted path, so the failure surfaces only at copy time.
    assertTrue(ini.delete());
    CountDownLatch done = press();
    choose(DB, ini);
    choose(KEY, keyring);
    choose(TARGET, dst);
    answer("Fehler beim Kopieren der Datei", JOptionPane.OK_OPTION);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // The keyring is not copied either, so the copy stops at the first error.
    assertEquals(0, dst.list().length);
    assertTrue(ci.isShowing());
  }
}
