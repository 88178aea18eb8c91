package app.search;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

public abstract class BaseParser2
  extends BasePanel {
  public EngineQueue sink;
  public ConfigNode document = null;
  public RequestContext2 context2;
  public StringBuilder x = new StringBuilder(256);
  public Vector inlineTags, activeTags;
  public StringBuilder baseName = null;
  public StringBuilder basePath = null;

  public BaseParser2(RequestContext2 _context, EngineQueue _sink) {
    context2 = _context;
    sink = _sink;
    document = context2.getUrlSource();

    inlineTags = new Vector(Arrays.asList(new StringBuilder[] {
        TagBase.tagBold, TagBase.tagItalic,
        TagBase.tagUnderline, TagBase.tagBr,
        TagBase.tagStrong, TagBase.tagDiv, TagBase.tagTd}));

    activeTags = new Vector(Arrays.asList(new StringBuilder[] {
                                          TagBase.tagAnchor}));
    activeTags.addAll(inlineTags);

    StringBuilder _path = document.getName();
    baseName = Text.getHostUrl(_path, false);
    basePath = Text.getDirectory(_path, true);
  }

  public abstract int finishParse();

  public int parseStream(InputStream stream, int charsetCode) {
    try {
      StringBuilder sb = null;
      if (context2.getParentNode().getContentLength() > 0) {
        sb = new StringBuilder(context2.getParentNode().getContentLength());
      }
      else {
        sb = new StringBuilder(32000);
      }

      int res = parseStream(stream, charsetCode, sb);
      if (res == 0) {
        res = finishParse();
      }

      return res;
    }
    catch (Exception ex) {
      printException(ex);
    }

    return 2;
  }

  // code 0 writes an opening tag, 1 a closing one; line-breaking tags become a space on close
  public void appendTag(StringBuilder currentToken, StringBuilder line, int code) {
    if (!shouldEmitTag(StringUtils.normalizeTag(StringUtils.replaceLineBreaksWithSpace(StringUtils.trimKeepEdges(currentToken))), line, code)) {
      return;
    }

    if (line != null) {
      if (TagBase.tagBr.equals(line) || TagBase.tagDiv.equals(line) ||
          TagBase.tagTd.equals(line)) {
        if (code == 1) {
          x.append(" ");
        }
      }
      else {
        switch (code) {
          case 0:
            x.append("<");
            x.append(line);
            x.append(">");
            break;
          case 1:
            x.append("</");
            x.append(line);
            x.append(">");
            break;
        }
      }
    }
  }

  public abstract boolean shouldEmitTag(StringBuilder t, StringBuilder line,
                                        int code);
}
