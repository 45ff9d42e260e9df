/*
 * Reads module-information XML into a ModuleEntry. verifyAndParseFile returns an empty module when
 * the file is absent. Otherwise the native integrity check must pass before the file is read as
 * UTF-8 and given to parse. parse expects an UPDATE root and returns its first MODULE. readModule
 * collects FILE entries keyed by name, and readFileEntry fills a FileEntry.Builder. Each reader
 * starts on its element's START_TAG and finishes on its END_TAG, and skip discards unknown
 * subtrees the same way.
 */
package com.brarilia.mavapi.update;

import android.util.Log;
import android.util.Xml;

import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateInfoParser {

    /**
     * With namespace processing off, a null namespace in require matches any namespace.
     */
    private static final String namespace = null;

    /**
     * XML and I/O errors are logged and end in the same ParseException as an UPDATE that has no
     * MODULE child.
     */
    static ModuleEntry parse(String in) throws ParseException
    {
        try(StringReader stringReader = new StringReader(in))
        {
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stringReader);
                // Moves to the root element. require throws, and the catch below handles it, when
                // the root is not UPDATE.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, namespace, "UPDATE");

                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    String name = parser.getName();
                    // Only the first MODULE is returned. Any later ones are never read.
                    if (name.equals("MODULE"))
                        return readModule(parser);
                    else
                        skip(parser);
                }
            }
            catch(XmlPullParserException | IOException ex)
            {
                Log.e("UpdateInfoParser", ex.getMessage());
            }
        }
        throw new ParseException("Can't parse module information", 0);
    }

    // Parses the contents of a FILE tag. Attribute-valued tags are followed by nextTag(),
    // text-valued tags are consumed by readText(), unknown tags are skipped.
    private static FileEntry readFileEntry(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        FileEntry.Builder builder = new FileEntry.Builder();

        parser.require(XmlPullParser.START_TAG, namespace, "FILE");
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            switch(name)
            {
                case "NAME":
                    // A missing attribute yields null.
                    builder.setName(parser.getAttributeValue(null, "value"));
                    break;
                case "FILEMD5":
                    builder.setFileMd5(parser.getAttributeValue(null, "value"));
                    break;
                case "FILESIZE":
                    // A missing or non-numeric size throws NumberFormatException. That is not
                    // caught in parse, so it leaves parse unchecked.
                    builder.setFileSize(Long.parseLong(parser.getAttributeValue(null, "value")));
                    break;
                case "ZIPMD5":
                    builder.setZipMd5(parser.getAttributeValue(null, "value"));
                    break;
                case "ZIPSIZE":
                    builder.setZipSize(Long.parseLong(parser.getAttributeValue(null, "value")));
                    break;
                case "VdfVersion":
                    builder.setVdfVersion(readText(parser));
                    // continue skips the nextTag below, because readText already left the parser
                    // on this tag's END_TAG.
                    continue;
                case "VdfDate":
                    builder.setVdfDate(readText(parser));
                    continue;
                case "ReqMinEngine":
                    builder.setReqMinEngine(readText(parser));
                    continue;
                default:
                    // skip leaves the parser on the skipped element's END_TAG, so nextTag must not
                    // run.
                    skip(parser);
                    continue;
            }
            // nextTag throws if an attribute-valued element has non-whitespace text or child
            // elements.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, "FILE");
        return builder.build();
    }

    // Parses the contents of a MODULE tag: its VdfDate and FILE entries. Otherwise, skips the tag.
    private static ModuleEntry readModule(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "MODULE");

        Map<String, FileEntry> fileEntries = new HashMap<>();
        // Read from the MODULE element itself. It is null when the attribute is absent.
        String name = parser.getAttributeValue(null, "NAME");
        String revision = null;

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();
            if(tagName.equals("VdfDate"))
            {
                // At module level VdfDate is taken from its value attribute, while inside FILE it
                // is read as text.
                revision = parser.getAttributeValue(null, "value");
                parser.nextTag();
            }
            else if(tagName.equals("FILE"))
            {
                FileEntry e = readFileEntry(parser);
                // A FILE with a repeated name replaces the earlier entry.
                fileEntries.put(e.name, e);
            }
            else
            {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, "MODULE");
        return new ModuleEntry(name, revision, fileEntries);
    }

    // Extracts the text value of the current tag.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // For an empty element, next() returns END_TAG and "" is returned. In both branches the
        // parser ends on the END_TAG.
        String result = "";
        if(parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText().trim();
            parser.nextTag();
        }
        return result;
    }

    // Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
    // if the next tag is a start tag, that means the current tag has a nested tag and is considered
    // uninteresting; subsequently, it continues until the matching end tag is found.
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if(parser.getEventType() != XmlPullParser.START_TAG)
        {
            // The parser must be on the START_TAG of the element being skipped.
            throw new IllegalStateException();
        }
        // For <A><B/></A>, B's start raises depth to 2, B's end lowers it to 1, and A's end
        // reaches 0 with the parser left on A's END_TAG.
        int depth = 1;
        while(depth != 0)
        {
            switch(parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }

    public static ModuleEntry verifyAndParseFile(File localModuleInfo) throws IOException, ParseException
    {
        // no local info file yet: return an empty module
        if(!localModuleInfo.exists())
            return new ModuleEntry("", "", new HashMap<String, FileEntry>());

        try
        {
            // The file is read only after the native check accepts it.
            if(!SecurityCheck.checkIntegrity(localModuleInfo.getAbsolutePath()))
                throw new FailedValidationException("Validation failed for info file " + localModuleInfo.getAbsolutePath());
        }
        catch(UnsatisfiedLinkError ex)
        {
            // UnsatisfiedLinkError means the native method is not linked. It is rethrown as
            // ExceptionInInitializerError.
            throw new ExceptionInInitializerError("Mavapi was not initialized successfully");
        }
        // The whole file is read into memory as UTF-8, and try-with-resources closes the source.
        try (BufferedSource source = Okio.buffer(Okio.source(localModuleInfo)))
        {
            return UpdateInfoParser.parse(source.readUtf8());
        }
    }
}
