/*
 * JUnit tests that run the Validation sketch without a window and check what it does. A nested
 * Sketch subclass points the sketch path at a temporary folder, gives it offscreen JAVA2D
 * graphics, and runs setup plus one draw. Hotkeys then go through press, which calls keyPressed
 * and redraws. The tests cover the staged choice of mode, target and manuscript, a paleography
 * HTML report built from a CEX file, and URN parsing and image-link building.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

public class ValidationTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  //the sketch as Processing starts it with --sketch-path, with its JAVA2D graphics but no window
  static class Sketch extends Validation {
    boolean ended = false;

    Sketch(File sketchFolder) throws Exception {
      // sketchPath is set by reflection so relative paths such as data, paleography and reports
      // resolve inside the temporary folder.
      Field sketchPath = PApplet.class.getDeclaredField("sketchPath");
      sketchPath.setAccessible(true);
      sketchPath.set(this, sketchFolder.getPath());
      g = makeGraphics(width, height, JAVA2D, null, true);
      // A BufferedImage is attached before beginDraw so drawing calls have a surface even though
      // no window or renderer thread exists.
      g.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      g.beginDraw();
      // One setup and draw pass builds the first screen before any key or mouse input arrives.
      setup();
      draw();
    }

    /**
     * Overridden so a finishing sketch records the call instead of shutting down the test JVM.
     */
    public void exit() {
      ended = true;
    }

    /**
     * Follows Processing's order: the key is set, keyPressed handles it, and draw shows the new
     * state.
     */
    void press(char c) {
      key = c;
      keyPressed();
      draw();
    }
  }

  @Test
  public void choosesModeTargetAndManuscriptByHotkeyAndMouse() throws Exception {
    Sketch s = new Sketch(folder.getRoot());
    s.press('x');
    assertEquals(s.MARKUP, s.MODE);
    assertEquals(1, s.screen.stage);

    Validation.TextButton scholia = s.screen.scholiaButton;
    // The mouse is put at the centre of the button, pos plus half of dim on each axis.
    s.mouseX = (int) (scholia.pos.x + scholia.dim.x / 2);
    s.mouseY = (int) (scholia.pos.y + scholia.dim.y / 2);
    // draw runs before mousePressed because hover flags such as underMouse are refreshed during
    // drawing.
    s.draw();
    assertTrue(scholia.underMouse);
    assertFalse(s.screen.mainButton.underMouse);
    s.mousePressed();
    s.draw();
    assertEquals(s.SCHOLIA, s.TARGET);
    assertEquals(2, s.screen.stage);

    s.press('b');
    assertEquals(s.VB, s.MANUSCRIPT);
    // Once the manuscript is chosen, the GUI objects are cleared and the sketch keeps running.
    assertTrue(s.gui.objects.isEmpty());
    assertFalse(s.ended);
  }

  @Test
  public void writesPaleographyReportAndEnds() throws Exception {
    File root = folder.getRoot();
    new File(root, "data").mkdir();
    new File(root, "paleography").mkdir();
    // The rows cover a full observation, one with no comment, a blank line, one whose CTS URN uses
    // project 'other', and one with only two fields.
    Files.write(new File(root, "paleography/paleoe3.cex").toPath(), Arrays.asList(
      "observation#text#image#comment",
      "urn:cite2:hmt:e3pal.v1:obs1#urn:cts:greekLit:tlg0012.tlg001.e3:1.1@μῆνιν#urn:cite2:hmt:e3bifolio.v1:E3_1r@0.1,0.2,0.3,0.4#clear",
      "urn:cite2:hmt:e3pal.v1:obs2#urn:cts:greekLit:tlg0012.tlg001.e3:1.2@ἄειδε#urn:cite2:hmt:e3bifolio.v1:E3_1v@0.5,0.6,0.1,0.1",
      "",
      "urn:cite2:hmt:e3pal.v1:obs3#urn:cts:other:tlg0012.tlg001.e3:1.3@θεὰ#urn:cite2:hmt:e3bifolio.v1:E3_1v@0.5,0.7,0.1,0.1#faded",
      "urn:cite2:hmt:e3pal.v1:obs4#urn:cts:greekLit:tlg0012.tlg001.e3:1.4@οὐλομένην"), StandardCharsets.UTF_8);

    Sketch s = new Sketch(root);
    s.press('p');
    s.press('m');
    s.press('e');

    assertTrue(s.ended);
    String report = new String(Files.readAllBytes(new File(root, "reports/paleoe3.html").toPath()), StandardCharsets.UTF_8);
    // Shared prefix of every image cell, up to the collection path e3bifolio/v1.
    String image = "<td><img src='http://www.homermultitext.org/iipsrv?OBJ=IIP,1.0&FIF=/project/homer/pyramidal/deepzoom/hmt/e3bifolio/v1/";
    assertTrue(report.startsWith(s.HTML_HEAD));
    assertTrue(report.contains("<h1>Paleo for maintext of <em>Upsilon 1.1</em></h1>"));
    // The object E3_1r is lowercased to e3_1r.tif, its @ modifier becomes RGN, and the width is
    // 50.
    assertTrue(report.contains("<tr><td>obs1</td><td>μῆνιν</td>" + image + "e3_1r.tif&RGN=0.1,0.2,0.3,0.4&WID=50&CVT=JPEG'></td><td>clear</td></tr>"));
    assertTrue(report.contains("<tr><td>obs2</td><td>ἄειδε</td>" + image + "e3_1v.tif&RGN=0.5,0.6,0.1,0.1&WID=50&CVT=JPEG'></td><td></td></tr>"));
    // An invalid URN shows its error text in place of the text cell.
    assertTrue(report.contains("<tr><td>obs3</td><td>A Cite2Urn or CTSUrn in this project should always have a project definition of 'hmt' or 'greekLit' >other</td>"));
    assertFalse(report.contains("obs4"));
    assertTrue(report.trim().endsWith(s.HTML_TAIL));
  }

  @Test
  public void urnRefusesEachMalformedPart() {
    Validation s = new Validation();
    // Each URN fails a different check. The first message shows the URN already lowercased and
    // counts 4 parts against the required 5.
    String[][] cases = {
      {"urn:cts:greekLit:tlg0012.tlg001.e3", "A Cite2Urn or CTS Urn should always consist of 5 parts, this one consists of 4 parts: urn:cts:greeklit:tlg0012.tlg001.e3"},
      {"hmt:cts:greekLit:tlg0012.tlg001.e3:1.1", "A Cite2Urn or CTS Urn should always start with 'urn'"},
      {"urn:cite:hmt:e3pal.v1:obs1", "A Cite2Urn or CTS Urn should always have a namespace of 'cite2' or 'cts' > cite"},
      {"urn:cite2:perseus:e3pal.v1:obs1", "A Cite2Urn or CTSUrn in this project should always have a project definition of 'hmt' or 'greekLit' >perseus"}};
    for (String[] c : cases) {
      Validation.URN urn = s.new URN(c[0]);
      assertFalse(c[0], urn.valid);
      assertEquals(c[1], urn.error);
    }
  }

  @Test
  public void urnLowercasesAndSplitsOffModifier() {
    Validation s = new Validation();
    // Upper-case input is lowercased. The object keeps its @ part, while modifier holds only the
    // region after it.
    Validation.URN urn = s.new URN("URN:CITE2:HMT:VBbifolio.v1:VB_1R@0.1,0.2,0.3,0.4");
    assertTrue(urn.valid);
    assertEquals("vbbifolio.v1", urn.collection);
    assertEquals("vb_1r@0.1,0.2,0.3,0.4", urn.object);
    assertEquals("0.1,0.2,0.3,0.4", urn.modifier);
    assertEquals("vb_1r", urn.getObjectWithoutModifier());
  }

  @Test
  public void imageUrlFromUrn() {
    Validation s = new Validation();
    // A URN with no modifier gives an empty RGN, and the width argument becomes WID.
    assertEquals("<img src='http://www.homermultitext.org/iipsrv?OBJ=IIP,1.0&FIF=/project/homer/pyramidal/deepzoom/hmt/vbbifolio/v1/vb_1r.tif&RGN=&WID=200&CVT=JPEG'>",
      s.getImageFromUrn(s.new URN("urn:cite2:hmt:vbbifolio.v1:vb_1r"), 200));
    assertEquals("", s.getImageFromUrn(null, 50));
    // This four-part URN is invalid, so it gives an empty string, the same as null.
    assertEquals("", s.getImageFromUrn(s.new URN("urn:cite2:hmt:vb_1r"), 50));
  }
}
