/*
 * Parses a downloaded page or resource stream, saves it to a cache file and rewrites the
 * references it contains so they point at locally saved copies. parseDocument chooses the cache
 * file and opens the output stream, then routes the content by its extension. CSS is rewritten
 * statement by statement. JavaScript is only read into the settings for later execution. HTML-like
 * content is parsed twice: pass one buffers the text while rewriteLinks registers the linked
 * resources, and pass two reparses the buffer, rewriting attributes, running inline and cached
 * scripts, and writing everything out. Per-document state (settings, base URL, source path, output
 * stream, pass number, script-language flag) lives in static ThreadLocals, so each thread parses
 * one document at a time and every getter depends on parseDocument having set it first on that
 * thread.
 */
package app.search;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.CharBuffer;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class PageParser extends BaseParser {
   /**
    * Static, so every PageParser on the same thread shares the settings of the document being
    * parsed; getSettings reads it.
    */
   private static ThreadLocal currentResource = new ThreadLocal();
   /**
    * Holds the settings of the last priority-0 document passed to parseDocument on this instance.
    */
   private DocumentSettings resourceRef;
   private static ThreadLocal currentBase = new ThreadLocal();
   /**
    * Directory used to resolve relative links; set from the request URL and replaced when pass one
    * meets a base tag.
    */
   private static ThreadLocal sourcePath = new ThreadLocal();
   private static ThreadLocal creatingDirectories = new ThreadLocal();
   private static ThreadLocal outputStream = new ThreadLocal();
   /**
    * Read when a closing script tag is handled: a non-JavaScript language attribute sets it to
    * false, and handling that script tag sets it back to true.
    */
   private static ThreadLocal javaScriptLanguage = new ThreadLocal();
   private HtmlUnitScriptRunner scriptRunner = new HtmlUnitScriptRunner();
   /**
    * Selects how handleToken treats each token; parseDocument sets it to PASS_ONE and then
    * PASS_TWO for HTML content.
    */
   public static ThreadLocal passNumber = new ThreadLocal();
   /**
    * Written before any text that executed scripts produced, so the injected output is marked in
    * the saved page.
    */
   private static StringBuilder resultsHeader = new StringBuilder("\n <!-- Results after executing the javascript -->\n");

   /**
    * Clears the page index and the script runner's document so nothing carries over into the next
    * document parsed by this instance.
    */
   public void reset() {
      this.pageIndex.clear();
      this.scriptRunner.resetDocument();
   }

   /**
    * Returns 13 when settings are null; otherwise returns 2 on local failures, the result of
    * retryOrFail on I/O errors or a meta refresh, or the parse result.
    */
   public int parseDocument(int action, InputStream inputStream, DocumentSettings settings, EngineQueue engineQueue) {
      int failed = 0;
      StringBuilder cacheFile = null;
      // Returns before any thread-local state is touched, so the getters still hold the previous
      // document's values.
      if(settings == null) {
         return 13;
      } else {
         StringBuilder urlString = null;
         int resultCode = 0;
         // These thread-locals must be set before anything else, because later helpers read them
         // through getters that unbox or cast them.
         this.setCreatingDirectories(true);
         setJavaScriptLanguage(Boolean.TRUE);
         this.setResource(settings);
         if(settings.getPriority() == 0) {
            this.setResourceRef(settings);
         }

         // Base URL and source path both come from the same URL (cookie included) and are what
         // resolveLink uses for relative references.
         urlString = settings.getRequest().getUrlWithCookie();
         StringBuilder curLocation = getHostUrl(urlString, false);
         this.setBaseUrl(curLocation);
         curLocation = getDirectory(urlString, true);
         this.setSourcePath(curLocation);
         // Read back through getCacheManager; its size also appears in the completion log.
         this.cacheManager = engineQueue;
         switch(action) {
         // Action 1 saves a fresh download: it uses the settings' path, or a newly assigned
         // temporary path when there is none.
         case 1:
            try {
               if(settings.getFilePath() == null) {
                  cacheFile = ResultManager.assignTempFilePath(settings);
               } else {
                  cacheFile = settings.getFilePath();
               }

               // Only priority-0 documents get a directory named after the cache file without its
               // extension.
               if(this.getSettings().getPriority() == 0) {
                  StringBuilder resultDir = this.stripExtension(cacheFile);
                  ResultManager.ensureDirectory(resultDir);
               }
            } catch (Exception e) {
               printException(e);
               failed = 1;
            }
            break;
         // Action 3 rereads an existing cache file instead of the given stream, and the output
         // path gets "test" plus a separator inserted where the last separator was.
         case 3:
            cacheFile = settings.getFilePath();
            StringBuilder openError = new StringBuilder("Could not open cache file  ");
            openError.append(cacheFile);
            inputStream = FileUtils.openPushbackStream(cacheFile, openError);
            cacheFile.insert(cacheFile.lastIndexOf(File.separator), "test" + File.separator);
            if(inputStream == null) {
               failed = 1;
            }
            break;
         // Any other action chooses no cache file and reads the given stream as is.
         default:
            if(isDebugEnabled()) {
               this.logMessage(0, "Type of html action not defined");
            }
         }

         try {
            // When the settings give no extension, the stream is wrapped in a PushbackInputStream
            // of sniffLength bytes so the sniffed bytes can be pushed back and the content is
            // still read in full.
            String extension = settings.getFileExtension(true);
            if(extension == null) {
               inputStream = new PushbackInputStream(inputStream, sniffLength);
               String sniffed = sniffFileExtension((PushbackInputStream)inputStream);
               if(sniffed != null) {
                  extension = sniffed;
               }
            }

            String currentExtension = FileUtils.getExtension(cacheFile).toString();
            // The cache file keeps its name when no type was found, when the name already matches,
            // or when the type starts with ".htm". A cache path ending ".php" with a sniffed
            // ".css", for example, is deleted and replaced by the same path ending ".css".
            if(extension == null || currentExtension.equals(extension) || extension.startsWith(".htm")) {
               extension = currentExtension;
            } else {
               // the detected type differs from the cache file's extension: move to a correctly named file
               FileUtils.deleteIfExists(cacheFile, true);
               cacheFile = settings.setFilePath(StringUtils.replaceAll(cacheFile, currentExtension, extension));
            }

            // This return is inside the try, so the finally still closes the (null) stream; the
            // input stream is left unread.
            if(null == this.openOutput(cacheFile)) {
               resultCode = 2;
               return resultCode;
            }

            // After an earlier failure the raw bytes are still saved, but the result is 2.
            if(failed != 0) {
               StringBuilder message = new StringBuilder("Error encountered while saving URL ");
               message.append(urlString);
               message.append(" to disk");
               logError(message);
               FileUtils.copyStream(this.getOutputStream(), inputStream);
               resultCode = 2;
            } else if(extension != null && settings.getPriority() != 2 && StringUtils.findPrefix(htmlExtensions, extension) != null) {
               if(".css".equals(extension)) {
                  this.processInputLines(inputStream);
               } else if(".js".equals(extension)) {
                  this.readScriptResource(inputStream);
               } else {
                  // Pass one only reads tokens into contentBuffer and registers resources; nothing
                  // is written until pass two. The buffer is sized 5% above the content length, so
                  // a length of 20000 gives 21000 chars, or 32000 when the length is unknown.
                  passNumber.set(PASS_ONE);
                  StringBuilder contentBuffer = null;
                  if(settings.getContentLength() > 0) {
                     contentBuffer = new StringBuilder((int)(settings.getContentLength() * 1.05D));
                  } else {
                     contentBuffer = new StringBuilder(32000);
                  }

                  resultCode = this.parseStream(inputStream, action, contentBuffer);
                  if(resultCode == 0) {
                     if(this.isDebugEnabled()) {
                        this.logMessage(0, "Pass One Completed   " + urlString + "   " + this.getPassNumber() + "   " + this.getDateFormat().format(now()));
                     }

                     // Pass two runs only when pass one returned 0, and it works from the buffer
                     // rather than the stream, which has already been consumed.
                     this.getSettings().getRequest().getConnection().firstPassCompleted();
                     passNumber.set(PASS_TWO);
                     setRejectScriptLinks(false);
                     resultCode = this.parseBuffer(contentBuffer, false);
                  }
               }
            } else {
               FileUtils.copyStream(this.getOutputStream(), inputStream);
            }
         } catch (IOException e) {
            // I/O errors leave it to the request's retry logic to choose the result code.
            resultCode = settings.getRequest().retryOrFail();
            printException(e);
         } catch (Exception e) {
            // The file-path error is logged only when the request still has a connection.
            resultCode = 2;
            printException(e);
            if(this.getSettings().getRequest().getConnection() != null) {
               StringBuilder message = new StringBuilder("Error encountered while parsing file ");
               message.append(settings.getFilePath());
               this.logError(message, true);
            }
         } finally {
            // Runs on every exit from the try, including the early return when the output could
            // not be opened.
            FileUtils.closeQuietly(this.getOutputStream());
         }

         if(settings.getPriority() == 0 && this.isDebugEnabled()) {
            this.logMessage(0, "Completed Parsing   " + resultCode + "   " + engineQueue.size() + "   " + urlString + "   " + this.getDateFormat().format(now()));
         }

         return resultCode;
      }
   }

   @Override
   public int handleToken(int tagType, StringBuilder tagName, StringBuilder rawTag, StringBuilder textBefore) {
      switch(this.getPassNumber()) {
      case 1:
         if(tagType == 0) {
            return this.rewriteLinks(rawTag, tagName);
         }
         break;
      default:
         // trimInPlace alters rawTag itself, so the trimmed form is what gets decoded and written.
         if(StringUtils.trimInPlace(rawTag).length() == 0) {
            return 0;
         }

         this.decodeHtmlEntities(rawTag);
         // When this returns true, the helper has already written the preceding text and the tag,
         // so writing again would duplicate them.
         if(this.handleScriptTag(tagType, tagName, rawTag, textBefore)) {
            return 0;
         }

         if(tagType == 0 && this.getSettings().isActive()) {
            this.rewriteTagAttributes(rawTag, tagName);
         }

         this.writeOutput(rawTag);
         break;
      }

      return 0;
   }

   /**
    * For tags of type 1, decides what to do with the text before a style, script or title tag. It
    * returns true only when it has written both that text and the tag itself; otherwise it writes
    * just the text and leaves the tag to the caller.
    */
   private boolean handleScriptTag(int tagType, StringBuilder tagName, StringBuilder rawTag, StringBuilder textBefore) {
      switch(tagType) {
      case 1:
         // A style body is passed through rewriteStyle so url and import references point at saved
         // copies before it is written.
         if(tagStyle.equals(tagName)) {
            StringBuilder rewrittenStyle = this.rewriteStyle(textBefore, tagName);
            this.writeOutput(rewrittenStyle);
            this.writeOutput(rawTag);
            return true;
         }

         if(tagScript.equals(tagName)) {
            // Inline script text is executed with the output stream, so statements that are not
            // run are written raw. The text they produce is written after the closing tag.
            if(isJavaScriptLanguage()) {
               if(textBefore != null && textBefore.toString().trim().length() > 0) {
                  StringBuilder sourceName = FileUtils.getBaseName(this.getSettings().getFilePath());
                  StringBuilder results = this.executeScripts(textBefore, sourceName, this.getOutputStream());
                  this.writeOutput(rawTag);
                  this.printResults(results);
                  return true;
               }

               // With no inline text, a script resource registered as the current page is run
               // instead. It is cleared afterwards so the next script tag does not run it again.
               if(this.getCurrentPage() != null) {
                  this.writeOutput(rawTag);
                  boolean scriptOk = this.processCachedResource(this.getCurrentPage());
                  this.setCurrentPage(null);
                  return scriptOk;
               }
            } else {
               // A non-JavaScript script body falls through and is written unchanged; the flag
               // resets so later scripts default to JavaScript.
               setJavaScriptLanguage(Boolean.TRUE);
            }
         } else if(tagTitle.equals(tagName) && this.getSettings().getPriority() == 0) {
            this.getSettings().setTitle(textBefore);
         }
         break;
      default:
         break;
      }

      this.writeOutput(textBefore);
      return false;
   }

   /**
    * Splits a script into statements at line breaks, form feeds, braces and semicolons, keeping
    * the delimiters as tokens. Two copies are built: statement is the executable form and
    * rawStatement is the original text. Complete statements collect in a pending chunk, which
    * executeChunk runs or writes raw. Text produced by the executed code accumulates in the
    * returned builder.
    */
   public StringBuilder executeScripts(StringBuilder script, StringBuilder sourceName, BufferedOutputStream out) {
      StringBuilder pendingRaw = new StringBuilder(512);
      StringBuilder pendingScript = new StringBuilder(512);
      StringBuilder rawStatement = new StringBuilder(512);
      StringBuilder statement = new StringBuilder(512);
      StringBuilder strippedText = new StringBuilder(512);
      StringBuilder collected = new StringBuilder(256);
      String token = "";
      Tokenizer tokens = new Tokenizer(script, "\r\n\f{};", true);

      while(tokens.hasMoreTokens()) {
         String previousToken = token;
         token = tokens.nextToken();
         rawStatement.append(token);
         // A semicolon right after a token ending in "=" gets an empty string literal in the
         // executable copy only, so "x =;" runs as x ="" while the raw text stays unchanged.
         if(token.equals(";") && previousToken.trim().endsWith("=")) {
            statement.append("\"\"");
         }

         statement.append(token);
         // keep collecting tokens until a complete statement is available
         if(tokens.hasMoreTokens() && (token.length() > 1 || !this.continuesStatement(token, statement, tokens))) {
            continue;
         }

         // The first documentDomain reference, up to the next delimiter, is dropped from the raw
         // text and replaced by an empty string literal in the executable copy, so the statement
         // still parses.
         int rawDomainAt = rawStatement.indexOf(documentDomain);
         if(rawDomainAt > -1) {
            rawStatement.replace(rawDomainAt, statementEnd(rawStatement, rawDomainAt), "");
         }

         int domainAt = statement.indexOf(documentDomain);
         if(domainAt > -1) {
            statement.replace(domainAt, statementEnd(statement, domainAt), "\"\"");
         }

         // A syntactically valid statement that is empty once markup and comments are stripped is
         // also treated as incomplete while tokens remain, so it merges with what follows.
         boolean incomplete = this.scriptRunner.hasSyntaxError(statement, sourceName);
         if(!incomplete && statement.indexOf("//-->") == -1) {
            this.stripMarkup(StringUtils.copyContents(statement), strippedText, true);
            String withoutMarkup = strippedText.toString();
            strippedText.setLength(0);
            this.stripComments(withoutMarkup, strippedText, true);
            if(strippedText.toString().trim().length() == 0 && tokens.hasMoreTokens()) {
               incomplete = true;
            }

            strippedText.setLength(0);
         }

         boolean pendingIncomplete = this.scriptRunner.hasSyntaxError(pendingScript, sourceName);
         // The pending chunk runs only when it and the new statement both parse. Consecutive
         // statements that both contain documentWrite stay batched until the last token, so their
         // output is produced together.
         if(!incomplete && !pendingIncomplete && (pendingScript.indexOf(documentWrite) <= -1 || statement.indexOf(documentWrite) <= -1 || !tokens.hasMoreTokens())) {
            this.executeChunk(pendingScript, pendingRaw, collected, sourceName, out);
         }

         // After executeChunk the pending builders are empty, so the new statement starts the next
         // chunk; otherwise it is appended to the one still growing.
         pendingScript.append(statement);
         pendingRaw.append(rawStatement);
         statement.setLength(0);
         rawStatement.setLength(0);
      }

      // Whatever is still pending at the end is flushed, executed or written raw.
      if(pendingScript.length() > 0) {
         this.executeChunk(pendingScript, pendingRaw, collected, sourceName, out);
      }

      return collected;
   }

   // the statement ends at the first of the delimiters the script is split at (a semicolon, line break or brace), or with the script
   private static int statementEnd(StringBuilder script, int from) {
      int end = from;
      // For "a=1;b" scanned from index 0 this stops at 3, the semicolon.
      while(end < script.length() && "\r\n\f{};".indexOf(script.charAt(end)) == -1) {
         ++end;
      }

      return end;
   }

   /**
    * Returns true only when the trimmed statement is non-empty, the previewed next token does not
    * start with ";", and the runner accepts the text as a compilable unit. Two exceptions still
    * return false: a single-line statement containing "//" but not "//:", and a statement starting
    * with documentWrite that is followed by another documentWrite or by a "//" comment without
    * "-->".
    */
   private boolean continuesStatement(String token, StringBuilder currentStatement, Tokenizer tokens) {
      String statement = currentStatement.toString().trim();
      if(statement.length() == 0) {
         return false;
      }

      String nextToken = tokens.preview(true);
      if(nextToken.startsWith(";")) {
         return false;
      }

      if(this.scriptRunner.isCompilableUnit(statement)) {
         if(statement.indexOf("//") > -1 && statement.indexOf("//:") == -1 && statement.indexOf("\n") == -1) {
            return false;
         }

         if(statement.indexOf(documentWrite) == 0 && (nextToken.indexOf(documentWrite) > -1 || nextToken.indexOf("//") == 0 && nextToken.indexOf("-->") == -1)) {
            return false;
         }

         return true;
      }

      return false;
   }

   private void executeChunk(StringBuilder script, StringBuilder rawText, StringBuilder collected, StringBuilder sourceName, BufferedOutputStream out) {
      // An empty script means nothing is to run, so the raw text is copied through unchanged.
      if(script.length() == 0) {
         if(out != null) {
            FileUtils.writeBytes(out, rawText);
         }

         rawText.setLength(0);
      } else {
         try {
            // Raw text mentioning documentCookie is never executed; throwing routes it to the
            // catch below, which writes the raw text instead.
            if(rawText.indexOf(documentCookie) > -1) {
               throw new Exception("Not executing cookies");
            }

            // When the runner reports that the script did not run successfully, the original text
            // is kept in the output.
            if(!this.scriptRunner.executeAndCollect(script, collected, sourceName) && out != null) {
               FileUtils.writeBytes(out, rawText);
            }
         } catch (Exception e) {
            if(out != null) {
               FileUtils.writeBytes(out, rawText);
            }

            // Cookie refusals, ReferenceError and TypeError are expected for scripts that touch
            // things the runner lacks, so only other failures, and any exception with no message,
            // are printed.
            if(e.getMessage() == null || !e.getMessage().equals("Not executing cookies") && e.getMessage().indexOf("ReferenceError:") == -1 && e.getMessage().indexOf("TypeError:") == -1) {
               printException(e);
            }
         } finally {
            // Both builders are emptied even after a failure, because executeScripts keeps
            // appending to them as the next pending chunk.
            rawText.setLength(0);
            script.setLength(0);
         }

      }
   }

   /**
    * Runs script content stored by readScriptResource and rewrites that resource's own cache file
    * with whatever is not executed. The content is cleared before running, so each resource runs
    * once. The produced text goes to the current page's output through printResults, not to the
    * resource file. Returns false only when executeScripts throws.
    */
   public boolean processCachedResource(DocumentSettings settings) {
      StringBuilder results = new StringBuilder(256);
      boolean ok = true;
      if(settings.getScriptContent() != null) {
         StringBuilder filePath = settings.getFilePath();
         StringBuilder script = settings.getScriptContent();
         StringBuilder openError = new StringBuilder("Could not open cache file  ");
         openError.append(filePath);
         BufferedOutputStream out = FileUtils.openBufferedOutputStream(filePath, openError);
         settings.setScriptContent(null);

         try {
            results = this.executeScripts(script, FileUtils.getBaseName(filePath), out);
         } catch (Exception e) {
            printException(e);
            ok = false;
         } finally {
            this.printResults(results);
            // The state is set to 3 whether or not execution succeeded.
            settings.setState(3);
            FileUtils.closeQuietly(out);
         }
      }

      return ok;
   }

   /**
    * Script output is itself HTML, so it is entity-decoded and parsed again through parseBuffer,
    * with its links rewritten like the page's own, between the results header and footer. Empty
    * output writes nothing.
    */
   public void printResults(StringBuilder value) {
      if(value.length() > 0) {
         this.writeOutput(resultsHeader);
         setRejectScriptLinks(false);
         this.decodeHtmlEntities(value);
         this.parseBuffer(value, false);
         this.writeOutput(resultsFooter);
      }

   }

   /**
    * Scripts are not written out here. The whole body is decoded in the settings' charset and
    * stored as script content for processCachedResource, with capacity for the content length plus
    * 32.
    */
   private void readScriptResource(InputStream in) {
      StringBuilder script;
      if(this.getSettings().getContentLength() > 0) {
         script = new StringBuilder(this.getSettings().getContentLength() + 32);
      } else {
         script = new StringBuilder(32000);
      }

      FileUtils.readDecoded(in, this.getSettings().getCharset(), new byte[4096], CharBuffer.allocate(4096), script, null);
      this.getSettings().setScriptContent(script);
   }

   /**
    * Rewrites references inside CSS text in place and returns the same builder. When urlWord
    * occurs (checked case-insensitively), the text splits at parentheses and each token after "("
    * is treated as a link; for example "x(a.png)" yields "a.png". Otherwise, when importRule
    * occurs, the text splits at quotes and semicolons, and the first quoted token after the start
    * or after each ";" is the link.
    */
   private StringBuilder rewriteCssUrls(StringBuilder styleText, StringBuilder tagName) {
      boolean urlExpected = false;
      StringBuilder token = new StringBuilder(32);
      String text = styleText.toString();
      String lowerText = text.toLowerCase();
      StringBuilder savedLink;
      if(lowerText.indexOf(urlWord) > -1) {
         StringTokenizer tokens = new StringTokenizer(text, "()", true);

         while(tokens.hasMoreTokens()) {
            token.setLength(0);
            token.append(tokens.nextToken());
            // The parenthesis is compared after trimming, since StringTokenizer returns delimiters
            // alone but neighbouring text keeps its spaces.
            if("(".equals(token.toString().trim())) {
               urlExpected = true;
            } else if(urlExpected) {
               // Tokens containing vmlWord are left untouched.
               if(StringUtils.lowerCase(token, true).indexOf(vmlWord) == -1) {
                  savedLink = savePage(token, tagName, null);
                  // When savePage returns the same text, the style is left unchanged; otherwise
                  // the first occurrence in the whole style text is replaced.
                  if(!token.equals(savedLink)) {
                     StringUtils.replaceFirst(styleText, token, savedLink);
                  }
               }

               urlExpected = false;
            }
         }

         return styleText;
      } else if(lowerText.indexOf(importRule) > -1) {
         // Starts true so the first quoted string in the text counts as an import target.
         urlExpected = true;
         boolean inQuotes = false;
         StringTokenizer importTokens = new StringTokenizer(text, "\";", true);

         while(importTokens.hasMoreTokens()) {
            token.setLength(0);
            token.append(importTokens.nextToken());
            if(";".equals(token.toString())) {
               urlExpected = true;
            }

            // An opening quote sets inQuotes, so the next token, the text between the quotes, is
            // saved as the link.
            if(urlExpected && "\"".equals(token.toString().trim())) {
               inQuotes = true;
            } else if(inQuotes) {
               savedLink = savePage(token, tagName, null);
               urlExpected = false;
               inQuotes = false;
               if(!token.equals(savedLink)) {
                  StringUtils.replaceFirst(styleText, token, savedLink);
               }
            }
         }
      }

      return styleText;
   }

   /**
    * Rewrites a stylesheet file. The text is decoded in the settings' charset, or latin1Charset
    * when there are no settings, and split at newlines and semicolons. Delimiters are kept as
    * tokens, so the output matches the input except for rewritten links. The check here is
    * case-sensitive on the statement text.
    */
   private void processInputLines(InputStream in) {
      StringBuilder statement = new StringBuilder(256);
      StringBuilder content = new StringBuilder(2048);
      setRejectScriptLinks(false);
      String charset = latin1Charset;
      if(this.getSettings() != null) {
         charset = this.getSettings().getCharset();
      }

      FileUtils.readDecoded(in, charset, new byte[4096], CharBuffer.allocate(4096), content, null);
      Tokenizer tokens = new Tokenizer(content, "\n;", true);

      while(tokens.hasMoreTokens()) {
         statement.append(tokens.nextToken());
         if(statement.indexOf(importRule) > -1 || statement.indexOf(urlWord) > -1) {
            this.rewriteCssUrls(statement, null);
         }

         this.writeOutput(statement);
         statement.setLength(0);
      }

      // The stream is closed here as well as in parseDocument's finally; closeQuietly on both
      // paths keeps the second close harmless.
      FileUtils.closeQuietly(this.getOutputStream());
   }

   /**
    * Same statement-wise rewriting as processInputLines, but for a style element's body; it
    * returns a new builder and passes the tag name on to savePage.
    */
   private StringBuilder rewriteStyle(StringBuilder styleText, StringBuilder tagName) {
      StringBuilder statement = new StringBuilder(256);
      StringBuilder result = new StringBuilder(styleText.length() + 256);
      Tokenizer tokens = new Tokenizer(styleText, "\n;", true);

      while(tokens.hasMoreTokens()) {
         statement.append(tokens.nextToken());
         if(statement.indexOf(importRule) <= -1 && statement.indexOf(urlWord) <= -1) {
            result.append(statement);
         } else {
            result.append(this.rewriteCssUrls(statement, tagName));
         }

         statement.setLength(0);
      }

      return result;
   }

   // first pass: registers the resources a tag refers to and follows base and refresh tags
   private int rewriteLinks(StringBuilder rawTag, StringBuilder tagName) {
      // Only tags listed in resourceTags are examined; uriAttributes maps attribute names to the
      // canonical names compared below.
      if(resourceTags.get(StringUtils.copyContents(tagName)) == null) {
         return 0;
      }

      HtmlTagParser curParser = new HtmlTagParser();
      curParser.parseTags(tagName, rawTag);
      Enumeration attributes = curParser.getAttributeChunks().elements();

      while(attributes.hasMoreElements()) {
         StringBuilder curAttr = (StringBuilder)attributes.nextElement();
         StringBuilder curAttributeName = HtmlTagParser.normalizeName(curAttr);
         StringBuilder curAttributeValue = HtmlTagParser.extractValue(curAttr);
         if(curAttributeName == null) {
            continue;
         }

         StringBuilder curTrimmedValue = new StringBuilder(curAttributeValue);
         StringBuilder uriAttribute;
         if(curTrimmedValue.length() == 0 || (uriAttribute = (StringBuilder)uriAttributes.get(StringUtils.copyContents(curAttributeName))) == null) {
            continue;
         }

         // A base href replaces the base URL and source path for the rest of the document and ends
         // the handling of this tag. A value ending in "/" is used whole as the path; otherwise
         // its directory part is used.
         if(tagBase.equals(tagName) && attrHref.equals(uriAttribute)) {
            StringBuilder baseHref = new StringBuilder(curTrimmedValue);
            this.setBaseUrl(getHostUrl(curTrimmedValue, false));
            if(baseHref.lastIndexOf("/") == baseHref.length() - 1) {
               baseHref.replace(baseHref.length(), baseHref.length(), "");
               sourcePath.set(baseHref);
            } else {
               sourcePath.set(getDirectory(baseHref, true));
            }

            return 0;
         }

         // A meta refresh targets the text after ";", or after the first "=" that follows it. For
         // "5; url=next.html" the ";" is at 1 and the "=" at 6, so the target is "next.html". A
         // relative target is resolved, becomes the request URL, and the page is abandoned with
         // the retry result.
         if(tagMeta.equals(tagName) && attrContent.equals(uriAttribute) && curParser.hasAttribute(attrHttpEquiv, attrRefresh)) {
            int valueStart = curAttributeValue.indexOf(";");
            if(valueStart > -1) {
               int equalsAt = curAttributeValue.toString().toLowerCase().indexOf("=", valueStart);
               if(equalsAt > -1) {
                  valueStart = equalsAt;
               }

               StringBuilder target = new StringBuilder(curAttributeValue.substring(valueStart + 1));
               if(!Text.isHttpUrl(target)) {
                  target = resolveLink(this.getBaseUrl(), this.getSourcePath(), target, false);
               }

               this.getSettings().getRequest().setUrl(target);
               if(this.isDebugEnabled()) {
                  this.logMessage(0, "Redirecting  First Pass :" + target + this.getSettings().getRequest().getRetries());
               }

               return this.getSettings().getRequest().retryOrFail();
            }

            continue;
         }

         if(tagScript.equals(tagName) && attrSrc.equals(uriAttribute)) {
            this.savePage(curTrimmedValue, tagName, ".js");
            continue;
         }

         // Background and src values are always saved with no extension hint. Other attributes are
         // saved only for stylesheet links, movie params, or usemap values with ".", "/" or "http"
         // after the first character, so "#m" is skipped.
         if(!attrBackground.equals(uriAttribute) && !attrSrc.equals(uriAttribute)) {
            if(attrHref.equals(uriAttribute) && tagLink.equals(tagName) && curParser.hasAttribute(attrRel, attrStylesheet)) {
               this.savePage(curTrimmedValue, tagName, ".css");
               continue;
            }

            if(tagParam.equals(tagName) && attrValue.equals(uriAttribute) && curParser.hasAttribute(attrName, attrMovie)) {
               this.savePage(curTrimmedValue, tagName, null);
               continue;
            }

            if(attrUseMap.equals(uriAttribute)
                  && (curTrimmedValue.indexOf(".") > 0 || curTrimmedValue.indexOf("/") > 0 || curTrimmedValue.indexOf("http") > 0)) {
               this.savePage(curTrimmedValue, tagName, ".html");
            }

            continue;
         }

         this.savePage(curTrimmedValue, tagName, null);
      }

      return 0;
   }

   // second pass: replaces the attribute values of a tag with their rewritten links
   private int rewriteTagAttributes(StringBuilder rawTag, StringBuilder tagName) {
      // Only tags in structuralTags are rewritten.
      if(structuralTags.get(StringUtils.copyContents(tagName)) == null) {
         return 0;
      }

      HtmlTagParser curParser = new HtmlTagParser();
      curParser.parseTags(tagName, rawTag);
      Enumeration attributes = curParser.getAttributeChunks().elements();

      while(attributes.hasMoreElements()) {
         StringBuilder curAttr = (StringBuilder)attributes.nextElement();
         StringBuilder curAttributeName = HtmlTagParser.normalizeName(curAttr);
         StringBuilder curAttributeValue = HtmlTagParser.extractValue(curAttr);
         if(curAttributeName == null) {
            continue;
         }

         StringBuilder curTrimmedValue = new StringBuilder(curAttributeValue);
         StringBuilder uriAttribute;
         if(curTrimmedValue.length() == 0 || (uriAttribute = (StringBuilder)uriAttributes.get(StringUtils.copyContents(curAttributeName))) == null) {
            continue;
         }

         if(tagBase.equals(tagName) && attrHref.equals(uriAttribute)) {
            // The base tag is dropped from the output, since pass one already used it to resolve
            // links.
            rawTag.setLength(0);
            return 0;
         }

         if(tagScript.equals(tagName)) {
            if(attrSrc.equals(uriAttribute)) {
               curTrimmedValue = this.savePage(curTrimmedValue, tagName, ".js");
            } else if(attrLanguage.equals(uriAttribute)) {
               // Any language value other than the four JavaScript names, compared
               // case-insensitively, marks the script as non-JavaScript so its body is written
               // rather than executed.
               if(!StringUtils.equalsIgnoreCase(curAttributeValue, attrJavascript10) && !StringUtils.equalsIgnoreCase(curAttributeValue, attrJavascript) && !StringUtils.equalsIgnoreCase(curAttributeValue, attrJavascript11) && !StringUtils.equalsIgnoreCase(curAttributeValue, attrJavascript12)) {
                  setJavaScriptLanguage(Boolean.FALSE);
                  continue;
               }

               setJavaScriptLanguage(Boolean.TRUE);
               continue;
            }
         } else if(!attrBackground.equals(uriAttribute) && !attrSrc.equals(uriAttribute)) {
            if(attrHref.equals(uriAttribute) && tagLink.equals(tagName) && curParser.hasAttribute(attrRel, attrStylesheet)) {
               curTrimmedValue = this.savePage(curTrimmedValue, tagName, ".css");
            } else if(tagParam.equals(tagName) && attrValue.equals(uriAttribute) && curParser.hasAttribute(attrName, attrMovie)) {
               curTrimmedValue = this.savePage(curTrimmedValue, tagName, null);
            } else if(attrStyle.equals(uriAttribute)) {
               curTrimmedValue = this.rewriteCssUrls(curTrimmedValue, tagName);
            } else {
               // Usemap values that look like paths are saved as ".html". Of the remaining
               // attributes, only the listed link attributes are resolved against the base URL and
               // source path, without being saved; all others are left as they are.
               if(!attrUseMap.equals(uriAttribute) || curTrimmedValue.indexOf(".") <= 0 && curTrimmedValue.indexOf("/") <= 0 && curTrimmedValue.indexOf("http") <= 0) {
                  if(!attrAction.equals(uriAttribute) && !attrArchive.equals(uriAttribute) && !attrCite.equals(uriAttribute)
                        && !attrClassId.equals(uriAttribute) && !attrCodeBase.equals(uriAttribute) && !attrData.equals(uriAttribute)
                        && !attrHref.equals(uriAttribute) && !attrLongDesc.equals(uriAttribute) && !attrProfile.equals(uriAttribute)) {
                     continue;
                  }

                  curTrimmedValue = resolveLink(this.getBaseUrl(), this.getSourcePath(), curTrimmedValue, this.isRejectScriptLinks());
               } else {
                  curTrimmedValue = this.savePage(curTrimmedValue, tagName, ".html");
               }
            }
         } else {
            curTrimmedValue = this.savePage(curTrimmedValue, tagName, null);
         }

         if(traceEnabled && this.isDebugEnabled()) {
            this.logMessage(0, "curValue  :" + curAttributeValue + ":  :" + curTrimmedValue);
         }

         // Only a changed value is substituted, and only its first occurrence in the raw tag text.
         if(!curAttributeValue.equals(curTrimmedValue)) {
            StringUtils.replaceFirst(rawTag, curAttributeValue, curTrimmedValue);
         }
      }

      return 0;
   }

   @Override
   public boolean isCreatingDirectories() {
      // Unboxing throws NullPointerException if parseDocument has not set the flag on this thread
      // yet.
      return ((Boolean)creatingDirectories.get()).booleanValue();
   }

   @Override
   public void setCreatingDirectories(boolean flag) {
      creatingDirectories.set(flag);
   }

   @Override
   public StringBuilder getSourcePath() {
      // Null until parseDocument or a base tag has set it on this thread.
      return (StringBuilder)sourcePath.get();
   }

   public void setSourcePath(StringBuilder path) {
      sourcePath.set(path);
   }

   @Override
   public StringBuilder getBaseUrl() {
      return (StringBuilder)currentBase.get();
   }

   public void setBaseUrl(StringBuilder urlString) {
      currentBase.set(urlString);
   }

   @Override
   public DocumentSettings getSettings() {
      return (DocumentSettings)currentResource.get();
   }

   public void setResource(DocumentSettings settings) {
      currentResource.set(settings);
   }

   public void setResourceRef(DocumentSettings resource) {
      this.resourceRef = resource;
   }

   /**
    * Stores the stream in the thread-local so writeOutput and every helper write to it;
    * parseDocument treats a null return as failure.
    */
   public BufferedOutputStream openOutput(StringBuilder filePath) {
      StringBuilder openError = new StringBuilder("Could not open cache file  ");
      openError.append(filePath);
      outputStream.set(FileUtils.openBufferedOutputStream(filePath, openError));
      return this.getOutputStream();
   }

   public BufferedOutputStream getOutputStream() {
      return (BufferedOutputStream)outputStream.get();
   }

   public void writeOutput(StringBuilder text) {
      // Always writes to the current thread's stream, not to any stream passed to a caller.
      FileUtils.writeBytes(this.getOutputStream(), text);
   }

   @Override
   public EngineQueue getCacheManager() {
      return this.cacheManager;
   }

   @Override
   public int getPassNumber() {
      // Unboxing throws NullPointerException on a thread where no pass number has been set;
      // parseDocument sets it only for HTML content.
      return ((Integer)passNumber.get()).intValue();
   }

   public static boolean isJavaScriptLanguage() {
      return ((Boolean)javaScriptLanguage.get()).booleanValue();
   }

   public static void setJavaScriptLanguage(Boolean flag) {
      javaScriptLanguage.set(flag);
   }
}
