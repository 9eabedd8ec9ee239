/*
 * Copies the two configuration files of an existing AmbOS installation into a chosen directory,
 * through a small Swing window. Clicking the button opens a chooser for ambosdb.ini. It then opens
 * a second chooser for keyring.txt, starting in the first file's folder. Finally it asks for the
 * target directory through the shared `target` chooser. Each file is then copied there, asking
 * before it replaces an existing file. The program exits only after every copy succeeds.
 */
package de.jalnovan.theros.ambos.clientinstall;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

public class ClientInstaller extends JFrame implements ActionListener {
  /**
   * Directory-only chooser, preset to C:\ambos\. Its selected file is the destination folder that
   * copy reads after the user confirms it.
   */
  private JFileChooser target;
  private JButton btnStart;

  private static void copyFile(File from, File to) throws IOException {
    // A file copied onto itself is already in place; opening it for output would empty it first.
    if (from.getCanonicalFile().equals(to.getCanonicalFile())) {
      return;
    }
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try {
      fis = new FileInputStream(from);
      fos = new FileOutputStream(to);
      // The loop reads until read returns -1 and writes only bytesRead bytes, because the last
      // chunk usually fills less than the 4096-byte buffer.
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = fis.read(buffer)) != -1) {
        fos.write(buffer, 0, bytesRead);
      }
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  public ClientInstaller() {
    super("Client-Assistent");
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setSize(new Dimension(300, 200));
    setLocationByPlatform(true);

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    JTextArea infoText = new JTextArea(
        "Dieses Programm übernimmt die Konfiguration einer bestehenden AmbOS-Installation in ihre lokale Umgebung.\n\n"+
        "Es kopiert zunächst die Konfigurationsdateien für den Datenbankzugriff und anschließend die Datei mit den Verschlüsselungsinformationen.");
    infoText.setWrapStyleWord(true);
    infoText.setFocusable(false);
    infoText.setLineWrap(true);
    infoText.setEditable(false);
    contentPane.add(infoText, BorderLayout.CENTER);
    btnStart = new JButton("Dateien kopieren");
    btnStart.addActionListener(this);
    contentPane.add(btnStart, BorderLayout.SOUTH);
    target = new JFileChooser();
    target.setAcceptAllFileFilterUsed(false);
    target.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    target.setDialogTitle("Zielverzeichnis wählen");
    target.setCurrentDirectory(new File("C:\\ambos\\"));
    target.setSelectedFile(new File("C:\\ambos\\"));
  }

  public void start() {
    setVisible(true);
  }

  public static void main(String[] args) {
    ClientInstaller ci = new ClientInstaller();
    ci.start();
  }
  private void copy(File f) throws IOException {
    // The name is kept and the folder is swapped: with target C:\ambos and source
    // D:\old\keyring.txt, the result on Windows is C:\ambos\keyring.txt.
    File dst = new File(this.target.getSelectedFile().getPath()+File.separator+f.getName());
    // The || short-circuits, so the dialog appears only for an existing file. Answering No leaves
    // that file untouched, and the caller goes on to the next file.
    if ((!dst.exists()) || 
        (JOptionPane.showConfirmDialog(this, "Bestehende Datei "+dst.getCanonicalPath()+" ersetzen?", "Datei vorhanden", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        ) {
      copyFile(f,dst);
    }
  }
  
  public File selectFileToCopy(File start, final String mask, final String descr) {
    JFileChooser jfc = new JFileChooser(start == null ? new File("") : start);
    jfc.setDialogTitle(descr);
    jfc.setAcceptAllFileFilterUsed(false);
    
    jfc.setFileFilter(new FileFilter() {
      
      @Override
      public String getDescription() {
        return descr;
      }
      
      @Override
      public boolean accept(File f) {
        // The file name is lowercased before the exact comparison, so AmbosDB.INI matches the mask
        // ambosdb.ini; the mask itself must therefore be lowercase. Directories pass the filter so
        // the user can still browse into them.
        if (f.isDirectory() || f.getName().toLowerCase().equals(mask)) {
          return true;
        }
        return false;
      }
    });
    
    
    if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      return jfc.getSelectedFile();
    } else {
      System.out.println("Canceled");
    }
    // A cancelled or closed dialog yields null, which actionPerformed treats as stopping the
    // wizard.
    return null;
  }
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == btnStart) {
      List<File> files = new LinkedList<File>();
      File f = new File("");
      
      f = selectFileToCopy(f,"ambosdb.ini", "AmbOS-Datenbankkonfiguration (ambosdb.ini)");
      if (f != null) {
        files.add(f);
        
        // The second chooser opens in the folder where the first file was found.
        f = selectFileToCopy(f.getParentFile(),"keyring.txt","AmbOS-Schlüsselbund (keyring.txt)");
        if (f != null) {
          files.add(f);
        }
      }
      
      // f is non-null here only when both files were picked, because either cancel leaves f null
      // and skips the copying.
      if (f != null) {
        int ret = target.showOpenDialog(this);
        if (ret != JFileChooser.APPROVE_OPTION) {
          return;
        }
        try {
          // Files are copied in the order they were chosen. An IOException stops the loop and
          // leaves earlier copies in place, and the window stays open so the user can try again.
          for (File src : files) {
            copy(src);
          }
        } catch (IOException e1) {
          e1.printStackTrace();
          JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), "Fehler beim Kopieren der Datei", JOptionPane.ERROR_MESSAGE);
          return;
        }
        JOptionPane.showMessageDialog(this, "Die Dateien wurden erfolgreich kopiert. Der Assistent beendet sich nun.","OK", JOptionPane.INFORMATION_MESSAGE);
        // The whole JVM exits only after all files were copied or skipped without error.
        System.exit(0);
      }
    }
  }
}
