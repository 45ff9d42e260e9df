/*
 * Immutable description of a module index: a creation time in milliseconds, product info, its hash
 * and an update root. Parse.fromString reads KEY=VALUE lines up to the first line that starts with
 * "<". That line holds an MD5 over all earlier lines, each ending in "\n". A missing or mismatched
 * checksum throws FailedValidationException. Builder collects the fields in any order. equals and
 * hashCode both use all four fields, and null strings count as equal to each other.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.utils.Hashes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ModuleIndex
{
    public final long date;
    public final String productInfo;
    public final String productInfoHash;
    public final String updateRoot;

    public ModuleIndex(long date, String productInfo, String productInfoHash, String updateRoot)
    {
        this.date = date;
        this.productInfo = productInfo;
        this.productInfoHash = productInfoHash;
        this.updateRoot = updateRoot;
    }

    /**
     * Returns true when both are null, or when both are non-null and equal.
     */
    private boolean strEqualSafeCheck(String str1, String str2)
    {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof ModuleIndex))
            return false;
        final ModuleIndex other = (ModuleIndex) o;
        return (date == other.date)
                && this.strEqualSafeCheck(productInfo, other.productInfo)
                && this.strEqualSafeCheck(productInfoHash, other.productInfoHash)
                && this.strEqualSafeCheck(updateRoot, other.updateRoot);
    }

    @Override
    public int hashCode()
    {
        int result = 1;
        final int prime = 31;
        // The cast keeps only the low 32 bits of the date, so different dates can share a hash.
        // equals still compares the full long.
        result = prime * result + (int)date;
        result = prime * result + (productInfo == null? 0: productInfo.hashCode());
        result = prime * result + (productInfoHash == null? 0: productInfoHash.hashCode());
        result = prime * result + (updateRoot == null? 0: updateRoot.hashCode());
        return result;
    }

    public static class Parse
    {
        /**
         * One formatter is shared by every call. Times are read in the device's default time zone.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);

        public static ModuleIndex fromString(String content) throws ParseException, FailedValidationException
        {
            if(content.isEmpty())
                throw new ParseException("Empty content", 0);

            // Accepts LF and CRLF endings. Lines are joined again with "\n" below, so a CR never
            // changes the checksum.
            String []lines = content.split("\r?\n");
            StringBuilder modHash = new StringBuilder();
            String fileHashtext = null;
            Builder entryBuilder = new Builder();
            for(String line: lines)
            {
                if(line.startsWith("<"))
                {
                    // Drops the first and last characters. A line "<abc>" yields "abc".
                    fileHashtext = line.substring(1, line.length() - 1); // "<hashtext>"
                    break;
                }
                // Every line before the checksum is hashed, including lines that are not KEY=VALUE
                // or have unknown keys.
                modHash.append(line);
                modHash.append("\n");

                // A value that contains '=' splits into more than two parts and is ignored. For
                // example, "CRDATE=a=b" is skipped. A repeated key keeps its last value.
                String []parts = line.split("=");
                if(parts.length != 2)
                    continue;
                switch(parts[0])
                {
                    case "CRDATE":
                        // An unparsable date throws ParseException straight out of fromString,
                        // before the checksum is checked.
                        entryBuilder.setDate(dateFormat.parse(parts[1]).getTime());
                        break;
                    case "PRODUCTINFO":
                        entryBuilder.setProductInfo(parts[1]);
                        break;
                    case "PRODUCTINFOHASH":
                        entryBuilder.setProductInfoHash(parts[1]);
                        break;
                    case "UPDATEROOT":
                        entryBuilder.setUpdateRoot(parts[1]);
                        break;
                }
            }
            // Validation runs only after the loop, so fields parsed from an invalid index are
            // thrown away.
            if((fileHashtext == null) || !(Hashes.md5(modHash.toString()).equals(fileHashtext)))
                throw new FailedValidationException("Module index");

            return entryBuilder.build();
        }
    }

    public static class Builder
    {
        private long date;
        private String productInfo;
        private String productInfoHash;
        private String updateRoot;

        public ModuleIndex build()
        {
            // Fields that were never set stay 0 or null.
            return new ModuleIndex(date, productInfo, productInfoHash, updateRoot);
        }

        public Builder setDate(long date)
        {
            this.date = date;
            return this;
        }

        public Builder setProductInfo(String productInfo)
        {
            this.productInfo = productInfo;
            return this;
        }

        public Builder setProductInfoHash(String productInfoHash)
        {
            this.productInfoHash = productInfoHash;
            return this;
        }

        public Builder setUpdateRoot(String updateRoot)
        {
            this.updateRoot = updateRoot;
            return this;
        }
    }
}
