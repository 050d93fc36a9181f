/*
 * Runs a small Processing window that walks the user through three choices (validation mode, text
 * target, manuscript) with clickable or hotkey buttons, then builds an HTML report from a
 * delimited data file and opens it. Screen creates and removes TextButtons in stages. GUI keeps
 * every live GUIObject and drives its update, render, hover and click handling from the sketch's
 * draw and mouse callbacks. The chosen values land in the MODE, TARGET and MANUSCRIPT fields.
 * Paleo reads those fields to load a file, parse each record's URNs through URN, and hand the rows
 * to Report for saving and launching.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class Validation extends PApplet {

  int RED = color(255, 125, 125);
  int GREEN = color(125, 255, 125); 
  int BLUE = color(125, 125, 255);

  final String PALEO = "paleo";
  final String MARKUP = "markup";
  final String INDEX = "index";
  /**
   * Set by the stage-0 buttons; Screen.validate and Paleo.validate read it after all three choices
   * are made.
   */
  String MODE;

  final String SCHOLIA = "scholia";
  final String MAINTEXT = "maintext";
  String TARGET;

  final String E3 = "e3";
  final String VB = "vb";
  String MANUSCRIPT;

  String HTML_HEAD = "<html><head><link rel='stylesheet' href='http://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap.min.css'><style>body{background-image: url(https://www.assets.example/hmt/urn/css/bg.jpg); background-size:cover; background-attachment: fixed;}div{border-radius: 1em; margin-top: 2em; padding: 1em;}</style></head><body class='container'><div class='col-xs-12' style='background-color:white;'>";
  String HTML_TAIL = "</div></body></html>";

  GUI gui = new GUI();
  Screen screen = new Screen();

  public void settings() {
    // Processing requires size() to be called in settings() rather than setup() when the sketch
    // runs outside its own editor.
    size(600, 130);
  }

  public void setup() {
    // Buttons must be created after the gui field exists, because each GUIObject constructor
    // registers itself with gui.
    screen.showModeButtons();
  }

  public void draw() {
    background(255);

    // Update runs before render so objects queued during the last click are added before they are
    // drawn.
    gui.update();
    gui.render();
  }

  public void keyPressed() {
    screen.parseHotkey(key);
  }

  public void mousePressed() {
    // Acts on the underMouse flags computed in the most recent update, so a click reaches whatever
    // was hovered at the last frame.
    gui.mouseClick();
  }

  public PVector v(float x, float y) {
    return new PVector(x, y);
  }

  public String[] readFile(String url) {
    // Paths are resolved one folder above the sketch's data folder.
    return loadStrings(dataPath("../" + url));
  } 

  public String getImageFromUrn(URN urn, int size) {
    // Null or unparsed URNs yield an empty string, so the table cell is simply blank.
    if (urn==null || !urn.valid) return "";

    String baseUrl = "http://www.homermultitext.org/iipsrv?OBJ=IIP,1.0&FIF=/project/homer/pyramidal/deepzoom/";
    // COLLECTION, OBJECT and REGION are placeholders replaced below; the size becomes the
    // requested image width.
    baseUrl += "hmt/COLLECTION/OBJECT.tif&RGN=REGION&WID="+size+"&CVT=JPEG";

    //get the three components of the URN
    String collection = urn.getCollectionForUrl();
    String object = urn.getObjectWithoutModifier();
    // Without an @ modifier the region is left empty.
    String region = (urn.modifier == null) ? "" : urn.modifier;

    //insert them into the URL
    baseUrl = baseUrl.replaceAll("COLLECTION", collection);
    baseUrl = baseUrl.replaceAll("OBJECT"    , object    );
    // For example, collection "a.b" and object "x@1,2,3,4" give the path segment "hmt/a/b/x.tif"
    // with region "1,2,3,4".
    baseUrl = baseUrl.replaceAll("REGION"    , region    );

    return "<img src='"+baseUrl+"'>";
  }

  public String td(String s) {
    return "<td>"+s+"</td>";
  }






  /**
   * Base for anything drawn and clicked; creating one queues it into gui, and die() queues its
   * removal, so neither takes effect until the next GUI.update.
   */
  abstract class GUIObject implements IUpdate, IRender { 
    PVector pos;
    PVector dim;

    boolean underMouse = false;
    MouseListener mouseListener;

    GUIObject() {
      gui.addObj(this);

      pos = new PVector();
      dim = new PVector();

      // Default listener does nothing, so a click on an object with no listener set is harmless.
      mouseListener = new MouseListener() { 
        public void clicked() {
        }
      };
    }

    public void die() {
      gui.removeObj(this);
    }

    public abstract void render();

    public abstract void update();

    /**
     * Uses strict comparisons, so points exactly on the border count as outside.
     */
    public boolean contains(float x, float y) {
      if (x > pos.x && x < pos.x + dim.x)
        if (y > pos.y && y < pos.y + dim.y)
          return true; 

      return false;
    }

    public void mouseIsOver() {
      // mouseOver fires only on the transition into the object, not on every frame it stays
      // hovered.
      if (!underMouse) mouseOver();
      underMouse = true;
    }

    public void mouseOver() {
    }

    public void mouseIsOut() {
      if (underMouse) mouseOut();
      underMouse = false;
    }

    public void mouseOut() {
    }
  }






  interface IUpdate {
    public void update();
  }

  interface IRender {
    public void render();
  }

  class GUI implements IUpdate, IRender {

    ArrayList<GUIObject> objects;
    /**
     * Removals and additions are queued because click handlers create and kill buttons while
     * mouseClick is iterating objects; changing the list directly would throw a
     * ConcurrentModificationException.
     */
    ArrayList<GUIObject> toRemove;
    ArrayList<GUIObject> toAdd;

    GUI() {
      objects = new ArrayList<GUIObject>();
      toRemove = new ArrayList<GUIObject>();
      toAdd = new ArrayList<GUIObject>();
    }

    public void render() {
      for (GUIObject o : objects)
        o.render();
    }

    public void update() {
      for (GUIObject o : objects)
        o.update();

      // Removals are applied before additions, so an object queued for both in one frame ends up
      // present.
      if (toRemove.size() > 0) {
        for (GUIObject o : toRemove) 
          objects.remove(o);
        toRemove.clear();
      }    

      if (toAdd.size() > 0) {
        for (GUIObject o : toAdd) 
          objects.add(o);
        toAdd.clear();
      }


      // Hover state is recomputed after the list changes, so new buttons get a correct underMouse
      // flag in the same frame.
      for (GUIObject o : objects) {
        if (o.contains(mouseX, mouseY)) 
          o.mouseIsOver();
        else 
        o.mouseIsOut();
      }
    }

    public void mouseClick() {
      for (GUIObject o : objects)
        if (o.underMouse)
          o.mouseListener.clicked();
    }

    public void addObj(GUIObject o) {
      toAdd.add(o);
    }

    public void removeObj(GUIObject o) {
      toRemove.add(o);
    }
  }






  class Button extends GUIObject {

    int mainColor;
    int darkColor;
    int lightColor;

    boolean outlineMode;

    Button(PVector pos, PVector dim, int bgColor) {        
      this.pos = pos.copy(); 
      this.dim = dim.copy();

      mainColor = bgColor; 

      // darkColor is 10% toward black and lightColor 30% toward white; for RED (255,125,125) the
      // light tone is about (255,164,164).
      darkColor = lerpColor(bgColor, color(0), .1f);
      lightColor = lerpColor(bgColor, color(255), .3f);

      outlineMode = true;
    }

    public void setMouseListener(MouseListener ml) {
      this.mouseListener = ml;
    }

    public void update() {
    }

    public void render() {
      noStroke();
      fill(0, 100);
      // The offset drop shadow is drawn only when outlineMode is off.
      if (!outlineMode)
        rect(pos.x+4, pos.y+4, dim.x, dim.y);

      strokeWeight(2);
      stroke(darkColor);
      fill(underMouse ? lightColor : mainColor);

      if (outlineMode) 
        fill(underMouse ? lightColor : 255, underMouse ? 40 : 255);

      rect(pos.x, pos.y, dim.x, dim.y);
    }
  }






  class TextButton extends Button {
    String text;
    int textSize = 20;
    float margin = 8;

    TextButton(PVector pos, int bgColor, String text) {
      super(pos, new PVector(), bgColor);
      this.text = text;
      // The text size must be set before calcDim, because textWidth measures using the current
      // text size.
      textSize(textSize);
      this.dim = calcDim();
    }

    public PVector calcDim() {
      PVector vec = new PVector();
      // With size 20 and margin 8 the height is 36; the width is the text width plus 18.
      vec.y = textSize + 2 * margin;
      vec.x = textWidth(this.text) + 2 * margin + 2;
      return vec;
    }

    public void render() {
      super.render();

      textSize(textSize);
      fill(0, 200);
      // Shadow text sits 2 px right and down of the main text, which is drawn at pos plus (margin,
      // textSize + margin).
      if (!outlineMode)
        text(this.text, pos.x + margin+2, pos.y + textSize + margin);

      fill(255);
      // In outline mode the label takes the button's colour instead of white.
      if (outlineMode) fill(mainColor);
      text(this.text, pos.x - 2 + margin+2, pos.y - 2 + textSize + margin);
    }
  }

  abstract class MouseListener {
    public abstract void clicked();
  }



  class Screen {

    TextButton paleoButton;
    TextButton xmlButton;
    TextButton indexButton;

    TextButton scholiaButton;
    TextButton mainButton;

    TextButton e3Button;
    TextButton vbButton;

    /**
     * Stage 0 picks the mode, 1 the target, 2 the manuscript; it selects which hotkeys apply.
     */
    int stage = 0;

    public void parseHotkey(char c) { 
      if (stage == 0) {
        // Hotkeys call the same listeners as clicks, so keyboard and mouse follow an identical
        // path; 'm' means markup in stage 0 but maintext in stage 1.
        if (c == 'p') paleoButton.mouseListener.clicked();
        if (c == 'x' || c == 'm') xmlButton.mouseListener.clicked();
        if (c == 'i') indexButton.mouseListener.clicked();
      } else if (stage == 1) {
        if (c == 's') scholiaButton.mouseListener.clicked();
        if (c == 'm' || c == 'i') mainButton.mouseListener.clicked();
      } else if (stage == 2) {
        if (c == 'e' || c == 'u') e3Button.mouseListener.clicked();
        if (c == 'v' || c == 'b') vbButton.mouseListener.clicked();
      }
    }

    public void showModeButtons() {
      stage = 0;

      //button for paleography validation
      paleoButton = new TextButton(v(10, 40), RED, "Paleography (p)");
      paleoButton.setMouseListener(new MouseListener() { 
        public void clicked() { 
          MODE = PALEO; 
          removeModeButtons();
        }
      }
      );

      //button for xml markup validation
      xmlButton = new TextButton(v(220, 40), BLUE, "XML Markup (x/m)");
      xmlButton.setMouseListener(new MouseListener() { 
        public void clicked() { 
          MODE = MARKUP; 
          removeModeButtons();
        }
      }
      );

      //button for xml index validation
      indexButton = new TextButton(v(440, 40), GREEN, "Indexing (i)");
      indexButton.setMouseListener(new MouseListener() { 
        public void clicked() { 
          MODE = INDEX; 
          removeModeButtons();
        }
      }
      );
    }

    /**
     * die only queues removal, so the old buttons vanish on the next frame while the next stage's
     * buttons are queued in the same step.
     */
    public void removeModeButtons() {
      paleoButton.die();
      xmlButton.die();
      indexButton.die();

      showTargetButtons();
    }

    public void showTargetButtons() {
      stage = 1;

      //button for scholia
      scholiaButton = new TextButton(v(100, 40), RED, "Scholia (s)");
      scholiaButton.setMouseListener(new MouseListener() { 
        public void clicked() { 
          TARGET = SCHOLIA; 
          removeTargetButtons();
        }
      }
      );

      //button for maintext
      mainButton = new TextButton(v(350, 40), BLUE, "Maintext (m/i)");
      mainButton.setMouseListener(new MouseListener() { 
        public void clicked() { 
          TARGET = MAINTEXT; 
          removeTargetButtons();
        }
      }
      );
    }

    public void removeTargetButtons() {
      scholiaButton.die();
      mainButton.die();

      showManuscriptButtons();
    }

    public void showManuscriptButtons() {
      stage = 2;

      //button for e3 validation
      e3Button = new TextButton(v(90, 40), RED, "Upsilon 1.1 (u/e)");
      e3Button.setMouseListener(new MouseListener() { 
        public void clicked() { 
          MANUSCRIPT = E3;
          removeManuscriptButtons();
        }
      }
      );

      //button for vb validation
      vbButton = new TextButton(v(340, 40), BLUE, "Venetus B (v/b)");
      vbButton.setMouseListener(new MouseListener() { 
        public void clicked() { 
          MANUSCRIPT = VB; 
          removeManuscriptButtons();
        }
      }
      );
    }

    public void removeManuscriptButtons() { 
      e3Button.die();
      vbButton.die();          

      validate();
    }

    /**
     * Only paleography mode produces a report; the other modes lead to no action here.
     */
    public void validate() {


      //validation naar paleography
      if (MODE.equals(PALEO)) {
        Paleo p = new Paleo(MANUSCRIPT, TARGET);
        p.load();
        p.validate();
      }
    }
  }






  class Paleo {

    String target;
    String manuscript;
    String[] lines;

    Paleo(String manuscript, String target) {
      this.target = target;
      this.manuscript = manuscript;
    }

    public void load() {
      String fileName = "paleography/paleo";
      // For example, Venetus B with scholia loads "paleography/paleomsB_scholia.cex", while
      // Upsilon 1.1 main text loads "paleography/paleoe3.cex".
      fileName += manuscript.equals(VB) ? "msB" : "e3";

      if (target.equals(SCHOLIA)) 
        fileName += "_scholia";

      fileName += ".cex";


      lines = readFile(fileName);
    }

    public void validate() { 

      //---render report---

      StringBuilder reportLines = new StringBuilder();

      // Capitalises the mode, so "paleo" becomes "Paleo" in the heading.
      String modeString = MODE.substring(0, 1).toUpperCase() + MODE.substring(1);
      String manuscriptString = MANUSCRIPT.equals(VB) ? "<em>Venetus B</em>" : "<em>Upsilon 1.1</em>";
      reportLines.append("<h1>"+modeString+" for " +TARGET + " of " + manuscriptString + "</h1>");
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Observation</th><th>Text</th><th>Image</th><th>Comments</th></tr>");
      // Starts at index 1, skipping the file's first line; blank lines are skipped too.
      for (int i=1; i<lines.length; i++) {
        String reportLine = "<tr>";       
        String line = lines[i];
        if (line.trim().length() < 1) continue;

        // Each record holds observation URN, text URN and image URN, plus an optional comment;
        // lines with any other field count are logged and dropped.
        String[] cexParts = line.split("#");
        if (cexParts.length != 4 && cexParts.length != 3) {
          println("not enough parts", cexParts.length);
          continue;
        }

        //parse the URN parts
        URN obsUrn = new URN(cexParts[0]);
        // Invalid URNs are logged with their line index but the row is still emitted, showing the
        // error text in that cell.
        if (!obsUrn.valid) {
          println(i, obsUrn.error);
        }
        URN textUrn = new URN(cexParts[1]);
        if (!textUrn.valid) {
          println(i, textUrn.error);
        }
        URN imgUrn = new URN(cexParts[2]);
        if (!imgUrn.valid) {
          println(i, imgUrn.error);
        }

        if (obsUrn.valid) reportLine += td(obsUrn.object);
        else reportLine += td(obsUrn.error);

        // The text column shows only the part after @ in the text URN, which is null when it has
        // none.
        if (textUrn.valid) reportLine += td(textUrn.modifier);
        else reportLine += td(textUrn.error);

        if (imgUrn.valid) reportLine += td(getImageFromUrn(imgUrn, 50));
        else reportLine += td(imgUrn.error);                

        if (cexParts.length >= 4) reportLine += td(cexParts[3]);
        else 
        reportLine += td("");

        reportLine += "</tr>";

        // No newline is appended, so Report receives the whole table as one line.
        reportLines.append(reportLine);
      }


      //Creating the actual report
      Report r = new Report(reportLines.toString());
      // For example, vb with scholia saves "paleovb_scholia.html"; exit() then closes the sketch
      // once the report is launched.
      r.save("paleo"+MANUSCRIPT+(TARGET.equals(SCHOLIA) ? "_scholia":"")+".html");
      r.open();
      exit();
    }
  }






  class Report {
    String[] lines;
    String url;
    Report(String data) {
      lines = data.split("\n");
    }

    Report(String[] dataLines) {
      lines = dataLines;
    }

    public void save(String url) {
      String fileName = dataPath("../reports/"+url);
      this.url = fileName;

      // Two extra slots hold the head and tail, so one data line gives a three-line file.
      String[] totalLines = new String[lines.length+2];
      totalLines[0] = HTML_HEAD;
      for (int i=1; i<lines.length + 1; i++) 
        totalLines[i] = lines[i-1];
      totalLines[totalLines.length-1] = HTML_TAIL;

      saveStrings(fileName, totalLines);
    }

    public void open() {
      // url is set only by save, so open does nothing if save was never called.
      if (url != null)
        launch(url);
    }
  }



  class URN {
    String urn;
    String error = "";
    boolean valid = false;

    String schema;
    String namespace;      
    String project;

    //VB / E3 : MAINTEXT/SCHOLIA
    String collection;

    //Maintext : GROUP.WORK (Perseus) / VERSION (HMT) 
    //Scholia : UNCIAL
    String object;

    //Text edition : START-END
    //Image area   : X,Y,WIDTH,HEIGHT
    String modifier;

    URN(String s) {
      // Lowercasing means "greekLit" passes the "greeklit" check below, and all stored parts are
      // lowercase.
      urn = s.toLowerCase(); //always lowercase

      //---Splitting the Cite2Urn into its parts---
      String[] parts = urn.split(":");
      // Splitting on ":" must give exactly five fields, for example
      // "urn:cts:greeklit:a.b.c:1.1@x"; any other count leaves valid false with an explanatory
      // error.
      if (parts.length != 5) {
        error = "A Cite2Urn or CTS Urn should always consist of 5 parts, this one consists of "+parts.length+" parts: "+urn;
        return;
      }

      if (!parts[0].equals("urn")) {
        error = "A Cite2Urn or CTS Urn should always start with 'urn'";
        return;
      } else schema = "urn";

      if (!parts[1].equals("cite2") && !parts[1].equals("cts")) {
        error = "A Cite2Urn or CTS Urn should always have a namespace of 'cite2' or 'cts' > " +parts[1];
        return;
      } else namespace = parts[1];


      if (!parts[2].equals("hmt") && !parts[2].equals("greeklit")) {
        error = "A Cite2Urn or CTSUrn in this project should always have a project definition of 'hmt' or 'greekLit' >" + parts[2];
        return;
      } else project = "hmt";

      collection = parts[3];
      object = parts[4];

      if (object.indexOf("@") > -1) {
        // modifier is everything after the first @, while object keeps the full text including it.
        modifier = object.substring(object.indexOf("@") + 1);
      }      

      valid = true;
    }     

    public String getCollectionForUrl() {
      if (collection == null) return "";
      // Dots become path separators, so "a.b" gives "a/b".
      return collection.replaceAll("\\.", "/");
    }

    public String getObjectWithoutModifier() {
      if (modifier == null) return object;        
      return object.replaceAll("@"+modifier, "");
    }

    public String toString() {
      return urn;
    }
  }





  public static void main(String[] passedArgs) {
    // Processing's launcher needs the sketch class name first; any command-line arguments follow
    // it.
    String[] appletArgs = new String[] { "Validation" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
