/*
 * Base for parsers that read an engine's page from a stream and rebuild record text, keeping only
 * a small set of formatting tags. The constructor takes the URL source from the job, derives the
 * host and directory from its name, and builds the inline tag list plus an active list made of the
 * anchor and those inline tags. parseStream sizes a buffer, runs the three-argument parse, and
 * calls the subclass's finishParse only when that parse returns 0. appendTag asks the subclass's
 * shouldEmitTag before writing anything to recordText.
 */
package app.search;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

public abstract class EnginePageParser
  extends BasePanel {
  public EngineQueue sink;
  public ConfigNode engine = null;
  public Job job;
  public StringBuilder recordText = new StringBuilder(256);
  public Vector inlineTags, activeTags;
  public StringBuilder baseName = null;
  public StringBuilder basePath = null;

  public EnginePageParser(Job context, EngineQueue sink) {
    job = context;
    this.sink = sink;
    engine = job.getUrlSource();

    inlineTags = new Vector(Arrays.asList(new StringBuilder[] {
        TagBase.tagBold, TagBase.tagItalic,
        TagBase.tagUnderline, TagBase.tagBr,
        TagBase.tagStrong, TagBase.tagDiv, TagBase.tagTd}));

    activeTags = new Vector(Arrays.asList(new StringBuilder[] {
                                          TagBase.tagAnchor}));
    activeTags.addAll(inlineTags);

    StringBuilder path = engine.getName();
    baseName = Text.getHostUrl(path, false);
    basePath = Text.getDirectory(path, true);
  }

  public abstract int finishParse();

  public int parseStream(InputStream stream, int mode) {
    try {
      StringBuilder buffer = null;
      // A known content length presizes the buffer exactly; a zero or negative length falls back
      // to 32000 characters.
      if (job.getParentNode().getContentLength() > 0) {
        buffer = new StringBuilder(job.getParentNode().getContentLength());
      }
      else {
        buffer = new StringBuilder(32000);
      }

      int res = parseStream(stream, mode, buffer);
      if (res == 0) {
        res = finishParse();
      }

      return res;
    }
    catch (Exception ex) {
      printException(ex);
    }

    // 2 is reached only when an exception was caught and printed; otherwise the parse or
    // finishParse result is returned.
    return 2;
  }

  // code 0 writes an opening tag, 1 a closing one; line-breaking tags become a space on close
  public void appendTag(StringBuilder text, StringBuilder tagName, int code) {
    // The text is trimmed, has its line breaks turned into spaces and is normalized before the
    // subclass decides; a false answer writes nothing.
    if (!shouldEmitTag(StringUtils.normalizeTag(StringUtils.replaceLineBreaksWithSpace(StringUtils.trimKeepEdges(text))), tagName, code)) {
      return;
    }

    if (tagName != null) {
      // br, div and td never appear as markup: code 1 writes a single space so the words on either
      // side stay apart, and code 0 writes nothing. For another tag, for example b, code 0 writes
      // <b>, code 1 writes </b>, and any other code writes nothing. A null tagName writes nothing.
      if (TagBase.tagBr.equals(tagName) || TagBase.tagDiv.equals(tagName) ||
          TagBase.tagTd.equals(tagName)) {
        if (code == 1) {
          recordText.append(" ");
        }
      }
      else {
        switch (code) {
          case 0:
            recordText.append("<");
            recordText.append(tagName);
            recordText.append(">");
            break;
          case 1:
            recordText.append("</");
            recordText.append(tagName);
            recordText.append(">");
            break;
        }
      }
    }
  }

  public abstract boolean shouldEmitTag(StringBuilder text, StringBuilder tagName,
                                        int code);
}
