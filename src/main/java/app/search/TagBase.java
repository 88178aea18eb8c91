/*
 * Holds shared lookup data for reading HTML and sniffing file types. Tag and attribute names are
 * held as StringBuilder constants, and Hashtables group them by role: void, optional end tag,
 * structural, resource-loading, URI-carrying and known. A table maps named character references to
 * their characters, and further String constants hold markup snippets, script words and HTTP
 * header names. Everything is static and is filled once, when the class loads, by static blocks
 * that run in source order, so each component table is complete before the putAll call that merges
 * it into a wider table. One method, sniffFileExtension, peeks at the first bytes of a
 * PushbackInputStream, maps a known signature to an extension and pushes the bytes back so the
 * caller can still read the stream from its start.
 */
package app.search;

import java.io.PushbackInputStream;
import java.util.Hashtable;
import java.util.Vector;

import sxPk.SxUtils;

/**
 * Every member is static, so the class is used through its name rather than through instances. The
 * tables are plain Hashtable objects, whose get and put are synchronized. The same StringBuilder
 * instance is stored by reference as the value in every table that lists that name, so appending
 * to one constant changes what all of those tables return, and the text would then no longer equal
 * the String key it sits under.
 */
public class TagBase extends SxUtils {

  /* HTML tag names. */
  //---------------------------------------------------------------------------

  public final static StringBuilder
    commentOpen  = new StringBuilder("!--"),      // X comment open
    commentClose = new StringBuilder("--"),       // X comment close
    tagAnchor = new StringBuilder("a"),           // A anchor
    xmlDeclaration = new StringBuilder("?xml"),   // X XML directive
    doctypeDecl = new StringBuilder("!doctype"),  // X DTD declaration
    tagAbbr = new StringBuilder("abbr"),          // A abbreviated term
    tagAcronym = new StringBuilder("acronym"),    // A acronym
    tagAddress = new StringBuilder("address"),    // A address
    tagApplet = new StringBuilder("applet"),      // S Java applet
    tagArea = new StringBuilder("area"),          // X image area
    tagBold = new StringBuilder("b"),             // A bold
    tagBase = new StringBuilder("base"),          // ! base URL for doc
    tagBaseFont = new StringBuilder("basefont"),  // - base rel. font size
    tagBdo = new StringBuilder("bdo"),            // A bidi override
    tagBig = new StringBuilder("big"),            // A larger typeface
    tagBlockquote = new StringBuilder("blockquote"),
    tagBody = new StringBuilder("body"),
    tagBr = new StringBuilder("br"),
    tagButton = new StringBuilder("button"),
    tagCaption = new StringBuilder("caption"),
    tagCenter = new StringBuilder("center"),
    tagCdata = new StringBuilder("cdata"),
    tagCite = new StringBuilder("cite"),
    tagCode = new StringBuilder("code"),
    tagCol = new StringBuilder("col"),
    tagColgroup = new StringBuilder("colgroup"),
    tagDd = new StringBuilder("dd"),              // # definition descr.
    tagDel = new StringBuilder("del"),            // - deleted text
    tagDfn = new StringBuilder("dfn"),            // B instance definition
    tagDir = new StringBuilder("dir"),            // - directory list
    tagDiv = new StringBuilder("div"),            // # division
    tagDl = new StringBuilder("dl"),              // # definition list
    tagDt = new StringBuilder("dt"),              // # definition term
    tagEm = new StringBuilder("em"),              // A emphasis
    tagEmbed = new StringBuilder("embed"),        // B embed
    tagFieldset = new StringBuilder("fieldset"),  // - form control group
    tagFont = new StringBuilder("font"),          // - local change font
    tagForm = new StringBuilder("form"),          // X interactive form
    tagFrame = new StringBuilder("frame"),        // O subwindow
    tagFrameset = new StringBuilder("frameset"),  // X window subdivision
    tagH1 = new StringBuilder("h1"),              // B heading
    tagH2 = new StringBuilder("h2"),              // B heading
    tagH3 = new StringBuilder("h3"),              // B heading
    tagH4 = new StringBuilder("h4"),              // B heading
    tagH5 = new StringBuilder("h5"),              // B heading
    tagH6 = new StringBuilder("h6"),              // B heading
    tagHead = new StringBuilder("head"),          // B document head
    tagHr = new StringBuilder("hr"),              // # horizontal rule
    tagHtml = new StringBuilder("html"),          // X html document root
    tagItalic = new StringBuilder("i"),           // A italic
    tagIframe = new StringBuilder("iframe"),      // B inline subwindow
    tagImg = new StringBuilder("img"),            // X image
    tagInput = new StringBuilder("input"),        // A form control
    tagIns = new StringBuilder("ins"),            // - inserted text
    tagIsindex = new StringBuilder("isindex"),    // X single-line input
    tagKbd = new StringBuilder("kbd"),            // A text to be entered
    tagLabel = new StringBuilder("label"),
    tagLegend = new StringBuilder("legend"),
    tagLi = new StringBuilder("li"),              // # list item
    tagLink = new StringBuilder("link"),          // ! media-ind. link
    tagMap = new StringBuilder("map"),
    tagMenu = new StringBuilder("menu"),          // # menu list
    tagMeta = new StringBuilder("meta"),          // ! meta info
    tagNoframes = new StringBuilder("noframes"),  // B no frames view
    tagNoscript = new StringBuilder("noscript"),  // S no script view
    tagObject = new StringBuilder("object"),      // S generic embedded obj
    tagOl = new StringBuilder("ol"),              // # ordered list
    tagOptgroup = new StringBuilder("optgroup"),  // B option group
    tagOption = new StringBuilder("option"),
    tagP = new StringBuilder("p"),
    tagParam = new StringBuilder("param"),        // O named property value
    tagPre = new StringBuilder("pre"),            // X preformatted text
    tagQ = new StringBuilder("q"),                // - short inline quote
    tagS = new StringBuilder("s"),                // - strike-through
    tagSamp = new StringBuilder("samp"),          // A sample program output
    tagScript = new StringBuilder("script"),      // S script statements
    tagSelect = new StringBuilder("select"),      // A option selector
    tagSmall = new StringBuilder("small"),        // A smaller typeface
    tagSpan = new StringBuilder("span"),          // - localized generic
    tagStrike = new StringBuilder("strike"),      // - strike-through
    tagStrong = new StringBuilder("strong"),      // A strong emphasis
    tagStyle = new StringBuilder("style"),        // ! style information
    tagSub = new StringBuilder("sub"),            // A subscript
    tagSup = new StringBuilder("sup"),            // A superscript
    tagTable = new StringBuilder("table"),
    tagTbody = new StringBuilder("tbody"),
    tagTd = new StringBuilder("td"),
    tagTextarea = new StringBuilder("textarea"),
    tagTfoot = new StringBuilder("tfoot"),
    tagTh = new StringBuilder("th"),
    tagThead = new StringBuilder("thead"),
    tagTitle = new StringBuilder("title"),        // B document title
    tagTr = new StringBuilder("tr"),
    tagTt = new StringBuilder("tt"),              // A teletype
    tagUnderline = new StringBuilder("u"),        // - deprecated underline
    tagUl = new StringBuilder("ul"),              // # unordered list
    tagVar = new StringBuilder("var");            // A program variable

//------------------------------------------------------------------------------

  /*
     HTML tags where the normal end tag is not required and may be omitted,
     or for which a start tag implies the end of the previous tag and thus
     the presence of the end tag is optional (although strict syntax demands
     explicitly terminated tags).
     (Note: all table tags have optional end tags)
  */

  public static final Hashtable optionalEndTags = new Hashtable(15);
  static {
    // Keys are lower-case literals and Hashtable lookups use String.equals, so 'TD' or 'Td' finds
    // nothing unless the name is lowered first. Each value is the StringBuilder constant declared
    // above for the same name. There are fifteen entries, matching the starting capacity.
    optionalEndTags.put("body", tagBody);
    optionalEndTags.put("colgroup", tagColgroup);
    optionalEndTags.put("dd", tagDd);
    optionalEndTags.put("dt", tagDt);
    // head and html are also in rootTags, so a single name can carry several classifications; the
    // tables are independent, and nothing here decides between them.
    optionalEndTags.put("head", tagHead);
    optionalEndTags.put("html", tagHtml);
    optionalEndTags.put("li", tagLi);
    // option has an entry but optgroup and select do not, so in this table only option may end
    // implicitly.
    optionalEndTags.put("option", tagOption);
    optionalEndTags.put("p", tagP);
    // tbody, thead, tfoot, tr, td and th all have entries, together with colgroup; table and
    // caption have no entry in this table.
    optionalEndTags.put("tbody", tagTbody);
    optionalEndTags.put("td", tagTd);
    optionalEndTags.put("tfoot", tagTfoot);
    optionalEndTags.put("th", tagTh);
    optionalEndTags.put("thead", tagThead);
    optionalEndTags.put("tr", tagTr);
  }

  /*
     HTML tags which are always empty and require no end tag.
  */

  public static final Hashtable voidTags = new Hashtable(13);
  static {
    // Thirteen names. None of them is a key in optionalEndTags, so a tag is classed as at most one
    // of void or optional-end. col is here while colgroup is in the optional-end table.
    voidTags.put("area", tagArea);
    voidTags.put("base", tagBase);
    voidTags.put("basefont", tagBaseFont);
    voidTags.put("br", tagBr);
    voidTags.put("col", tagCol);
    voidTags.put("frame", tagFrame);
    voidTags.put("hr", tagHr);
    // img, input, link, param, area, base and frame also appear in structuralTags, and several
    // appear in resourceTags, with the very same StringBuilder as the value in each table.
    voidTags.put("img", tagImg);
    voidTags.put("input", tagInput);
    voidTags.put("isindex", tagIsindex);
    voidTags.put("link", tagLink);
    voidTags.put("meta", tagMeta);
    voidTags.put("param", tagParam);
  }

//------------------------------------------------------------------------------

  /*
     HTML tags treated as structural, i.e. tags that may reference or embed
     content or that delimit blocks of the document.
  */

  public static final Hashtable structuralTags = new Hashtable(25);
  static {
    // Twenty-one entries. None of these keys is put into knownTags directly, so the putAll at the
    // end of the knownTags block is the only way these names reach that table.
    structuralTags.put("a", tagAnchor);
    structuralTags.put("applet", tagApplet);
    structuralTags.put("area", tagArea);
    structuralTags.put("base", tagBase);
    structuralTags.put("blockquote", tagBlockquote);
    structuralTags.put("body", tagBody);
    structuralTags.put("cdata", tagCdata);
    structuralTags.put("del", tagDel);
    structuralTags.put("div", tagDiv);
    structuralTags.put("embed", tagEmbed);
    structuralTags.put("form", tagForm);
    structuralTags.put("frame", tagFrame);
    structuralTags.put("iframe", tagIframe);
    structuralTags.put("img", tagImg);
    structuralTags.put("input", tagInput);
    structuralTags.put("ins", tagIns);
    structuralTags.put("link", tagLink);
    structuralTags.put("object", tagObject);
    structuralTags.put("param", tagParam);
    // script appears in structuralTags, resourceTags and rootTags; style appears in the first two
    // only.
    structuralTags.put("script", tagScript);
    structuralTags.put("style", tagStyle);
  }
  
//------------------------------------------------------------------------------

  /*
     HTML tags that load additional resources that are part of the document.
  */

  public static final Hashtable resourceTags = new Hashtable(8);
  static {
    // Ten entries against a starting capacity of eight. Hashtable grows once its count passes
    // capacity times the 0.75 load factor, so the extra entries only cost a rehash while the class
    // loads. Every name here except meta is also in structuralTags.
    resourceTags.put("base", tagBase);
    resourceTags.put("embed", tagEmbed);
    resourceTags.put("img", tagImg);
    resourceTags.put("iframe", tagIframe);
    resourceTags.put("ins", tagIns);
    resourceTags.put("link", tagLink);
    resourceTags.put("meta", tagMeta);
    resourceTags.put("param", tagParam);
    resourceTags.put("script", tagScript);
    resourceTags.put("style", tagStyle);
  }
  
//------------------------------------------------------------------------------

  /*
    Complete list of HTML tags that will be valid upon parsing, including
    tags that have been deprecated or whose support is limited to specific
    browsers.
  */

  public static final Hashtable knownTags = new Hashtable(100);
  static {
    // The first four keys are delimiters rather than element names: comment open, comment close,
    // the XML declaration and the DOCTYPE. They are matched together with their leading '!', '?'
    // or dashes, and 'doctype' is stored in lower case. The 76 keys put in this block plus the 21
    // merged from structuralTags give 97 in all.
    knownTags.put("!--", commentOpen);
    knownTags.put("--", commentClose);
    knownTags.put("?xml", xmlDeclaration);
    knownTags.put("!doctype", doctypeDecl);
    knownTags.put("abbr", tagAbbr);
    knownTags.put("acronym", tagAcronym);
    knownTags.put("address", tagAddress);
    // Single-letter names such as b, i, q, s and u are exact keys, so a lookup with '<b', '/b' or
    // 'b class=x' misses; only the bare lower-case name matches.
    knownTags.put("b", tagBold);
    knownTags.put("basefont", tagBaseFont);
    knownTags.put("bdo", tagBdo);
    knownTags.put("big", tagBig);
    knownTags.put("br", tagBr);
    knownTags.put("button", tagButton);
    knownTags.put("caption", tagCaption);
    knownTags.put("center", tagCenter);
    knownTags.put("cite", tagCite);
    knownTags.put("code", tagCode);
    knownTags.put("col", tagCol);
    knownTags.put("colgroup", tagColgroup);
    knownTags.put("dd", tagDd);
    knownTags.put("dfn", tagDfn);
    knownTags.put("dir", tagDir);
    knownTags.put("dl", tagDl);
    knownTags.put("dt", tagDt);
    knownTags.put("em", tagEm);
    knownTags.put("fieldset", tagFieldset);
    knownTags.put("font", tagFont);
    knownTags.put("frameset", tagFrameset);
    // Each of h1 to h6 has its own key and constant. There is no pattern match, so 'h7' is
    // unknown.
    knownTags.put("h1", tagH1);
    knownTags.put("h2", tagH2);
    knownTags.put("h3", tagH3);
    knownTags.put("h4", tagH4);
    knownTags.put("h5", tagH5);
    knownTags.put("h6", tagH6);
    knownTags.put("hr", tagHr);
    knownTags.put("head", tagHead);
    knownTags.put("html", tagHtml);
    knownTags.put("i", tagItalic);
    knownTags.put("isindex", tagIsindex);
    knownTags.put("kbd", tagKbd);
    knownTags.put("label", tagLabel);
    knownTags.put("legend", tagLegend);
    knownTags.put("li", tagLi);
    knownTags.put("map", tagMap);
    knownTags.put("menu", tagMenu);
    knownTags.put("meta", tagMeta);
    // noframes and noscript are known tags here but have no entry in the structural or resource
    // tables.
    knownTags.put("noframes", tagNoframes);
    knownTags.put("noscript", tagNoscript);
    knownTags.put("ol", tagOl);
    knownTags.put("optgroup", tagOptgroup);
    knownTags.put("option", tagOption);
    knownTags.put("p", tagP);
    knownTags.put("pre", tagPre);
    knownTags.put("q", tagQ);
    knownTags.put("s", tagS);
    knownTags.put("samp", tagSamp);
    knownTags.put("select", tagSelect);
    knownTags.put("small", tagSmall);
    knownTags.put("span", tagSpan);
    knownTags.put("strike", tagStrike);
    knownTags.put("strong", tagStrong);
    knownTags.put("sub", tagSub);
    knownTags.put("sup", tagSup);
    knownTags.put("table", tagTable);
    knownTags.put("tbody", tagTbody);
    knownTags.put("td", tagTd);
    knownTags.put("textarea", tagTextarea);
    knownTags.put("tfoot", tagTfoot);
    knownTags.put("th", tagTh);
    knownTags.put("thead", tagThead);
    knownTags.put("title", tagTitle);
    knownTags.put("tr", tagTr);
    knownTags.put("tt", tagTt);
    knownTags.put("u", tagUnderline);
    knownTags.put("ul", tagUl);
    knownTags.put("var", tagVar);
    // Must run after the structuralTags block, because static blocks execute in source order. If
    // it were placed before that block, the merge would copy an empty table and all 21 structural
    // names would be missing. No key is in both tables, so nothing is overwritten.
    knownTags.putAll(structuralTags);  // Combine with structural tags.
  }

  /*
    Tags that belong at the root level of a document rather than within <body>.
  */

  public static final Vector rootTags = new
    Vector(java.util.Arrays.asList(new String[]
               { "html", "head", "?xml", "script", "base", "title", "!"}));

 //-----------------------------------------------------------------------------
 

  // HTML character entity map.
  //-----------------------------------------------------------------------------

  public static final Hashtable entityMap = new Hashtable(90);
  static {
    entityMap.put("&Aacute;", "\u00C1");
    entityMap.put("&aacute;", "\u00E1");
    entityMap.put("&acirc;", "\u00E2");
    entityMap.put("&Acirc;", "\u00C2");
    entityMap.put("&aelig;", "\u00E6");
    entityMap.put("&AElig;", "\u00C6");
    entityMap.put("&agrave;", "\u00E0");
    entityMap.put("&Agrave;", "\u00C0");
    // '&amp;' decodes to a bare ampersand, so decoding must happen once only. '&amp;lt;' becomes
    // '&lt;', which a second pass would turn into '<'.
    entityMap.put("&amp;", "&");
    entityMap.put("&aring;", "\u00E5");
    entityMap.put("&Aring;", "\u00C5");
    entityMap.put("&Atilde;", "\u00C3");
    entityMap.put("&atilde;", "\u00E3");
    // amp, apos, gt, lt and quot are the only keys whose values are ASCII characters.
    entityMap.put("&apos;", "'");
    entityMap.put("&auml;", "\u00E4");
    entityMap.put("&Auml;", "\u00C4");
    entityMap.put("&brvbar;", "\u00A6");
    entityMap.put("&ccedil;", "\u00E7");
    entityMap.put("&Ccedil;", "\u00C7");
    entityMap.put("&cent;", "\u00A2");
    entityMap.put("&deg;", "\u00B0");
    entityMap.put("&Eacute;", "\u00C9");
    entityMap.put("&eacute;", "\u00E9");
    entityMap.put("&ecirc;", "\u00EA");
    entityMap.put("&Ecirc;", "\u00CA");
    entityMap.put("&Egrave;", "\u00C8");
    entityMap.put("&egrave;", "\u00E8");
    entityMap.put("&ETH;", "\u00D0");
    entityMap.put("&eth;", "\u00F0");
    entityMap.put("&Euml;", "\u00CB");
    entityMap.put("&euml;", "\u00EB");
    // Each fraction entry decodes to one character, so replacing the eight-character key
    // '&frac12;' shortens the text by seven.
    entityMap.put("&frac12;", "\u00BD");
    entityMap.put("&frac14;", "\u00BC");
    entityMap.put("&frac34;", "\u00BE");
    entityMap.put("&gt;", ">");
    entityMap.put("&Iacute;", "\u00CD");
    entityMap.put("&iacute;", "\u00ED");
    entityMap.put("&Icirc;", "\u00CE");
    entityMap.put("&icirc;", "\u00EE");
    entityMap.put("&Igrave;", "\u00CC");
    entityMap.put("&igrave;", "\u00EC");
    entityMap.put("&iquest;", "\u00BF");
    entityMap.put("&Iuml;", "\u00CF");
    entityMap.put("&iuml;", "\u00EF");
    entityMap.put("&laquo;", "\u00AB");
    // '&lt;' and '&gt;' yield literal angle brackets, so decoded text can contain characters that
    // look like tag delimiters if it is scanned for markup afterwards.
    entityMap.put("&lt;", "<");
    entityMap.put("&micro;", "\u00B5");
    entityMap.put("&middot;", "\u00B7");
    entityMap.put("&nbsp;", " ");
    entityMap.put("&ntilde;", "\u00F1");
    entityMap.put("&Ntilde;", "\u00D1");
    entityMap.put("&oacute;", "\u00F3");
    entityMap.put("&Oacute;", "\u00D3");
    entityMap.put("&Ocirc;", "\u00D4");
    entityMap.put("&ocirc;", "\u00F4");
    entityMap.put("&Ograve;", "\u00D2");
    entityMap.put("&ograve;", "\u00F2");
    entityMap.put("&oslash;", "\u00F8");
    entityMap.put("&Oslash;", "\u00D8");
    entityMap.put("&otilde;", "\u00F5");
    entityMap.put("&Otilde;", "\u00D5");
    entityMap.put("&Ouml;", "\u00D6");
    entityMap.put("&ouml;", "\u00F6");
    entityMap.put("&para;", "\u00B6");
    entityMap.put("&plusmn;", "\u00B1");
    entityMap.put("&pound;", "\u00A3");
    entityMap.put("&quot;", "\"");
    entityMap.put("&raquo;", "\u00BB");
    entityMap.put("&reg;", "\u00AE");
    entityMap.put("&sect;", "\u00A7");
    entityMap.put("&sup1;", "\u00B9");
    entityMap.put("&sup2;", "\u00B2");
    entityMap.put("&sup3;", "\u00B3");
    entityMap.put("&szlig;", "\u00DF");
    entityMap.put("&THORN;", "\u00DE");
    entityMap.put("&thorn;", "\u00FE");
    entityMap.put("&Uacute;", "\u00DA");
    entityMap.put("&uacute;", "\u00FA");
    entityMap.put("&Ucirc;", "\u00DB");
    entityMap.put("&ucirc;", "\u00FB");
    entityMap.put("&Ugrave;", "\u00D9");
    entityMap.put("&ugrave;", "\u00F9");
    entityMap.put("&Uuml;", "\u00DC");
    entityMap.put("&uuml;", "\u00FC");
    entityMap.put("&yacute;", "\u00FD");
    entityMap.put("&Yacute;", "\u00DD");
    entityMap.put("&yen;", "\u00A5");
    // This is the last of 88 named keys; together with the numeric entry below the table holds 89,
    // within its starting capacity of 90.
    entityMap.put("&yuml;", "\u00FF");

    // Numeric character references are not decoded in general. This one numeric form has an entry,
    // and any other '&#...;' reference misses the table.
    entityMap.put("&#149;", " ");
  }

  // HTML attributes collections...............................................

  // HTML uri-carrying attribute keywords

  public static final StringBuilder
    attrAction = new StringBuilder("action"),
    attrAllowScriptAccess = new StringBuilder("allowscriptaccess"), 
    attrArchive = new StringBuilder("archive"),
    attrBackground = new StringBuilder("background"),
    attrBorderColor = new StringBuilder("bordercolor"),
    attrCite = new StringBuilder("cite"),
    attrClassId = new StringBuilder("classid"),
    attrCodeBase = new StringBuilder("codebase"),
    attrContent = new StringBuilder("content"),
    attrData = new StringBuilder("data"),
    attrHttpEquiv = new StringBuilder("http-equiv"),
    attrHref = new StringBuilder("href"),
    attrLongDesc = new StringBuilder("longdesc"),
    attrProfile = new StringBuilder("profile"),
    attrSrc = new StringBuilder("src"),
    attrStyle = new StringBuilder("style"),
    attrUseMap = new StringBuilder("usemap");

  // other HTML attribute keywords

  public static final StringBuilder
    attrAccept = new StringBuilder("accept"),
    attrAcceptCharset = new StringBuilder("accept-charset"),
    attrAccessKey = new StringBuilder("accesskey"),
    attrAlign = new StringBuilder("align"),
    attrALink = new StringBuilder("alink"),
    attrAllowTransparency = new StringBuilder("allowtransparency"),
    attrAlt = new StringBuilder("alt"),
    attrAxis = new StringBuilder("axis"),
    attrBgColor = new StringBuilder("bgcolor"),
    attrBorder = new StringBuilder("border"),
    attrCellPadding = new StringBuilder("cellpadding"),
    attrCellSpacing = new StringBuilder("cellspacing"),
    attrChar = new StringBuilder("char"),
    attrCharOff = new StringBuilder("charoff"),
    attrCharset = new StringBuilder("charset"),
    attrChecked = new StringBuilder("checked"),
    attrClass = new StringBuilder("class"),
    attrClear = new StringBuilder("clear"),
    attrCode = new StringBuilder("code"),
    attrCodeType = new StringBuilder("codetype"),
    attrColor = new StringBuilder("color"),
    attrCols = new StringBuilder("cols"),
    attrColSpan = new StringBuilder("colspan"),
    attrCompact = new StringBuilder("compact"),
    attrCoords = new StringBuilder("coords"),
    attrDateTime = new StringBuilder("datetime"),
    attrDeclare = new StringBuilder("declare"),
    attrDefer = new StringBuilder("defer"),
    attrDir = new StringBuilder("dir"),
    attrDisabled = new StringBuilder("disabled"),
    attrEncType = new StringBuilder("enctype"),
    attrFace = new StringBuilder("face"),
    attrFor = new StringBuilder("for"),
    attrFrame = new StringBuilder("frame"),
    attrFrameBorder = new StringBuilder("frameborder"),
    attrFrameSpacing = new StringBuilder("framespacing"),
    attrHeaders = new StringBuilder("headers"),
    attrHeight = new StringBuilder("height"),
    attrHrefLang = new StringBuilder("hreflang"),
    attrHspace = new StringBuilder("hspace"),
    attrId = new StringBuilder("id"),
    attrIsMap = new StringBuilder("ismap"),
    attrLabel = new StringBuilder("label"),
    attrLang = new StringBuilder("lang"),
    attrLanguage = new StringBuilder("language"),
    attrLeftMargin = new StringBuilder("leftmargin"),
    attrLink = new StringBuilder("link"),
    attrMarginHeight = new StringBuilder("marginheight"),
    attrMarginWidth = new StringBuilder("marginwidth"),
    attrMaxLength = new StringBuilder("maxlength"),
    attrMedia = new StringBuilder("media"),
    attrMethod = new StringBuilder("method"),
    attrMultiple = new StringBuilder("multiple"),
    attrName = new StringBuilder("name"),
    attrNoHref = new StringBuilder("nohref"),
    attrNoResize = new StringBuilder("noresize"),
    attrNoShade = new StringBuilder("noshade"),
    attrNoWrap = new StringBuilder("nowrap"),
    attrObject = new StringBuilder("object"),
    attrOnBlur = new StringBuilder("onblur"),
    attrOnChange = new StringBuilder("onchange"),
    attrOnClick = new StringBuilder("onclick"),
    attrOnDblClick = new StringBuilder("ondblclick"),
    attrOnFocus = new StringBuilder("onfocus"),
    attrOnKeyDown = new StringBuilder("onkeydown"),
    attrOnKeyPress = new StringBuilder("onkeypress"),
    attrOnKeyUp = new StringBuilder("onkeyup"),
    attrOnLoad = new StringBuilder("onload"),
    attrOnMouseDown = new StringBuilder("onmousedown"),
    attrOnMouseMove = new StringBuilder("onmousemove"),
    attrOnMouseOut = new StringBuilder("onmouseout"),
    attrOnMouseOver = new StringBuilder("onmouseover"),
    attrOnMouseUp = new StringBuilder("onmouseup"),
    attrOnReset = new StringBuilder("onreset"),
    attrOnSelect = new StringBuilder("onselect"),
    attrOnSubmit = new StringBuilder("onsubmit"),
    attrOnUnload = new StringBuilder("onunload"),
    attrPrompt = new StringBuilder("prompt"),
    attrPluginsPage = new StringBuilder("pluginspage"),
    attrQuality = new StringBuilder("quality"),
    attrReadOnly = new StringBuilder("readonly"),
    attrRel = new StringBuilder("rel"),
    attrRev = new StringBuilder("rev"),
    attrRows = new StringBuilder("rows"),
    attrRowSpan = new StringBuilder("rowspan"),
    attrRules = new StringBuilder("rules"),
    attrScale = new StringBuilder("scale"),
    attrScheme = new StringBuilder("scheme"),
    attrScope = new StringBuilder("scope"),
    attrScrolling = new StringBuilder("scrolling"),
    attrSelected = new StringBuilder("selected"),
    attrShape = new StringBuilder("shape"),
    attrSize = new StringBuilder("size"),
    attrSpan = new StringBuilder("span"),
    attrStandby = new StringBuilder("standby"),
    attrStart = new StringBuilder("start"),
    attrSummary = new StringBuilder("summary"),
    attrTabIndex = new StringBuilder("tabindex"),
    attrTarget = new StringBuilder("target"),
    attrText = new StringBuilder("text"),
    attrTitle = new StringBuilder("title"),
    attrTopMargin = new StringBuilder("topmargin"),
    attrType = new StringBuilder("type"),
    attrVAlign = new StringBuilder("valign"),
    attrValue = new StringBuilder("value"),
    attrValueType = new StringBuilder("valuetype"),
    attrVersion = new StringBuilder("version"),
    attrVLink = new StringBuilder("vlink"),
    attrVspace = new StringBuilder("vspace"),
    attrWidth = new StringBuilder("width"),
    attrXWidth = new StringBuilder("xwidth"),

    attrGping = new StringBuilder("gping");

  // Attribute values and keywords

  public static final StringBuilder
    attrContentType = new StringBuilder("content-type"),
    attrMovie = new StringBuilder("movie"),
    attrRefresh = new StringBuilder("refresh"),
    attrStylesheet = new StringBuilder("stylesheet"),
    attrJavascript = new StringBuilder("javascript"),
    attrJavascript10 = new StringBuilder("javascript1.0"),
    attrJavascript11 = new StringBuilder("javascript1.1"),
    attrJavascript12 = new StringBuilder("javascript1.2");
  
  //-----------------------------------------------------------------------------

  /*
    Attributes that may carry a URI, keyed by attribute name.
  */

  public static final Hashtable uriAttributes = new Hashtable(15);
  static {
    // Seventeen names against a starting capacity of fifteen, so the table grows once while
    // loading. knownAttributes merges this whole table, and names such as 'action', 'href' and
    // 'src' reach knownAttributes only through that merge.
    uriAttributes.put("action", attrAction);
    uriAttributes.put("archive", attrArchive);
    uriAttributes.put("background", attrBackground);
    uriAttributes.put("cite", attrCite);
    uriAttributes.put("codebase", attrCodeBase);
    uriAttributes.put("content", attrContent);
    uriAttributes.put("data", attrData);
    uriAttributes.put("http-equiv", attrHttpEquiv);
    uriAttributes.put("href", attrHref);
    // 'language', 'name', 'value' and 'style' are members too, so membership alone does not mean a
    // value is a link. A 'style' value, for instance, holds CSS text.
    uriAttributes.put("language", attrLanguage);
    uriAttributes.put("longdesc", attrLongDesc);
    uriAttributes.put("name", attrName);
    uriAttributes.put("profile", attrProfile);
    uriAttributes.put("src", attrSrc);
    uriAttributes.put("style", attrStyle);
    uriAttributes.put("usemap", attrUseMap);
    uriAttributes.put("value", attrValue);
  }

  // All known HTML attribute keywords, keyed by attribute name

  public static final Hashtable knownAttributes = new Hashtable(130);
  static {
    // Keys are lower case, and hyphenated names keep the hyphen, as in 'accept-charset'. This
    // block puts 113 entries before the merge; afterwards the table holds 128 keys, because 'name'
    // and 'value' are in both tables.
    knownAttributes.put("accept", attrAccept);
    knownAttributes.put("accept-charset", attrAcceptCharset);
    knownAttributes.put("accesskey", attrAccessKey);
    knownAttributes.put("align", attrAlign);
    knownAttributes.put("alink", attrALink);
    // allowscriptaccess and bordercolor are declared with the URI-carrying constants but are put
    // only here, not in uriAttributes. Lookups therefore find them as known attributes but not as
    // URI-carrying ones.
    knownAttributes.put("allowscriptaccess", attrAllowScriptAccess);
    knownAttributes.put("allowtransparency", attrAllowTransparency);
    knownAttributes.put("alt", attrAlt);
    knownAttributes.put("axis", attrAxis);
    knownAttributes.put("bgcolor", attrBgColor);
    knownAttributes.put("border", attrBorder);
    knownAttributes.put("bordercolor", attrBorderColor);
    knownAttributes.put("cellpadding", attrCellPadding);
    knownAttributes.put("cellspacing", attrCellSpacing);
    knownAttributes.put("char", attrChar);
    knownAttributes.put("charoff", attrCharOff);
    knownAttributes.put("charset", attrCharset);
    knownAttributes.put("checked", attrChecked);
    knownAttributes.put("class", attrClass);
    knownAttributes.put("clear", attrClear);
    knownAttributes.put("code", attrCode);
    knownAttributes.put("codetype", attrCodeType);
    knownAttributes.put("color", attrColor);
    knownAttributes.put("cols", attrCols);
    knownAttributes.put("colspan", attrColSpan);
    knownAttributes.put("compact", attrCompact);
    knownAttributes.put("coords", attrCoords);
    knownAttributes.put("datetime", attrDateTime);
    knownAttributes.put("declare", attrDeclare);
    knownAttributes.put("defer", attrDefer);
    knownAttributes.put("dir", attrDir);
    knownAttributes.put("disabled", attrDisabled);
    knownAttributes.put("enctype", attrEncType);
    knownAttributes.put("face", attrFace);
    knownAttributes.put("for", attrFor);
    knownAttributes.put("frame", attrFrame);
    knownAttributes.put("frameborder", attrFrameBorder);
    knownAttributes.put("framespacing", attrFrameSpacing);
    knownAttributes.put("headers", attrHeaders);
    knownAttributes.put("height", attrHeight);
    knownAttributes.put("hreflang", attrHrefLang);
    knownAttributes.put("hspace", attrHspace);
    knownAttributes.put("id", attrId);
    knownAttributes.put("ismap", attrIsMap);
    knownAttributes.put("label", attrLabel);
    knownAttributes.put("lang", attrLang);
    knownAttributes.put("leftmargin", attrLeftMargin);
    knownAttributes.put("link", attrLink);
    knownAttributes.put("marginheight", attrMarginHeight);
    knownAttributes.put("marginwidth", attrMarginWidth);
    knownAttributes.put("maxlength", attrMaxLength);
    knownAttributes.put("media", attrMedia);
    knownAttributes.put("method", attrMethod);
    knownAttributes.put("multiple", attrMultiple);
    // 'name' is put here and again by the merge from uriAttributes; the second put stores the same
    // object.
    knownAttributes.put("name", attrName);
    knownAttributes.put("nohref", attrNoHref);
    knownAttributes.put("noresize", attrNoResize);
    knownAttributes.put("noshade", attrNoShade);
    knownAttributes.put("nowrap", attrNoWrap);
    knownAttributes.put("object", attrObject);
    // The event-handler names onblur through onunload are ordinary entries; nothing in the table
    // sets them apart from other attributes.
    knownAttributes.put("onblur", attrOnBlur);
    knownAttributes.put("onchange", attrOnChange);
    knownAttributes.put("onclick", attrOnClick);
    knownAttributes.put("ondblclick", attrOnDblClick);
    knownAttributes.put("onfocus", attrOnFocus);
    knownAttributes.put("onkeydown", attrOnKeyDown);
    knownAttributes.put("onkeypress", attrOnKeyPress);
    knownAttributes.put("onkeyup", attrOnKeyUp);
    knownAttributes.put("onload", attrOnLoad);
    knownAttributes.put("onmousedown", attrOnMouseDown);
    knownAttributes.put("onmousemove", attrOnMouseMove);
    knownAttributes.put("onmouseout", attrOnMouseOut);
    knownAttributes.put("onmouseover", attrOnMouseOver);
    knownAttributes.put("onmouseup", attrOnMouseUp);
    knownAttributes.put("onreset", attrOnReset);
    knownAttributes.put("onselect", attrOnSelect);
    knownAttributes.put("onsubmit", attrOnSubmit);
    knownAttributes.put("onunload", attrOnUnload);
    knownAttributes.put("prompt", attrPrompt);
    knownAttributes.put("pluginspage", attrPluginsPage);
    knownAttributes.put("quality", attrQuality);
    knownAttributes.put("readonly", attrReadOnly);
    knownAttributes.put("rel", attrRel);
    knownAttributes.put("rev", attrRev);
    knownAttributes.put("rows", attrRows);
    knownAttributes.put("rowspan", attrRowSpan);
    knownAttributes.put("rules", attrRules);
    knownAttributes.put("scale", attrScale);
    knownAttributes.put("scheme", attrScheme);
    knownAttributes.put("scope", attrScope);
    knownAttributes.put("scrolling", attrScrolling);
    knownAttributes.put("selected", attrSelected);
    knownAttributes.put("shape", attrShape);
    knownAttributes.put("size", attrSize);
    knownAttributes.put("span", attrSpan);
    knownAttributes.put("standby", attrStandby);
    knownAttributes.put("start", attrStart);
    knownAttributes.put("summary", attrSummary);
    knownAttributes.put("tabindex", attrTabIndex);
    knownAttributes.put("target", attrTarget);
    knownAttributes.put("text", attrText);
    knownAttributes.put("title", attrTitle);
    knownAttributes.put("topmargin", attrTopMargin);
    knownAttributes.put("type", attrType);
    knownAttributes.put("valign", attrVAlign);
    knownAttributes.put("value", attrValue);
    knownAttributes.put("valuetype", attrValueType);
    knownAttributes.put("version", attrVersion);
    knownAttributes.put("vlink", attrVLink);
    knownAttributes.put("vspace", attrVspace);
    knownAttributes.put("width", attrWidth);
    knownAttributes.put("xwidth", attrXWidth);
    // 'gping' is declared apart from the alphabetical list and added last; its place in the block
    // has no effect on lookup.
    knownAttributes.put("gping", attrGping);
    // Must follow the uriAttributes block, because static blocks run in source order. The
    // overlapping keys 'name' and 'value' are overwritten with the same StringBuilder objects they
    // already held, so the merge changes nothing for them.
    knownAttributes.putAll(uriAttributes);  // Combine with URI attributes
  }

  /*
  Named colour values.
*/

public static final StringBuilder
    colorRed=new StringBuilder("red"),
    colorGreen=new StringBuilder("green"),
    colorAmber=new StringBuilder("amber");

/**
 * Created with the default Hashtable capacity. Keys are the lower-case colour words and values are
 * the constants declared just above.
 */
public static final Hashtable namedColors = new Hashtable();
static {
 // Lookup is exact and case-sensitive, so 'Red' or 'RED' misses, and only these three words have
 // entries.
 namedColors.put("red", colorRed);
 namedColors.put("green", colorGreen);
 namedColors.put("amber", colorAmber);
}

  //----------------------------------------------------------------------------

  /**
    Number of leading bytes inspected when sniffing the type of a stream.
  */

  public static int sniffLength = 8;

  /**
    Determines the file type of a stream from its leading bytes (magic
    numbers) and returns the matching file extension, or null if the type
    is not recognised.  The bytes read are pushed back onto the stream.
  */

  public static String sniffFileExtension(PushbackInputStream pin) 
      throws Exception {
    // The buffer size comes from the public static sniffLength, while the tests below read
    // positions up to index 7. The value must therefore be at least eight for those reads to stay
    // in bounds.
    byte[] bytes = new byte[sniffLength];
    // A separate int array is needed because Java bytes are signed. 0x89 is stored as -119 and
    // would never equal 137, so each byte is widened to the range 0 to 255 before any comparison.
    int[] bty = new int[sniffLength];
    // readNBytes blocks until the buffer is full or the stream ends, then returns how many bytes
    // it stored. At end of stream it returns 0 rather than -1, and positions past count keep their
    // initial 0.
    int count = pin.readNBytes(bytes, 0, bytes.length);
    // Pushing the bytes back lets the caller read from the first byte again. unread throws
    // IOException if the pushback buffer is smaller than count, and the one-argument
    // PushbackInputStream constructor gives a buffer of one byte, so the stream must be built with
    // a size of at least sniffLength.
    if (count > 0) pin.unread(bytes, 0, count);  // Reset
    // For example, an empty stream leaves all eight ints at 0. The icon test then fails at
    // position 2, which must be 1, and every other test fails on its first byte, so null is
    // returned. A four-byte stream of 0, 0, 1, 0 returns '.ico', because that test checks only
    // four positions. Tests run in order and the first match wins. The PostScript and PDF tests
    // share their first byte but differ at the second, so their order does not change any result.
    for (int i=0; i< bytes.length ; i++) bty[i] = bytes[i] & 0xFF;

     // Look for GIF:
     if ( bty[0] == 71 &&                          // ASCII G
          bty[1] == 73 &&                          // ASCII I
          bty[2] == 70 &&                          // ASCII F
          bty[3] == 56 &&                          // ASCII 8
          (bty[4] == 57 || bty[4] == 55) &&        // ASCII 9 or 7
          bty[5] == 97) return ".gif";             // ASCII a

     // Look for JPG:
     if ( (bty[0] & 255) == 255 &&
          (bty[1] & 255) == 216 &&
          (bty[2] & 255) == 255 ) return ".jpg";

     // Look for PNG:
     if ( bty[0] == 137 &&
          bty[1] == 80  &&                         // "P"
          bty[2] == 78  &&                         // "N"
          bty[3] == 71  &&                         // "G"
          bty[4] == 13  &&
          bty[5] == 10  &&
          bty[6] == 26  &&
          bty[7] == 10 ) return ".png";

     // Look for Windows icon:
     if ( bty[0] == 0  &&
          bty[1] == 0  &&
          bty[2] == 1  &&
          bty[3] == 0 ) return ".ico";

     // Look for PostScript:
     if ( bty[0] == 37 &&                          // ASCII %
          bty[1] == 33 ) return ".ps";              // ASCII !

     // Look for PDF:
     if ( bty[0] == 37 &&                          // ASCII %
          bty[1] == 80  &&                         // ASCII P
          bty[2] == 68  &&                         // ASCII D
          bty[3] == 70 ) return ".pdf";             // ASCII F

     // Look for MS PowerPoint(tm):
     if ( bty[0] == 208 &&
          bty[1] == 207 &&
          bty[2] == 17  &&
          bty[3] == 224 &&
          bty[4] == 161 &&
          bty[5] == 177 &&
          bty[6] == 26  &&
          bty[7] == 225 ) return null; // OLE2 header, shared by .doc/.xls/.ppt: keep the name's extension

     // Look for RichText format
     if ( bty[0] == 123 &&
          bty[1] == 92 &&
          bty[2] == 114  &&
          bty[3] == 116  &&
          bty[4] == 102  &&
          bty[5] == 49    ) return ".rtf";

     // Look for an <html> marker:
     if ( bty[0] == 60 &&
          ( bty[1] == 104 || bty[1] == 72 ) &&
          ( bty[2] == 116 || bty[2] == 84 ) &&
          ( bty[3] == 109 || bty[3] == 77 ) &&
          ( bty[4] == 108 || bty[4] == 76 ) &&
          bty[5] == 62 ) return ".html";

     // Reached only when every test above fails, because each test returns as soon as it matches.
     // The OLE2 case also returns null, so callers cannot tell that header from unrecognised data
     // by the result alone. The html test needs '<html>' exactly at the start, with each letter in
     // either case, so a leading DOCTYPE, whitespace or '<html lang=...>' ends up here.
     return null; // For unknowns
  }

//-----------------------------------------------------------------------------

  public static final String urlWord = new String("url");
  /**
   * Each constant is built with new String, which makes it a separate object from the equal
   * literal. Comparisons against it need equals, since == against a literal such as "vml" is
   * false.
   */
  public static final String vmlWord = new String("vml");
  public static final String importRule = new String("@import");
  public static final String mailtoScheme = new String("mailto");
  /**
   * document.domain, document.cookie and document.write are stored as dotted text, so a bracketed
   * form such as document['cookie'] is a different string and does not match.
   */
  public static final String documentDomain = new String("document.domain");
  public static final String documentCookie = new String("document.cookie");
  public static final String documentWrite = new String("document.write");
  /**
   * Includes the trailing colon, unlike mailtoScheme, which is the bare scheme name without ':'.
   */
  public static final String javascriptScheme = new String("javascript:");
  /**
   * boldOpen and boldClose, and the paragraph and underline pairs below, are complete lower-case
   * tags that can be appended around text as they stand.
   */
  public static final String boldOpen = new String("<b>");
  public static final String boldClose = new String("</b>");
  public static final String paragraphOpen = new String("<p>");
  public static final String paragraphClose = new String("</p>");
  /**
   * breakTag has no closing partner, in line with 'br' being listed in voidTags.
   */
  public static final String breakTag = new String("<br>");
  /**
   * A hyphen with one space on each side, three characters long.
   */
  public static final String separator = new String(" - ");
  public static final String htmlWord = new String("html");
  public static final String htmlOpen = new String("<html>");
  public static final String htmlClose = new String("</html>");
  public static final String underlineOpen = new String("<u>");
  public static final String underlineClose = new String("</u>");
  /**
   * Header names are stored in lower case, so a case-sensitive equals only matches header names
   * that were lowered first.
   */
  public static final String headerContentLength = new String("content-length");
  public static final String headerLastModified = new String("last-modified");
  public static final String headerCookie = new String("cookie");
  /**
   * cookie names the request header and set-cookie the response header, so the two are kept as
   * separate constants.
   */
  public static final String headerSetCookie = new String("set-cookie");
  public static final String headerLocation = new String("location");
  public static final String headerEtag = new String("etag");
  public static final String headerConnection = new String("connection");
  /**
   * Unlike the lower-case header names above, this value keeps the mixed case 'Keep-Alive', so a
   * case-sensitive equals against 'keep-alive' is false.
   */
  public static final String keepAliveValue = new String("Keep-Alive");
  /**
   * Holds the four-letter text 'null' as a String object, not the null reference, and equals(null)
   * on it is false.
   */
  public static final String nullWord = new String("null");

}
